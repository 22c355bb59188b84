package cat.atc.graphs.api.utils;

public class GraphBusiness {

    /**
     * Keys looked up in the properties or config file for the Neo4j API URL, credentials and
     * request timeout.
     */
    public static final String URLAPI_NEO4J_PROP = "grafos.neo4j.urlapi";
    public static final String USER_NEO4J_PROP = "grafos.neo4j.user";
    public static final String PWD_NEO4J_PROP = "grafos.neo4j.pwd";
    public static final String URLAPI_TIMEOUT_NEO4J_PROP = "grafos.neo4j.urlapi.timeout";

    //Valors constants que fareu servir en els vostre fitxer de propietats / config
}
