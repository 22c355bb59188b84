package cat.atc.graphs.api.utils.validators;

import cat.atc.graphs.api.utils.GraphAtcException;
import cat.atc.graphs.api.utils.GraphError;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class GraphDocumentsServicesRequestValidator {
    private final static Logger LOGGER = Logger.getLogger(GraphDocumentsServicesRequestValidator.class.getName());


    /**
     * Validate the Json retrived by the client and the env used
     *
     * @param requestJson
     * @param env
     * @throws GraphAtcException
     */
    public static void checkRequestFormatNodesRelatedWithDocument(String requestJson, String env) throws GraphAtcException {
        // The parsed object is discarded; this only rejects input that is not valid JSON.
        try {
            // parsed only to validate the JSON format
            new JSONObject(requestJson);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, String.format("USO ERROR -- El JSON no te un format vàlid (RFC 8259) %s", requestJson));
            throw new GraphAtcException(GraphError.CODE_ERROR_SEARCH_INVALID_JSON_FORMAT_REQUEST,
                    GraphError.MSG_ERROR_SEARCH_INVALID_JSON_FORMAT_REQUEST, e);
        }

        //check env exist and not null
        GraphRequestValidator.checkEnvExist(env);
    }

    /**
     * Validate the Json retrived by the client and the env used,
     * and that it refers either to a persona or to an entitat, but not both
     *
     * @param requestJson
     * @param env
     * @throws GraphAtcException
     */
    public static void checkRequestFormatDocsRelatedWithEntOrPer(String requestJson, String env) throws GraphAtcException {
        // Runs the syntax and env checks first, so the parse below cannot fail on malformed JSON.
        checkRequestFormatNodesRelatedWithDocument(requestJson, env);

        JSONObject request = new JSONObject(requestJson);
        Set<String> jsonKeys = request.keySet();

        // Only key presence counts: document or idPerssCens marks a persona, clauEntitat an
        // entitat; their values are not checked.
        Boolean isPersona = jsonKeys.contains(GraphConstantsRequest.STR_DOCUMENT) || jsonKeys.contains(GraphConstantsRequest.STR_ID_PERSS_CENS);
        Boolean isEntitat = jsonKeys.contains(GraphConstantsRequest.STR_CLAU_ENTITAT);

        // Exactly one kind must be present; both and neither raise the same code and message,
        // differing only in the cause text.
        if (isPersona && isEntitat) {
            LOGGER.log(Level.SEVERE, String.format("USO ERROR -- El JSON no puede tener personas y entidades a la vez %s", requestJson));
            throw new GraphAtcException(GraphError.CODE_ERROR_SEARCH_INVALID_PER_ENT,
                    GraphError.MSG_CODE_ERROR_SEARCH_INVALID_PER_ENT,
                    new Exception("O personas o entidades"));
        } else if (!isPersona && !isEntitat) {
            LOGGER.log(Level.SEVERE, String.format("USO ERROR -- El JSON no contiene personas ni entidades %s", requestJson));
            throw new GraphAtcException(GraphError.CODE_ERROR_SEARCH_INVALID_PER_ENT,
                    GraphError.MSG_CODE_ERROR_SEARCH_INVALID_PER_ENT,
                    new Exception("Falta personas o entidades"));
        }

    }

}
