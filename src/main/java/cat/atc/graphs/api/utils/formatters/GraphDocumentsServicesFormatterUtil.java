package cat.atc.graphs.api.utils.formatters;

import cat.atc.graphs.api.utils.GraphAtcException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Formatter class that cohesives the result of the service
 */
public class GraphDocumentsServicesFormatterUtil {

    private static final Logger LOGGER = Logger.getLogger(GraphDocumentsServicesFormatterUtil.class.getName());

    /**
     * Method that formats the result of the service
     *
     * @param jsonResult result of the search
     * @return a string with result
     * @throws GraphAtcException if some error parsing result
     */
    public static String resultFormatter(String jsonResult) throws GraphAtcException {
        LOGGER.log(Level.WARNING, "USO debug -- INIT resultFormatter jsonResult: " + jsonResult);

        JSONObject resultJson = new JSONObject(jsonResult);

        GraphFormatterUtil.detectResultError(resultJson);

        JSONArray resultadoArray = resultJson.getJSONArray(GraphConstantsFormatters.STR_FORMAT_RESULTS);
        // Only the first statement result is used, and only the first row of its data is used.
        JSONObject tmpArray = resultadoArray.getJSONObject(0);

        JSONArray dataArray = tmpArray.getJSONArray(GraphConstantsFormatters.STR_FORMAT_DATA);

        JSONObject row = dataArray.getJSONObject(0);
        // Returns the object in the first column of the first row as is, with no "codiRetorn"
        // wrapper. Empty data or a non-object first cell throws JSONException.
        JSONObject value = row.getJSONArray(GraphConstantsFormatters.STR_FORMAT_ROW).getJSONObject(0);

        return value.toString();
    }
}
