package cat.atc.graphs.api.utils.formatters;

import cat.atc.graphs.api.utils.GraphAtcException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphGetRelationsFormatter2Util {

	private static final Logger LOGGER = Logger.getLogger(GraphGetRelationsFormatter2Util.class.getName());

	/**
	 * {
	 * 
	 * "codiRetorn":"OK",
	 * 
	 * "resultats": 
	 * [ { 
	 *     "document": "...",
	 *     "entitats": [
	 *          { "entitat": "...",
	 *            "codiEntitat": "...",  
	 *            "ids": [ "..." ] } 
	 *      ] 
	 *     }
	 * ] }
	 * 
	 * When the rows carry no document, a single entry with only "entitats" is returned.
	 * 
	 * @param jsonResult raw result
	 * @return result formatted
	 * @throws GraphAtcException if the result contains errors
	 */

	public static String resultFormatter(String jsonResult) throws GraphAtcException {
		LOGGER.log(Level.WARNING, "USO debug -- INIT resultFormatter jsonResult: " + jsonResult);

		JSONObject resultJson = new JSONObject(jsonResult);

		GraphFormatterUtil.detectResultError(resultJson);

		JSONArray resultadoArray = resultJson.getJSONArray(GraphConstantsFormatters.STR_FORMAT_RESULTS);
		JSONObject pos0_data = (JSONObject) resultadoArray.get(0);

		JSONArray dataJson = pos0_data.getJSONArray(GraphConstantsFormatters.STR_FORMAT_DATA);

		List<Map<String, Object>> listPersDoc = new ArrayList<>();

		List<Map<String, Object>> listEntities = null;

		for (int i = 0; i < dataJson.length(); i++) {
			JSONObject row = dataJson.getJSONObject(i);
			JSONArray value = row.getJSONArray("row");

			// Row length selects the layout. 7 columns carry the document at index 6, and 10
			// columns carry it at index 9. Other lengths, such as 6 or 9, have no document.
			if (value.length() == 7) {
				listEntities = getListMapByKey(listPersDoc, "document", value.getString(6));
			} else if (value.length() == 10) {
				listEntities = getListMapByKey(listPersDoc, "document", value.getString(9));
			} else if (listEntities == null) {
				listEntities = new ArrayList<>();
			}

			// Columns come in triples of (codiEntitat, entitat, id): 0-2, 3-5 and, for 9 or 10
			// columns, 6-8. A null codiEntitat skips its triple.
			if (!value.isNull(0)) {
				Map<String, Object> entitySpecMap = getMapByKey(listEntities, value.getString(0), value.getString(1));
				// "ids" is a HashSet, so repeated ids collapse and their order is not kept.
				Set<String> idsSet = (Set<String>) entitySpecMap.get("ids");
				idsSet.add(value.getString(2));
			}
			if (!value.isNull(3)) {
				Map<String, Object> entitySpecMap = getMapByKey(listEntities, value.getString(3), value.getString(4));
				Set<String> idsSet = (Set<String>) entitySpecMap.get("ids");
				idsSet.add(value.getString(5));
			}

			// In 7-column rows index 6 is the document, so the third triple is read only for 9 or
			// 10 columns.
			if ((value.length() == 10 || value.length() == 9) && !value.isNull(6) && !value.isNull(7)) {

				Map<String, Object> entitySpecMap = getMapByKey(listEntities, value.getString(6), value.getString(7));
				Set<String> idsSet = (Set<String>) entitySpecMap.get("ids");
				idsSet.add(value.getString(8));

			}
		}

		JSONObject resultFormat = new JSONObject();

		// prepare codiRetorn
		resultFormat.put(GraphConstantsFormatters.STR_FORMAT_CODERETURN, GraphConstantsFormatters.STR_FORMAT_CODERETURN_OK);

		// prepare result
		if( !listPersDoc.isEmpty() ) {
			resultFormat.put(GraphConstantsFormatters.STR_FORMAT_RESULTATS, new JSONArray(listPersDoc));
		}else if(listEntities!=null && !listEntities.isEmpty()) {
			List<Map<String, Object>> jsonArrayResultats = new ArrayList<>();
			Map<String, Object> jsonObjectResultats = new HashMap<String, Object>();
			jsonObjectResultats.put(GraphConstantsFormatters.STR_FORMAT_ENTITATS, new JSONArray(listEntities));
			jsonArrayResultats.add(jsonObjectResultats);
			resultFormat.put(GraphConstantsFormatters.STR_FORMAT_RESULTATS, jsonArrayResultats);
		}else {
			LOGGER.log(Level.WARNING, "ERROR No Data to results");   
			resultFormat.put(GraphConstantsFormatters.STR_FORMAT_RESULTATS, new JSONArray(listPersDoc));
		}


		return resultFormat.toString();

	}

	/**
	 * Returns the entity map with the given codiEntitat, creating and adding it when it does not exist yet
	 * 
	 * @param listValues list of entity maps
	 * @param codiEntitat code of the entity
	 * @param entitat entity name
	 * @return the entity map
	 */
	private static Map<String, Object> getMapByKey(List<Map<String, Object>> listValues, String codiEntitat,
			String entitat) {
		Map<String, Object> value = null;

		Iterator<Map<String, Object>> iterValues = listValues.iterator();

		while (value == null && iterValues.hasNext()) {
			Map<String, Object> tmpValue = iterValues.next();

			// Matching uses codiEntitat only. The entitat name from the first occurrence is kept
			// for later rows.
			if (tmpValue != null && tmpValue.containsKey(GraphConstantsFormatters.STR_FORMAT_CODIENTITAT) && codiEntitat.equals(tmpValue.get(GraphConstantsFormatters.STR_FORMAT_CODIENTITAT))) {
				value = tmpValue;
			}
		}

		if (value == null) {
			value = new HashMap<>();

			value.put(GraphConstantsFormatters.STR_FORMAT_ENTITAT, entitat);
			value.put(GraphConstantsFormatters.STR_FORMAT_CODIENTITAT, codiEntitat);
			Set<String> idsSet = new HashSet<>();

			value.put(GraphConstantsFormatters.STR_FORMAT_IDS, idsSet);

			listValues.add(value);
		}

		return value;
	}

	/**
	 * Returns the entities list of the document entry whose keyName has keyValue,
	 * creating and adding the document entry when it does not exist yet
	 * 
	 * @param listValues list of document maps
	 * @param keyName key name to search
	 * @param keyValue key value to search
	 * @return the entities list of the document
	 */
	private static List<Map<String, Object>> getListMapByKey(List<Map<String, Object>> listValues, String keyName,
			String keyValue) {
		
		List<Map<String, Object>> value = null;

		Iterator<Map<String, Object>> iterValues = listValues.iterator();

		while (value == null && iterValues.hasNext()) {
			Map<String, Object> tmpValue = iterValues.next();

			// New entries store their key under "document", so a lookup finds them only when
			// keyName is "document", as both callers pass.
			if (tmpValue != null && tmpValue.containsKey(keyName) && keyValue.equals(tmpValue.get(keyName))) {
				value = (List<Map<String, Object>>) tmpValue.get(GraphConstantsFormatters.STR_FORMAT_ENTITATS);
			}
		}

		if (value == null) {
			value = new ArrayList<>();

			Map<String, Object> mapPersona = new HashMap<>();

			mapPersona.put(GraphConstantsFormatters.STR_FORMAT_DOCUMENT, keyValue);

			mapPersona.put(GraphConstantsFormatters.STR_FORMAT_ENTITATS, value);
			listValues.add(mapPersona);
		}

		return value;
	}
}
