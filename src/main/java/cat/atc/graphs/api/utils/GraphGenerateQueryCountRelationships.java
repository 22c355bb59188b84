/*
 * Builds a parameterized Cypher query that counts the Entitat nodes related to one consolidated
 * Entitat, which is picked by clauEntitat and codiEntitat. The relation can go over the given
 * relationship types, and the count can be limited to a set of target codiEntitat values. The
 * template and its bound parameters go to GraphGenerateQueryUtils.generateQueryJson, and its JSON
 * is returned.
 */
package cat.atc.graphs.api.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class GraphGenerateQueryCountRelationships {

    private static final Logger LOGGER = Logger.getLogger(GraphGenerateQueryCountRelationships.class.getName());

    /**
     * The OPTIONAL MATCH keeps a row for the start entity even when it has no neighbours: er is
     * null and the count is 0. Counts are grouped per related entitat and codiEntitat.
     */
    private static final String QUERY_COUNT_RELATIONSHIPS = "MATCH (e:Entitat) WHERE e.consolidat = 'true' AND e.clauEntitat = $clauEntitatParamFilter AND e.codiEntitat = $codiEntitatParamFilter"
            + " \nOPTIONAL MATCH (e)-[r:%name_relationships%]-(er:Entitat) %OPTIONAL_WHERE%\n"
            + " RETURN  e.clauEntitat, e.codiEntitat, er.entitat, er.codiEntitat, count(DISTINCT er.clauEntitat )";

    private static final String WHERE_CLAUSE = "WHERE er.consolidat = 'true' AND er.codiEntitat IN $listCodiEntitatDestiParamFilter ";

    private static final String CLAUSE_TO_REPLACE = "%OPTIONAL_WHERE%";
    private static final String NAME_RELATIONSHIP_TO_REPLACE = "%name_relationships%";

    public static JSONObject generateQueryCountRelationsEntreEntitats(String clauEntitatParam,
            String codiEntitatParam, Set<String> listCodiEntitatsDes, String nomRelationships) {

        LOGGER.log(Level.WARNING, String.format("USO info -- INIT generateQueryCountRelationsEntreEntitats clauEntitatParam: %s, codiEntitatParam: %s", clauEntitatParam, codiEntitatParam));

        Map<String, Object> filterParams = new HashMap<>();
        filterParams.put("clauEntitatParamFilter", clauEntitatParam);
        filterParams.put("codiEntitatParamFilter", codiEntitatParam);

        // The relationship name is spliced as raw text into the type slot; only the other values
        // travel as bound parameters.
        String queryToUse = QUERY_COUNT_RELATIONSHIPS.replace(NAME_RELATIONSHIP_TO_REPLACE, nomRelationships);

        // An empty set drops the filter, so neighbours with any codiEntitat, consolidated or not,
        // are counted. Otherwise the set binds to $listCodiEntitatDestiParamFilter.
        if (listCodiEntitatsDes.isEmpty()) {
            queryToUse = queryToUse.replace(CLAUSE_TO_REPLACE, "");
        } else {
            queryToUse = queryToUse.replace(CLAUSE_TO_REPLACE, WHERE_CLAUSE);
            filterParams.put("listCodiEntitatDestiParamFilter", listCodiEntitatsDes);
        }

        //Genero el json final de consulta
        JSONObject jsonObjQuery = GraphGenerateQueryUtils.generateQueryJson(queryToUse, filterParams);

        return jsonObjQuery;

    }

}
