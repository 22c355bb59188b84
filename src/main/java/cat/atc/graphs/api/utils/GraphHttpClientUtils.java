/*
 * Sends a JSON query by HTTP POST to an endpoint whose URL, user, password and timeout come from
 * GraphPropertiesUtil, and returns the response body as text. Each call to executeQuery builds its
 * own client through initializeHttpClient, sends Basic credentials up front, reads the body only
 * on status 200 and closes the client in the finally block. A non-numeric timeout, client setup
 * errors, I/O or authentication failures and non-200 replies all end in a RuntimeException after a
 * SEVERE log entry.
 */
package cat.atc.graphs.api.utils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;

import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class GraphHttpClientUtils {
	private static final Logger LOGGER = Logger.getLogger(GraphHttpClientUtils.class.getName());

	/**
	 * Ejecuta una consulta al neo4j
	 */
	public static String executeQuery(JSONObject query, String neo4jDB, GraphPropertiesUtil utilProp) {		
		LOGGER.log(Level.WARNING, String.format("USO debug -- INIT executeQuery query: %s", query));
		
		String urlApiNeo4J = "";
		String userNeo4J = "";
		String pwdNeo4J = "";
		String strTimeOut = "";
		
		urlApiNeo4J=utilProp.getProperty("grafos.neo4j.urlapi");
		userNeo4J=utilProp.getProperty("grafos.neo4j.user");
		pwdNeo4J=utilProp.getProperty("grafos.neo4j.pwd");
		strTimeOut=utilProp.getProperty("grafos.neo4j.urlapi.timeout");
		
		
		// Fills the {active_graph} placeholder with the database name, e.g.
		// "base/{active_graph}/commit" with neo4jDB "g1" becomes "base/g1/commit"; if the URL
		// property is absent, getProperty returns null and this call throws NullPointerException.
		urlApiNeo4J=urlApiNeo4J.replace("{active_graph}", neo4jDB);
		LOGGER.info(String.format("USO info -- urlApiNeo4J final: %s", urlApiNeo4J));
		
				
		// Service Client 
		CloseableHttpClient httpclient = null;
		try{
			// The timeout is in milliseconds and serves for connect, socket read and pool wait
			// alike, so "5000" caps each at five seconds; an absent property reaches parseInt as
			// null and also lands in the NumberFormatException branch.
			int timeoutInt = Integer.parseInt(strTimeOut);
			httpclient = initializeHttpClient(timeoutInt, userNeo4J, pwdNeo4J);
		}catch(KeyManagementException | NoSuchAlgorithmException | KeyStoreException e){
			String errorMessage = String.format("GRAPH ERROR initializing the query httpClient for query %s", query);
			LOGGER.log(Level.SEVERE, errorMessage, e );
			throw new RuntimeException(errorMessage, e);
		}catch(NumberFormatException e){
			String errorMessage = String.format("GRAPH ERROR property %s contains invalid value %s", "grafos.neo4j.urlapi.timeout", strTimeOut);
			LOGGER.log(Level.SEVERE, errorMessage, e );
			throw new RuntimeException(errorMessage, e);
		}
		
		// Create post 
		HttpPost request = new HttpPost(urlApiNeo4J);

		
		// The body is the JSON text encoded as UTF-8, matching the charset declared in the
		// Content-Type header set next.
		StringEntity contentEntity = new StringEntity( query.toString() , StandardCharsets.UTF_8);
		request.setEntity(contentEntity);
		request.setHeader("Content-Type", "application/json; charset=UTF-8");
     		

		String strResult = "";
		// Execute and get the response.
		HttpResponse response;
		HttpEntity entity;
		
		try{		
			 UsernamePasswordCredentials creds = new UsernamePasswordCredentials(userNeo4J, pwdNeo4J);
	         // Adding the Basic Authorization header by hand sends the credentials with the first
	         // request instead of waiting for a 401 challenge, which the client's credentials
	         // provider would otherwise answer.
	         request.addHeader(new BasicScheme().authenticate(creds, request, null));
	         
	         response = httpclient.execute(request);
	         entity = response.getEntity();
	         
	         // Only 200 counts as success; any other status, including other 2xx codes, throws
	         // without reading the body.
	         if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	        	 // Without a Content-Encoding header the body is decoded as UTF-8; otherwise the
	        	 // header value is passed to Charsets.toCharset as a charset name.
	        	 Header encodingHeader = entity.getContentEncoding();
	        	 
	     		 // you need to know the encoding to parse correctly
	     		 Charset encoding = encodingHeader == null ? StandardCharsets.UTF_8 : Charsets.toCharset(
	     		   encodingHeader.getValue());
	     		 
	     		 strResult = EntityUtils.toString(entity, encoding);				 
	         } else {
	        	 String errorMessage = String.format("GRAPH ERROR Neo4J server. query %s, urlNeo4j %s: ", query, urlApiNeo4J);		
				 LOGGER.log(Level.SEVERE, errorMessage);
				 // This RuntimeException is not matched by the catch below, so it reaches the
				 // caller unchanged while the finally block still closes the client.
				 throw new RuntimeException(errorMessage);				 
	         }
		}catch (AuthenticationException | IOException e) {
			LOGGER.log(Level.SEVERE, String.format("GRAPH ERROR Neo4J server. query %s, urlNeo4j %s: ", query, urlApiNeo4J), e);
			throw new RuntimeException(e);
		}finally {
			// Closing the client releases its pooled connection and the response
			IOUtils.closeQuietly(httpclient);
		}
		
		
		LOGGER.log(Level.WARNING,String.format("END executeQuery. strResult %s",strResult) );

		return strResult;
	}
	
	/**
	 * Uses one timeout for all three limits and a credentials provider that answers challenges
	 * from any host with the given user and password; with content compression disabled, no
	 * automatic decompression is applied.
	 */
	private static CloseableHttpClient initializeHttpClient( 
			int timeOut, String userService, String passwordService)
					throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
			
			RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(timeOut)
					.setConnectTimeout(timeOut).setConnectionRequestTimeout(timeOut).build();
			CredentialsProvider provider = new BasicCredentialsProvider();
			provider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userService, passwordService));
			
			
			return HttpClients.custom()
					.setDefaultRequestConfig(requestConfig)
					.setDefaultCredentialsProvider(provider)
					.disableContentCompression()
					.build();
		

	}
	

}
