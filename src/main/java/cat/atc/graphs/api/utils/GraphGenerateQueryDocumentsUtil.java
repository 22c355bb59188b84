/*
 * Builds parameterized Cypher queries that look up graph neighbours around documents. One finds
 * the consolidated entities and persons linked to matching Document nodes, one the documents
 * linked to matching entities, and one the documents linked to a person and all its GoldenId
 * aliases. Each public method turns the request's non-empty fields into a WHERE clause and a
 * bound-parameter map via getWhereClause, splices the clause into its template, and passes both to
 * GraphGenerateQueryUtils.generateQueryJson. Every template returns maps with codiRetorn "OK".
 */
package cat.atc.graphs.api.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class GraphGenerateQueryDocumentsUtil {

    private static final Logger LOGGER = Logger.getLogger(GraphGenerateQueryDocumentsUtil.class.getName());

    /**
     * Returns one row per matching document. Consolidated entities linked by REL_DOCUMENTS are
     * grouped by codiEntitat and entitat, with their clauEntitat values collected as ids, and
     * linked persons are projected to document and idPerssCens.
     */
    private static final String QRY_NODES_RELATIONSHIPS_WITH_DOCUMENTS = "OPTIONAL MATCH (d:Document) %WHERE_CLAUSE_TO_REPLACE%"
            + " OPTIONAL MATCH (e:Entitat)-[:REL_DOCUMENTS]-(d: Document) WHERE e.consolidat = 'true'"
            + " WITH d, e.codiEntitat as codi, e.entitat as entitat, collect(e.clauEntitat) AS clauEntitats"
            + " WITH d, collect({ids: clauEntitats, codiEntitat: codi, entitat: entitat}) AS entitats"
            + " OPTIONAL MATCH (p:Persona)-[:REL_DOCUMENTS]-(d)"
            + " WITH d, entitats, collect(p{.document, .idPerssCens}) AS personas"
            + " RETURN  {codiRetorn:\"OK\", idMongo: d.idMongo, entitats:  entitats, persones: personas}";

    /**
     * Returns one row per matching consolidated entity with its distinct linked documents; an
     * entity with no documents gets an empty list.
     */
    private static final String QRY_DOCUMENTS_RELATIONSHIPS_WITH_ENTITAT = "OPTIONAL MATCH(e:Entitat) %WHERE_CLAUSE_TO_REPLACE%"
            + " OPTIONAL MATCH (e)-[:REL_DOCUMENTS]-(d:Document)"
            + " WITH e AS entitat, COLLECT(DISTINCT d) AS documents"
            + " RETURN {codiRetorn:\"OK\", clauEntitat: entitat.clauEntitat, codiEntitat: entitat.codiEntitat, entitat: entitat.entitat,documents: documents }";

    /**
     * Collects the document of every Persona aliased by the same GoldenId as a matching person, or
     * only the person's own document when it has no GoldenId. It then returns the distinct
     * documents linked to any person in that list. Example: a person sharing a GoldenId with two
     * others yields three document values to search.
     */
    private static final String QRY_DOCUMENTS_RELATIONSHIPS_WITH_PERSON = "OPTIONAL MATCH (p:Persona) %WHERE_CLAUSE_TO_REPLACE% WITH p "
            + "OPTIONAL MATCH (g1:GoldenId)-[:alias]->(p) WITH g1, p "
            + "OPTIONAL MATCH (g1)-[:alias]->(p2:Persona) "
            + "WITH collect(p2.document) AS docs, p.document AS doc WITH case size(docs) WHEN 0 THEN [doc] ELSE docs END AS documents " 
            + "OPTIONAL MATCH (person:Persona)-[:REL_DOCUMENTS]->(d:Document) WHERE person.document IN documents " 
            + "RETURN {codiRetorn:\"OK\", persones: documents, documents: collect(DISTINCT d) }";

    private static final String WHERE_CLAUSE_TO_REPLACE = "%WHERE_CLAUSE_TO_REPLACE%";
    private static final String WHERE_CLAUSE = "WHERE ";
    private static final String ALIAS_DOCUMENT = "d.";
    /**
     * The entity prefix carries the consolidat test, so the test is repeated before every
     * condition, as in WHERE e.consolidat = 'true' AND e.<key1> = $filterParam0 AND e.consolidat =
     * 'true' AND e.<key2> = $filterParam1.
     */
    private static final String ALIAS_ENTITAT = "e.consolidat = 'true' AND e.";
    private static final String ALIAS_PERSONA = "p.";

    /**
     * Genera la query per a consultar les entitats i persones relacionades amb un document
     *
     * @param jsonRequest JSON amb els camps del document a filtrar
     * @return JSON query a utilizar per al neo4j
     */
    public static JSONObject generateQueryNodesRelatedWithDocument(JSONObject jsonRequest) {

        LOGGER.log(Level.INFO, String.format("USO INFO -- INIT generateQueryEntitatsRelatedWithDocument jsonRequest: %s", jsonRequest));

        //Creo la consulta a generar
        Map<String, Object> filterParams = new HashMap<>();

        //Generar la clausula WHERE de la query a partir de l'objecte origen
        String whereClause = getWhereClause(jsonRequest, filterParams, ALIAS_DOCUMENT);

        String queryToUse = QRY_NODES_RELATIONSHIPS_WITH_DOCUMENTS.replace(WHERE_CLAUSE_TO_REPLACE, whereClause);

        //Genero el json final de consulta
        JSONObject jsonObjQuery = GraphGenerateQueryUtils.generateQueryJson(queryToUse, filterParams);

        LOGGER.log(Level.INFO, String.format("USO INFO -- END generateQueryEntitatsRelatedWithDocument jsonObjQuery: %s", jsonObjQuery));

        return jsonObjQuery;

    }

    public static JSONObject generateQueryDocRelatedWithPersona(JSONObject jsonRequest) {

        LOGGER.log(Level.INFO, String.format("USO INFO -- INIT generateQueryDocRelatedWithEntOrPer jsonRequest: %s", jsonRequest));

        //Creo la consulta a generar
        Map<String, Object> filterParams = new HashMap<>();

        //Generar la clausula WHERE de la query a partir de l'objecte origen
        String whereClause = getWhereClause(jsonRequest, filterParams, ALIAS_PERSONA);

        String queryToUse = QRY_DOCUMENTS_RELATIONSHIPS_WITH_PERSON.replace(WHERE_CLAUSE_TO_REPLACE, 
                whereClause);

        //Genero el json final de consulta
        JSONObject jsonObjQuery = GraphGenerateQueryUtils.generateQueryJson(queryToUse, filterParams);

        LOGGER.log(Level.INFO, String.format("USO INFO -- END generateQueryDocRelatedWithPersona jsonObjQuery: %s", jsonObjQuery));

        return jsonObjQuery;
    }

    public static JSONObject generateQueryDocRelatedWithEntitat(JSONObject jsonRequest) {

        LOGGER.log(Level.INFO, String.format("USO INFO -- INIT generateQueryDocRelatedWithEntOrPer jsonRequest: %s", jsonRequest));

        //Creo la consulta a generar
        Map<String, Object> filterParams = new HashMap<>();

        //Generar la clausula WHERE de la query a partir de l'objecte origen
        String whereClause = getWhereClause(jsonRequest, filterParams, ALIAS_ENTITAT);

        String queryToUse = QRY_DOCUMENTS_RELATIONSHIPS_WITH_ENTITAT.replace(WHERE_CLAUSE_TO_REPLACE, whereClause);

        //Genero el json final de consulta
        JSONObject jsonObjQuery = GraphGenerateQueryUtils.generateQueryJson(queryToUse, filterParams);

        LOGGER.log(Level.INFO, String.format("USO INFO -- END generateQueryDocRelatedWithEntitat jsonObjQuery: %s", jsonObjQuery));

        return jsonObjQuery;

    }

    private static String getWhereClause(JSONObject jsonRequest, Map<String, Object> filterParams, String alias) {

        String whereClause = null;
        Iterator<String> iterKeys = jsonRequest.keys();

        StringBuilder whereClauseSB = null;
        while (iterKeys.hasNext()) {
            String tmpKey = iterKeys.next();
            String tmpParamValue = jsonRequest.getString(tmpKey);
            // Empty values are skipped, so they add no condition and use no parameter number.
            if (tmpParamValue == null || "".equals(tmpParamValue)) {
                continue;
            }

            String paramKey = "filterParam" + filterParams.size();
            filterParams.put(paramKey, tmpParamValue);
            String nameParam = "$" + paramKey;
            // Request keys become property names after GraphGenerateQueryUtils2.quoteIdentifier;
            // values never enter the query text, only the parameter map.
            String propertyName = GraphGenerateQueryUtils2.quoteIdentifier(tmpKey);

            if (whereClauseSB == null) {
                // Persona conditions test membership in a one-element list, so p.document IN
                // [$filterParam0] matches the same nodes as equality would.
                if (alias.equalsIgnoreCase(ALIAS_PERSONA)) {
                    whereClauseSB = new StringBuilder(WHERE_CLAUSE + alias + propertyName + " IN [" + nameParam + "]");
                } else {
                    whereClauseSB = new StringBuilder(WHERE_CLAUSE + alias + propertyName + " = " + nameParam);
                }
            } else {
                if (alias.equalsIgnoreCase(ALIAS_PERSONA)) {
                    whereClauseSB.append(" AND ").append(alias).append(propertyName).append(" IN [ ").append(nameParam).append(
                            " ] ");
                } else {
                    whereClauseSB.append(" AND ").append(alias).append(propertyName).append(" = ").append(nameParam);
                }
            }

        }

        whereClause = whereClauseSB.toString();
        return whereClause;
    }

}
