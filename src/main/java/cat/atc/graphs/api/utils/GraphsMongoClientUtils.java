/*
 * Reads the configuration document for an environment from a MongoDB collection, opening a fresh
 * client for each call and closing it before returning. getConfigDoc takes the database and
 * collection names from GraphPropertiesUtil and gets a client from getMongoClient, which builds a
 * connection string for Kerberos or user and password and adds TLS from getMongoSSLContext when
 * enabled. The lookup must find exactly one document whose _id is the upper-cased environment, and
 * that document must hold an active_graph_api key.
 */
package cat.atc.graphs.api.utils;

import com.mongodb.Block;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.ServerAddress;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.connection.SslSettings;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bson.Document;
import org.bson.conversions.Bson;

public class GraphsMongoClientUtils {
	private static final Logger LOGGER = Logger.getLogger(GraphsMongoClientUtils.class.getName());
	
	
	/**
	 * Every exception inside the try, including the RuntimeException from the count check, is
	 * caught below and rewrapped, so callers see the generic mongo-client message with the
	 * specific error as its cause.
	 */
	public Document getConfigDoc(GraphPropertiesUtil props, String env) throws GraphAtcException {
		String dbName = props.getProperty("graph.mongo.db");
		String collName = props.getProperty("graph.api.mongo.collection.config");
		LOGGER.log(Level.WARNING, String.format("dbName: %s, collName: %s", dbName, collName));
		
		MongoClient client = null;
		List<Document> configDocs = new ArrayList<>();
		Document configDoc;

		try {
			client = getMongoClient(props);
			
			MongoDatabase db = client.getDatabase(dbName);
			MongoCollection<Document> coll = db.getCollection(collName);
			// The environment is upper-cased first, so "pre" and "Pre" both look up _id "PRE".
			Bson filtro = Filters.eq("_id", env.toUpperCase());
			FindIterable<Document> docList = coll.find(filtro);
		    
		    docList.into(configDocs); // populate list
		    int sizeListConfigs = configDocs.size();
		    
		    
		    // Since _id is unique within a collection the count here is 0 or 1, so in practice
		    // this rejects a missing document.
		    if (!Integer.valueOf(1).equals(sizeListConfigs)) {
				LOGGER.log(Level.SEVERE, String.format("Error in the api graph configuration, environment %s have %d document of configurations."
						+ "Please review collection: %s at database %s.", 
						env, sizeListConfigs, collName, dbName));
				throw new RuntimeException(String.format("Error in the api graph configuration, environment %s have %d document of configurations."
						+ "Please review collection: %s at database %s.", 
						env, sizeListConfigs, collName, dbName), 
						new Exception(GraphError.MSG_ERROR_API_CONF_MONGO_INVALID));
			}
		    
		    configDoc = configDocs.get(0);
		   
		    
		} catch (Exception e) {

			LOGGER.log(Level.SEVERE , String.format("Error in the api graph mongo client. env: %s, collection: %s at database %s",
					env, collName, dbName), e);
			throw new RuntimeException(String.format("Error in the api graph mongo client. env: %s, collection: %s at database %s", env, collName, dbName ), e);

		} finally {
			// Closing before the key check below is possible because into has already copied the
			// documents into memory.
			if (client != null) {
				LOGGER.log(Level.WARNING, "Closing connection to Mongo ");
				client.close();  
			}
		}
			
		// This check runs outside the try, so its RuntimeException is not rewrapped.
		if(!configDoc.containsKey("active_graph_api")) {
			LOGGER.log(Level.SEVERE, String.format("Error in the api graph: configuration doesn't"
					+ " contains the key \"active_graph_api\". env: %s ", env));
			throw new RuntimeException("Error in the api graph: configuration doesn't"
					+ " contains the key \"active_graph_api\"", 
					new Exception(GraphError.MSG_ERROR_API_CONF_MONGO_INVALID));
		}
		
	    return configDoc;
		
		
	}
	
	
	/**
	 * Hosts go into the URI as given, for example "h1:27017,h2:27017". User and password must
	 * already be percent-encoded if they contain ':', '@' or '/'. With Kerberos only the principal
	 * goes before '@', no password is sent and the GSSAPI mechanism is asked for.
	 */
	private MongoClient getMongoClient(GraphPropertiesUtil props) throws GraphAtcException {
		LOGGER.log(Level.WARNING, "Init getMongoClient");
		
		//Conecction
		String connString = null;
		
		// Kerberos is chosen when the property equals "true" in any case, while the TLS check
		// below is case-sensitive, so "TRUE" turns on Kerberos but not TLS.
		if("true".equalsIgnoreCase(props.getProperty("graph.mongo.kerberos.active"))) {
			LOGGER.log(Level.WARNING, "Kerberos active");
			connString = "mongodb://" +
					props.getProperty("graph.mongo.kerberos.krb5.principal") + "@" + props.getProperty("graph.mongo.hosts") + "/?authMechanism=GSSAPI";
		}else {
			LOGGER.log(Level.WARNING, "Kerberos inactive");
			connString = "mongodb://" + props.getProperty("graph.mongo.user") + ":" + props.getProperty("graph.mongo.pwd") + "@" + props.getProperty("graph.mongo.hosts");
		}

		
		try {
			MongoClientSettings.Builder builder = MongoClientSettings.builder()
					.applyConnectionString(new ConnectionString(connString));
			
			if ("true".equals(props.getProperty("graph.mongo.ssl.active"))) {
				
				final SSLContext mongoSSLContext = getMongoSSLContext(props);
				Block<SslSettings.Builder> block = new Block<SslSettings.Builder>() {
					@Override
					public void apply(final SslSettings.Builder builder) {

						builder.enabled(true);
						
						builder.context(mongoSSLContext);
					}
				};
				// TLS is enabled with the custom context, so server certificates are checked
				// against the truststore loaded from the classpath rather than the JVM defaults.
				builder.applyToSslSettings(block);

			} 
			
			// The driver connects in the background, so unreachable hosts surface as errors on the
			// find in getConfigDoc rather than here.
			return MongoClients.create(builder.build());
			
		}catch (Exception  e) {	
			LOGGER.log(Level.SEVERE, "Error only SSL login", e);		
			throw new RuntimeException("Error only SSL login", e);
		}		
	}
	
	/**
	 * The truststore path names a classpath resource, not a file, read as the JVM's default
	 * keystore type; an absent password property makes toCharArray throw, which the inner catch
	 * reports as a JKS file error.
	 */
	private SSLContext getMongoSSLContext(GraphPropertiesUtil props) throws GraphAtcException {
		String trustorePath = props.getProperty("graph.mongo.truststore.path");
		LOGGER.log(Level.WARNING, "trustorePath System property: " + trustorePath);
		String trustorePathPassword = props.getProperty("graph.mongo.truststore.pwd");
		
		try {
			KeyStore ks;
			try (InputStream in = getClass().getClassLoader().getResourceAsStream(trustorePath)) {
				ks = KeyStore.getInstance(KeyStore.getDefaultType());
				// If the resource is missing the stream is null, and KeyStore.load with a null
				// stream creates an empty store instead of failing.
				ks.load(in, trustorePathPassword.toCharArray());
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Error SSL configuration, JKS file", e);
				LOGGER.log(Level.SEVERE, "trustorePath", trustorePath);
				throw new RuntimeException("Error SSL configuration, JKS file", e);
			}
			
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(ks);

			SSLContext sslContext = SSLContext.getInstance("TLS");
			// No key managers are given, so no client certificate is offered during the handshake.
			sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
			return sslContext;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error SSL configuration", e);
			throw new RuntimeException("Error SSL configuration", e);
		}
		
	}
	

	/**
	 * Splits the comma-separated hosts and pairs each with the single port, e.g. "h1,h2" with port
	 * "27017" gives h1:27017 and h2:27017; entries are not trimmed and a non-numeric port throws
	 * NumberFormatException.
	 */
	private List<ServerAddress> createServerAddress(GraphPropertiesUtil props) {
		String hostProperties = props.getProperty("graph.mongo.hosts");
		int port = Integer.parseInt(props.getProperty("graph.mongo.port"));

		String[] hosts = hostProperties.split(",");
		List<ServerAddress> serverAddress = new ArrayList<>();
		for (String host : hosts) {
			serverAddress.add(new ServerAddress(host, port));

		}

		return serverAddress;
	}

	

}
