/*
 * Validates a multi-level relations request, replacing the generic search check of
 * GraphRequestValidator. The JSON must hold general, origen and desti. Pagination is then checked
 * with the inherited validatePaginationParms, the first element of the general array must carry a
 * nivell of "3" or "4", and last the environment name is checked. Each failure is raised as
 * GraphAtcException.
 */
package cat.atc.graphs.api.utils.validators;

import cat.atc.graphs.api.controller.GraphBusController;
import cat.atc.graphs.api.utils.GraphAtcException;
import cat.atc.graphs.api.utils.GraphError;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphRelationsMultiLevelRequestValidator extends GraphRequestValidator {

    private final static Logger LOGGER = Logger.getLogger(GraphBusController.class.getName());
    private final static List<String> VALID_FIELDS_REQUEST = Arrays.asList("general",
            "origen",
            "desti",
            "opcional"
    );


    /**
     * Replaces the parent's rules: origen and desti contents are not inspected here, and relacio
     * is not required.
     */
    @Override
    public void checkRequestFormat(String requestJson, String env) throws GraphAtcException {
        LOGGER.log(Level.WARNING, String.format("USO debug -- INIT GraphRelationsMultiLevelRequestValidator.checkRequestFormat %s", requestJson));

        JSONObject request;
        try {

            request = new JSONObject(requestJson);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, String.format("USO ERROR -- El JSON no te un format vàlid (RFC 8259) %s", requestJson));
            throw new GraphAtcException(GraphError.CODE_ERROR_SEARCH_INVALID_JSON_FORMAT_REQUEST,
                    GraphError.MSG_ERROR_SEARCH_INVALID_JSON_FORMAT_REQUEST, e);
        }

        //check it has general, origen and desti
        if (request.has(GraphConstantsRequest.STR_REQ_GENERAL)
                && request.has(GraphConstantsRequest.STR_REQ_ORIGEN)
                && request.has(GraphConstantsRequest.STR_REQ_DESTI)
        ) {
            // Pagination is checked first, so an unpaired numRegPagina or numPagina fails here
            // even when nivell is also wrong.
            validatePaginationParms(request);
            JSONArray generalArray = request.getJSONArray(GraphConstantsRequest.STR_REQ_GENERAL);
            // Only the element at index 0 of general is read, and an empty array makes
            // getJSONObject(0) throw a JSONException rather than a GraphAtcException.
            JSONObject generalObject = generalArray.getJSONObject(0);

            if (!generalObject.has(GraphConstantsRequest.STR_REQ_NIVELL)
                    ) {

                throw new GraphAtcException(GraphError.CODE_ERROR_API_NIVELL_PARAMETER_INVALID,
                        GraphError.MSG_ERROR_API_NIVELL_PARAMETER_INVALID, new Exception());
            }
            String nivellValue = generalObject.getString(GraphConstantsRequest.STR_REQ_NIVELL);


            // Only the exact strings "3" and "4" pass; for example "03" or " 3" gets the nivell
            // error.
            if (!"3".equals(nivellValue) &&
                    !"4".equals(nivellValue)) {
                LOGGER.log(Level.SEVERE, String.format("ERROR checkCorrectFields the value of nivell MUST BE 3 o 4: %s, ",
                        generalObject.getString(GraphConstantsRequest.STR_REQ_NIVELL)
                ));
                throw new GraphAtcException(GraphError.CODE_ERROR_API_NIVELL_PARAMETER_INVALID,
                        GraphError.MSG_ERROR_API_NIVELL_PARAMETER_INVALID, new Exception());
            }

            // The env is checked only after the body has passed every check.
            checkEnvExist(env);

        } else {

            // Missing any of general, origen or desti gives the incomplete-content error.
            throw new GraphAtcException(GraphError.CODE_ERROR_SEARCH_INCOMPLETE_REQUEST_CONTENT_GETRELACIONS,
                    GraphError.MSG_ERROR_SEARCH_INCOMPLETE_REQUEST_CONTENT_GETRELACIONS, new Exception());
        }
    }

}
