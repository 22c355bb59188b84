/*
 * Stand-in, not part of the library: starts the two servers the library talks to, on the hosts and
 * ports of grafos_config.properties, and seeds them from the data files in stubs/data:
 * - MongoDB: an in-memory wire-protocol server (mongo-java-server, see ScramMemoryBackend) holding
 *   the config documents of config_api_grafos.json;
 * - Neo4j: an in-process Neo4j 4.4 with its HTTP endpoint (neo4j-harness), holding graph.cypher.
 * main runs them until stopped; the tests call start() once per run.
 */
package cat.atc.graphs.stubs;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bson.Document;
import org.neo4j.configuration.connectors.BoltConnector;
import org.neo4j.configuration.connectors.HttpConnector;
import org.neo4j.configuration.helpers.SocketAddress;
import org.neo4j.harness.Neo4j;
import org.neo4j.harness.Neo4jBuilders;

public class GraphStubServers {

    private static final Logger LOGGER = Logger.getLogger(GraphStubServers.class.getName());

    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        Properties props = new Properties();
        props.load(new java.io.StringReader(readResource("grafos_config.properties")));

        // MongoDB on the first host of graph.mongo.hosts ("host" or "host:port")
        String[] hostPort = props.getProperty("graph.mongo.hosts").split(",")[0].split(":");
        int mongoPort = Integer.parseInt(hostPort.length > 1 ? hostPort[1] : props.getProperty("graph.mongo.port"));
        String user = props.getProperty("graph.mongo.user");
        String pwd = props.getProperty("graph.mongo.pwd");
        MongoServer mongo = new MongoServer(new ScramMemoryBackend(user, pwd));
        mongo.bind(hostPort[0], mongoPort);
        try (MongoClient client = MongoClients.create("mongodb://" + user + ":" + pwd + "@" + hostPort[0] + ":" + mongoPort)) {
            client.getDatabase(props.getProperty("graph.mongo.db"))
                    .getCollection(props.getProperty("graph.api.mongo.collection.config"))
                    .insertMany(readResource("config_api_grafos.json").lines().filter(l -> !l.isBlank())
                            .map(Document::parse).collect(Collectors.toList()));
        }

        // Neo4j with its HTTP connector where grafos.neo4j.urlapi points
        URI neo4jUri = URI.create(props.getProperty("grafos.neo4j.urlapi").replace("{active_graph}", "neo4j"));
        Neo4j neo4j = Neo4jBuilders.newInProcessBuilder()
                .withConfig(HttpConnector.listen_address, new SocketAddress(neo4jUri.getHost(), neo4jUri.getPort()))
                .withConfig(BoltConnector.enabled, false)
                .withFixture(readResource("graph.cypher"))
                .build();

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            neo4j.close();
            mongo.shutdownNow();
        }));
        started = true;
        LOGGER.info(String.format("USO info -- stand-ins running: MongoDB on %s:%d, Neo4j HTTP on %s",
                hostPort[0], mongoPort, neo4j.httpURI()));
    }

    private static String readResource(String name) throws IOException {
        try (InputStream in = GraphStubServers.class.getClassLoader().getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        LOGGER.info("USO info -- stand-ins ready; stop them with Ctrl+C");
        Thread.currentThread().join();
    }
}
