/*
 * Validates a count-relationships request before it is run. The body is parsed as JSON,
 * clauEntitat and codiEntitat must each be present and non-empty, and the environment name must
 * pass GraphRequestValidator.checkEnvExist. Each failure is logged and raised as
 * GraphAtcException. The field check runs before the env check, so a request with both problems
 * reports the missing fields.
 */
package cat.atc.graphs.api.utils.validators;

import cat.atc.graphs.api.utils.GraphAtcException;
import cat.atc.graphs.api.utils.GraphError;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class GraphCountRelationshpsRequestValidator {
    private final static Logger LOGGER = Logger.getLogger(GraphCountRelationshpsRequestValidator.class.getName());

    /**
     * Check request complete and correct: clauEntitat and codiEntitat must be present and non-empty,
     * and the env must exist.
     *
     * @param requestJson String json request
     * @param env         environment
     * @throws GraphAtcException
     */
    public static void checkRequestFormat(String requestJson, String env) throws GraphAtcException {
        LOGGER.log(Level.WARNING, String.format("USO debug -- INIT GraphCountRelationshpsRequestValidator checkRequestFormat %s", requestJson));

        JSONObject request;
        try {
            // A parse failure keeps the original exception as the cause of the GraphAtcException.
            request = new JSONObject(requestJson);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, String.format("USO ERROR -- El JSON no te un format vàlid (RFC 8259) %s", requestJson));
            throw new GraphAtcException(GraphError.CODE_ERROR_SEARCH_INVALID_JSON_FORMAT_REQUEST,
                    GraphError.MSG_ERROR_SEARCH_INVALID_JSON_FORMAT_REQUEST, e);
        }

        //check correct field content
        String errorMessage = null;
        //check global fields
        if (!request.has(GraphConstantsRequest.STR_CLAU_ENTITAT) || "".equals(request.getString(GraphConstantsRequest.STR_CLAU_ENTITAT))) { // clauEntitat
            errorMessage = GraphConstantsRequest.STR_CLAU_ENTITAT;
        }
        if (!request.has(GraphConstantsRequest.STR_CODI_ENTITAT) || "".equals(request.getString(GraphConstantsRequest.STR_CODI_ENTITAT))) { //codiEntitat
            // Builds a comma-separated list of missing fields. With both missing it reads
            // "clauEntitat, codiEntitat". With only codiEntitat missing, the null prefix becomes
            // "" and the list is just "codiEntitat".
            errorMessage = errorMessage != null ? errorMessage + ", " : "";
            errorMessage = errorMessage + GraphConstantsRequest.STR_CODI_ENTITAT;
        }

        if (errorMessage != null) {
            LOGGER.log(Level.SEVERE, String.format("USO ERROR -- GraphCountRelationshpsRequestValidator fields not valids  %s", errorMessage));
            // The %fields% placeholder is replaced by that list, both in the exception message and
            // in its nested cause.
            throw new GraphAtcException(GraphError.CODE_ERROR_SEARCH_INCOMPLETE_REQUEST_CONTENT,
                    GraphError.MSG_ERROR_SEARCH_COUNT_RELATIONSHPS_INCOMPLETE_REQUEST_CONTENT.replace("%fields%", errorMessage),
                    new Exception(GraphError.MSG_ERROR_SEARCH_COUNT_RELATIONSHPS_INCOMPLETE_REQUEST_CONTENT.replace("%fields%", errorMessage)));
        }

        //check env exist and not null
        GraphRequestValidator.checkEnvExist(env);
    }
}
