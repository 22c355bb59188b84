package cat.atc.graphs.api.utils.formatters;

import cat.atc.graphs.api.utils.GraphAtcException;
import cat.atc.graphs.api.utils.GraphError;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Formatter class that cohesives the result of the service
 */
public class GraphFormatterUtil {

	private static final Logger LOGGER = Logger.getLogger(GraphFormatterUtil.class.getName());

    /**
     * Method that formats the result of the search
     *
     * @param jsonResult result of the search
     * @return a string with result
     * @throws GraphAtcException if some error parsing result
     */
	public static String resultFormatter(String jsonResult) throws GraphAtcException {
		LOGGER.log(Level.WARNING, "USO debug -- INIT resultFormatter jsonResult: " + jsonResult);

		JSONObject resultJson = new JSONObject(jsonResult);
		
		detectResultError(resultJson);

		JSONArray resultadoArray = resultJson.getJSONArray(GraphConstantsFormatters.STR_FORMAT_RESULTS);
		JSONObject tmpArray = resultadoArray.getJSONObject(0);
		
		JSONArray dataArray = tmpArray.getJSONArray(GraphConstantsFormatters.STR_FORMAT_DATA);

		JSONArray columnsJson = tmpArray.getJSONArray(GraphConstantsFormatters.STR_FORMAT_COLUMNS);

		JSONArray rows;

		JSONObject resultFormat = new JSONObject();

		// A single column named "count", in any case, is treated as a count query. "compte" then
		// takes the integer in the first row, and "resultats" is omitted.
		if( columnsJson.length() == 1 && "count".equalsIgnoreCase(columnsJson.getString(0)) ){
			JSONObject tmpArrayCount = resultadoArray.getJSONObject(0);
			JSONArray dataJson = tmpArrayCount.getJSONArray(GraphConstantsFormatters.STR_FORMAT_DATA);
			JSONObject row = dataJson.getJSONObject(0);
			JSONArray value = row.getJSONArray(GraphConstantsFormatters.STR_FORMAT_ROW);
			resultFormat.put("compte", value.getInt(0));
			resultFormat.put(GraphConstantsFormatters.STR_FORMAT_CODERETURN, GraphConstantsFormatters.STR_FORMAT_CODERETURN_OK);
		} else {
			rows = formatResult(dataArray);
			resultFormat.put(GraphConstantsFormatters.STR_FORMAT_RESULTATS,rows);
			resultFormat.put(GraphConstantsFormatters.STR_FORMAT_CODERETURN, GraphConstantsFormatters.STR_FORMAT_CODERETURN_OK);
			// Here "compte" is the number of elements in the array held by the first cell, not the
			// number of data rows.
			resultFormat.put("compte", rows.length());
		}
		
	    return resultFormat.toString();
	}

	/**
	 * Method that returns the first element of the first data row as a JSONArray
	 *
	 * @param dataTable result of the search
	 * @return the array held in the first column of the first row
	 */
	private static JSONArray formatResult(JSONArray dataTable){

		// Expects the first column of the first row to hold a list. Any other rows are ignored,
		// and empty data throws JSONException.
		JSONObject row = dataTable.getJSONObject(0);
		JSONArray value = row.getJSONArray(GraphConstantsFormatters.STR_FORMAT_ROW).getJSONArray(0);

		return value;
	}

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
