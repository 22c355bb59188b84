package cat.atc.graphs.api.utils.formatters;

import cat.atc.graphs.api.utils.GraphAtcException;
import cat.atc.graphs.api.utils.GraphError;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphFormatterUtils2 {

    private static final Logger LOGGER = Logger.getLogger(GraphFormatterUtils2.class.getName());

    /**
     * Throws an exception if the Neo4J response contains errors.
     *
     * @param jsonObj Neo4J response
     * @throws GraphAtcException if the response has at least one error
     */
    public static void detectResultError(JSONObject jsonObj) throws GraphAtcException {
        JSONArray errorResult;

        if (jsonObj.has("errors")) {
            errorResult = jsonObj.getJSONArray("errors");

            // Only the first error is logged. The exception carries a fixed message, not the text
            // sent by Neo4J.
            if (errorResult.length() > 0) {
                JSONObject errorObject = (JSONObject) errorResult.get(0);
                LOGGER.log(Level.SEVERE, "Error execution query in Neo4J generated error: " + errorObject.toString());
                throw new GraphAtcException(GraphError.CODE_ERROR_SEARCH_ERROR_NEO4J_QUERY_EXECUTION,
                        GraphError.MSG_ERROR_SEARCH_ERROR_NEO4J_QUERY_EXECUTION,
                        new Exception(GraphError.MSG_ERROR_SEARCH_ERROR_NEO4J_QUERY_EXECUTION));
            }
        }
    }
}
