package cat.atc.graphs.api.utils.validators;

import cat.atc.graphs.api.utils.GraphAtcException;
import cat.atc.graphs.api.utils.GraphError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Validates search requests. A request must contain the nodes "origen", "desti" and "relacio";
 * each node may only hold the keys "filtres", "projeccio", "nomEntitat" and "lim_ultimes actuacions".
 * Optional top-level keys are "group" and the pagination parameters "numRegPagina" and "numPagina".
 */
public class GraphRequestValidator {
    private final static Logger LOGGER = Logger.getLogger(GraphRequestValidator.class.getName());
    /**
     * Only these keys may appear inside origen, desti and relacio; matching is exact, so
     * "lim_ultimes actuacions" must keep its space.
     */
    private final static List<String> VALID_FIELDS = Arrays.asList("filtres",
            "projeccio",
            "nomEntitat", "lim_ultimes actuacions");

    /**
     * Check request complete and correct.
     * Rules follow:
     * lim_ultimes actuacions is only allowed in desti, for Entitat nodes, without group, and must be an integer
     * At least one node has to have a projection
     * nomEntitat can not be empty
     * At least one non-empty filter and one non-empty projection are required
     * <p>
     *
     * @param requestJson String json request
     * @throws GraphAtcException
     */
    public void checkRequestFormat(String requestJson, String env) throws GraphAtcException {
        LOGGER.log(Level.WARNING, String.format("USO debug -- INIT GraphRequestValidator checkRequestFormat %s", requestJson));

        JSONObject request;
        try {
            request = new JSONObject(requestJson);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, String.format("USO ERROR -- El JSON no te un format vàlid (RFC 8259) %s", requestJson));
            throw new GraphAtcException(GraphError.CODE_ERROR_SEARCH_INVALID_JSON_FORMAT_REQUEST,
                    GraphError.MSG_ERROR_SEARCH_INVALID_JSON_FORMAT_REQUEST, e);
        }

        //check it has origen, desti and relacio
        if (request.has(GraphConstantsRequest.STR_REQ_ORIGEN)
                && request.has(GraphConstantsRequest.STR_REQ_DESTI)
                && request.has(GraphConstantsRequest.STR_REQ_RELACIO)) {
            //check corrent fields
            checkCorrectFields(request, GraphConstantsRequest.STR_REQ_ORIGEN);
            // All three nodes pass the key check before any content check, so an unknown key is
            // reported ahead of empty values.
            checkCorrectFields(request, GraphConstantsRequest.STR_REQ_DESTI);
            checkCorrectFields(request, GraphConstantsRequest.STR_REQ_RELACIO);
            //check json contens
            checkOptionalNonEmptyFields(request);
            // checkMandatoryFields needs only a projeccio key; checkNonEmptyFields then rejects
            // the request if every projeccio array is empty.
            checkMandatoryFields(request);
            checkNonEmptyFields(request);
            //Check correct optional pagination parms
            validatePaginationParms(request);

            // Comprueba que el env existe
            checkEnvExist(env);

        } else {
            //missing origen, desti or relacio
            throw new GraphAtcException(GraphError.CODE_ERROR_SEARCH_INCOMPLETE_REQUEST_CONTENT,
                    GraphError.MSG_ERROR_SEARCH_INCOMPLETE_REQUEST_CONTENT, new Exception());
        }
    }

    /**
     * Also called by GraphRelationsMultiLevelRequestValidator. Any value Integer.parseInt accepts
     * passes, including "0" and negative numbers; no range is enforced.
     */
    protected void validatePaginationParms(JSONObject request) throws GraphAtcException {
                /*
                If not exist any parameter of numRegPagina or numPagina ignore this parameters and continue
            Else
                If exist any parm ==> MUST EXIST other parm, if not return exception
                If exist both, the values HAVE TO be a integer
             */
        if (request.has(GraphConstantsRequest.STR_REQ_NUM_REG_PAGINA)
                || request.has(GraphConstantsRequest.STR_REQ_NUM_PAGINA)) {

            // Exactly one of the two keys present is rejected; past this point both exist.
            if ((request.has(GraphConstantsRequest.STR_REQ_NUM_REG_PAGINA)
                    && !request.has(GraphConstantsRequest.STR_REQ_NUM_PAGINA))
                    || (!request.has(GraphConstantsRequest.STR_REQ_NUM_REG_PAGINA)
                    && request.has(GraphConstantsRequest.STR_REQ_NUM_PAGINA))) {

                throw new GraphAtcException(GraphError.CODE_ERROR_SEARCH_PAGINATION_PARAMETERS_INCOMPLETE,
                        GraphError.MSG_ERROR_SEARCH_PAGINATION_PARAMETERS_INCOMPLETE, new Exception());
            }

            String pageSize = request.getString(GraphConstantsRequest.STR_REQ_NUM_REG_PAGINA);
            String numPage = request.getString(GraphConstantsRequest.STR_REQ_NUM_PAGINA);

            try {
                // Values are parsed only to validate them and are not kept; a value beyond int
                // range, e.g. "3000000000", fails like non-numeric text.
                Integer.parseInt(pageSize);
                Integer.parseInt(numPage);
            } catch (NumberFormatException e) {
                LOGGER.log(Level.SEVERE, String.format("ERROR checkCorrectFields the value of pageSize and numPage MUST BE integer: %s, pageSize: %s, numPage: %s",
                        request, pageSize, numPage));
                throw new GraphAtcException(GraphError.CODE_ERROR_SEARCH_PAGINATION_PARAMETERS_INVALID,
                        GraphError.MSG_ERROR_SEARCH_PAGINATION_PARAMETERS_INVALID, new Exception());
            }
        }
    }

    private void checkCorrectFields(JSONObject request, String field) throws GraphAtcException {
        LOGGER.log(Level.WARNING, String.format("USO debug -- INIT checkCorrectFields: %s, field: %s", request.toString(), field));

        // Each node must be a JSON object; any other value fails this cast with ClassCastException
        // rather than GraphAtcException.
        JSONObject node = (JSONObject) request.get(field);
        //Get json fields
        List<String> listKeys = new ArrayList<>(node.keySet());

        //Check is in a list contain all valid tags.
        for (String jsonKey : listKeys) {
            // The first unknown key aborts; the node name is passed to the message and the full
            // key list goes to the log.
            if (!VALID_FIELDS.contains(jsonKey)) {
                LOGGER.log(Level.SEVERE, String.format("ERROR checkCorrectFields: %s, field: %s, keys: %s", request, field, listKeys));
                throw new GraphAtcException(GraphError.CODE_ERROR_SEARCH_INVALID_REQUEST_FIELD,
                        String.format(GraphError.MSG_ERROR_SEARCH_INVALID_REQUEST_FIELD, field), new Exception());
            }
        }

        //TOP is only for desti
        if (!GraphConstantsRequest.STR_REQ_DESTI.equals(field) && listKeys.contains("lim_ultimes actuacions")) {
            throw new GraphAtcException(GraphError.CODE_ERROR_SEARCH_INVALID_ULT_ACT_ENTITAT,
                    GraphError.MSG_ERROR_SEARCH_INVALID_ULT_ACT_ENTITAT, new Exception());
        }
        //Validate the consult TOP actvation
        if (GraphConstantsRequest.STR_REQ_DESTI.equals(field) &&
                listKeys.contains("lim_ultimes actuacions")) {
            //TOP is only for Entitats
            String targetName = (String) node.get("nomEntitat");
            // The limit in desti needs a string nomEntitat containing "Entitat", matched
            // case-sensitively anywhere in the name; node.get throws JSONException when nomEntitat
            // is absent.
            if (!targetName.contains("Entitat")) {
                LOGGER.log(Level.SEVERE, String.format("ERROR checkCorrectFields the option lim_ultimes actuacions is only available for Entitat nodes: %s, field: %s, keys: %s, targetName: %s",
                        request.toString(), field, listKeys, targetName));
                throw new GraphAtcException(GraphError.CODE_ERROR_SEARCH_INVALID_ULT_ACT_ENTITAT,
                        GraphError.MSG_ERROR_SEARCH_INVALID_ULT_ACT_ENTITAT, new Exception());
            }
            //TOP can't have group, a key of the request
            if (request.has("group")) {
                LOGGER.log(Level.SEVERE, String.format("ERROR checkCorrectFields the request contains lim_ultimes actuacions and group : %s, field: %s, keys: %s, targetName: %s",
                        request, field, listKeys, targetName));
                throw new GraphAtcException(GraphError.CODE_ERROR_SEARCH_INVALID_ULT_ACT_SIN_GROUP,
                        GraphError.MSG_ERROR_SEARCH_INVALID_ULT_ACT_SIN_GROUP, new Exception());
            }
            //TOP has to be an integer
            String limLastAct = (String) node.get("lim_ultimes actuacions");
            // The limit must be a JSON string holding an int; a JSON number fails the cast above,
            // and "10" passes while "ten" or "1.5" do not.
            try {
                Integer.parseInt(limLastAct);
            } catch (NumberFormatException e) {
                LOGGER.log(Level.SEVERE, String.format("ERROR checkCorrectFields the value of lim_ultimes actuacions MUST BE integer: %s, field: %s, keys: %s, targetName: %s",
                        request, field, listKeys, targetName));
                throw new GraphAtcException(GraphError.CODE_ERROR_SEARCH_INVALID_ULT_ACT_ENTERS,
                        GraphError.MSG_ERROR_SEARCH_INVALID_ULT_ACT_ENTERS, new Exception());
            }
        }
    }

    /**
     * Checks key presence only; empty arrays are caught in checkNonEmptyFields.
     */
    private void checkMandatoryFields(JSONObject request) throws GraphAtcException {
        LOGGER.log(Level.WARNING, String.format("USO warn -- INIT checkMandatoryFields: %s", request));
        //At least one of origen, desti or relacio has to have a projection
        JSONObject origenObj = (JSONObject) request.get(GraphConstantsRequest.STR_REQ_ORIGEN);
        JSONObject destiObj = (JSONObject) request.get(GraphConstantsRequest.STR_REQ_DESTI);
        JSONObject relacioObj = (JSONObject) request.get(GraphConstantsRequest.STR_REQ_RELACIO);

        if (!origenObj.has("projeccio")
                && !destiObj.has("projeccio")
                && !relacioObj.has("projeccio")) {

            throw new GraphAtcException(GraphError.CODE_ERROR_SEARCH_REQUEST_NOT_PROJECTION,
                    GraphError.MSG_ERROR_SEARCH_REQUEST_NOT_PROJECTION, new Exception());
        }
    }

    /**
     * Filters and projections are counted across all three nodes, so filtres in origen and
     * projeccio in desti together pass. Every node also needs a non-empty nomEntitat.
     */
    private void checkNonEmptyFields(JSONObject request) throws GraphAtcException {
        LOGGER.log(Level.WARNING, String.format("USO warn -- INIT checkNonEmptyFields: %s", request));

        String[] keys = {
                GraphConstantsRequest.STR_REQ_ORIGEN,
                GraphConstantsRequest.STR_REQ_DESTI,
                GraphConstantsRequest.STR_REQ_RELACIO};
        boolean foundFiltres = false;
        boolean foundProjections = false;

        for (String key : keys) {

            JSONObject node = (JSONObject) request.get(key);

            // The loop body never reads j, so each node gets the same checks repeated once per
            // key; the outcome equals a single pass.
            for (int j = 0; j < node.names().length(); j++) {
                //Check EMPTY nomEntitat tag
                String value = node.getString("nomEntitat");
                // getString throws JSONException when nomEntitat is missing, so the key is
                // mandatory in every node.
                if ("".equalsIgnoreCase(value)) {
                    throw new GraphAtcException(GraphError.CODE_ERROR_SEARCH_REQUEST_FIELD_EMPTY,
                            GraphError.MSG_ERROR_SEARCH_REQUEST_FIELD_EMPTY, new Exception());
                }
                //Check Filter Filter tag
                if (node.has("filtres")
                        && !node.isNull("filtres")) {

                    // A filtres value that is not an array throws JSONException here.
                    JSONArray filtersArray = node.getJSONArray("filtres");
                    if (filtersArray != null && filtersArray.length() > 0) {
                        foundFiltres = true;
                    }


                }

                if (node.has("projeccio")
                        && !node.isNull("projeccio")) {
                    JSONArray projectionsArray = node.getJSONArray("projeccio");
                    if (projectionsArray != null && projectionsArray.length() > 0) {
                        foundProjections = true;
                    }
                }
            }
        }
        // Missing filters are reported before missing projections; both use the same error code.
        if (!foundFiltres) {
            throw new GraphAtcException(GraphError.CODE_ERROR_SEARCH_REQUEST_FIELD_EMPTY,
                    GraphError.MSG_ERROR_SEARCH_REQUEST_FIELD_EMPTY, new Exception());
        }
        if (!foundProjections) {
            throw new GraphAtcException(GraphError.CODE_ERROR_SEARCH_REQUEST_FIELD_EMPTY,
                    GraphError.MSG_ERROR_SEARCH_REQUEST_FIELD_EMPTY, new Exception());
        }
    }

    /**
     * group is a top-level key, not a node key: it may be a non-empty array or a non-empty string;
     * any other type fails the String cast.
     */
    private void checkOptionalNonEmptyFields(JSONObject request) throws GraphAtcException {
        LOGGER.log(Level.WARNING, String.format("USO warn -- INIT checkNonEmptyFields: %s", request));

        String[] keys = {"group"};
        for (String key : keys) {

            if (request.has(key)) { // Exists group tag

                if (request.get(key) instanceof JSONArray) { //Check is array

                    JSONArray arrField = (JSONArray) request.get(key);

                    if (arrField.length() == 0) { //Check empty
                        throw new GraphAtcException(GraphError.CODE_ERROR_SEARCH_REQUEST_FIELD_EMPTY,
                                GraphError.MSG_ERROR_SEARCH_REQUEST_FIELD_EMPTY, new Exception());
                    }

                } else {

                    String value = (String) request.get(key);

                    if ("".equalsIgnoreCase(value)) { //check is empty
                        throw new GraphAtcException(GraphError.CODE_ERROR_SEARCH_REQUEST_FIELD_EMPTY,
                                GraphError.MSG_ERROR_SEARCH_REQUEST_FIELD_EMPTY, new Exception());
                    }
                }
            }
        }
    }


    /**
     * Validate the env value.
     * Valid values are: LOCAL, DEV, PRU, PRE, PRO
     *
     * @param env value
     * @throws GraphAtcException
     */
    static void checkEnvExist(String env) throws GraphAtcException {

        // Matching ignores case, so "dev" or "Pro" pass; a null env matches nothing and raises
        // ENVIRONMENT_NOT_SET.
        Iterator<String> envIterator = Arrays.asList("LOCAL", "DEV", "PRE", "PRU", "PRO").iterator();

        final boolean[] envFound = {false};
        String tmpEnv;
        while (!envFound[0] && envIterator.hasNext()) {
            tmpEnv = envIterator.next();
            if (tmpEnv.equalsIgnoreCase(env)) {
                envFound[0] = true;
            }

        }
        if (!envFound[0]) {
            LOGGER.log(Level.SEVERE, String.format("#### ERROR checkEnvExist env : %s", env));
            throw new GraphAtcException(GraphError.CODE_ERROR_SEARCH_ENVIRONMENT_NOT_SET,
                    GraphError.MSG_ERROR_SEARCH_ENVIRONMENT_NOT_SET, new Exception());

        }

    }
}
