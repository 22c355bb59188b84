package cat.atc.graphs.api.utils.formatters;

import cat.atc.graphs.api.utils.GraphAtcException;
import cat.atc.graphs.api.utils.GraphError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphGetRelationsFormatterUtil {

	private static final Logger LOGGER = Logger.getLogger(GraphGetRelationsFormatterUtil.class.getName());
		
	/**
	 * Groups the rows by eo.clauEntitat and rpe.relacioEntitat. Columns prefixed with
	 * "p.", "eo." or "rpe." go into the grouped entry; the other columns go into an
	 * element of its "entitatsRel" list.
	 * 
	 * {
     *    "compte": 1,
     *    "codiRetorn":"OK",
     *    "resultats":
     *    [
     *       {
     *          "clauEntitat": "...",
     *          "relacioEntitat": "...",
     *          "entitatsRel":
     *          [
     *             {
     *                "clauEntitat": "..."
     *             }
     *          ]
     *       }
	 *  ]}
	 * 
	 * @param jsonResult raw result
	 * @return result formatted
	 * @throws GraphAtcException if the result contains errors
	 */
	public static String resultFormatter(String jsonResult) throws GraphAtcException {
		LOGGER.log(Level.WARNING, "USO debug -- INIT resultFormatter jsonResult: " + jsonResult);

		JSONObject resultJson = new JSONObject(jsonResult);
		// This variant requires the "errors" key. If it is absent, JSONObject.get throws
		// JSONException.
		detectResultError(resultJson);

		JSONArray resultadoArray = resultJson.getJSONArray(GraphConstantsFormatters.STR_FORMAT_RESULTS);
		JSONObject pos0 = resultadoArray.getJSONObject(0);

		JSONArray columnsJson = pos0.getJSONArray(GraphConstantsFormatters.STR_FORMAT_COLUMNS);
		
		List<Map<String,Object>> rows = new ArrayList<>();

		JSONObject pos0_data = resultadoArray.getJSONObject(0);
		JSONArray dataJson = pos0_data.getJSONArray(GraphConstantsFormatters.STR_FORMAT_DATA);

		// Both eo.clauEntitat and rpe.relacioEntitat must be among the columns. They stay at -1
		// otherwise, and the reads at grouping time fail.
		int eoClauEntitatPos = -1; //Position in rows will-be put clauEntitat information
		int rpeRelacioEntitatPos = -1; //Position in rows will-be put relacioEntitat information
		// Rows whose ed.clauEntitat is null add no element to "entitatsRel". An unmatched group is
		// still listed, with an empty list.
		int edClauEntitatPos = -1; //Position in row is for the entitatsRel, since if it is null, it is not generated or searched.
		
		//Get position of clauEntitat and relacioEntitat
		for(int i=0; i<columnsJson.length();i++){
			if( "eo.clauEntitat".equals(columnsJson.getString(i)) ){
				eoClauEntitatPos = i;
			}
			if( "rpe.relacioEntitat".equals(columnsJson.getString(i)) ){
				rpeRelacioEntitatPos = i;
			}
			if( "ed.clauEntitat".equals(columnsJson.getString(i)) ){
				edClauEntitatPos = i;
			}
		}
				
		List<Map<String,Object>> listEntRel;
		Map<String,Object> entRel;
		for( int i=0;i<dataJson.length(); i++){
			JSONObject row = (JSONObject) dataJson.get(i);
			JSONArray value = (JSONArray) row.get("row");

			// Rows are grouped by the (clauEntitat, relacioEntitat) pair. The first row of a pair
			// creates its group.
			Map<String,Object> rowMap = findNodoByClauAndRel(rows, value.getString(eoClauEntitatPos), value.getString(rpeRelacioEntitatPos));
			entRel = null;
						
			if( rowMap == null ){
				rowMap = new HashMap<>();
				rows.add(rowMap);
				listEntRel = new ArrayList<>();
				rowMap.put("entitatsRel", listEntRel);
				if( !value.isNull(edClauEntitatPos) ){
					entRel = new HashMap<String,Object>();
					listEntRel.add(entRel);
				}
		    }else{
		    	listEntRel = (List<Map<String,Object>>) rowMap.get("entitatsRel");
				if( !value.isNull(edClauEntitatPos) ){
					entRel = new HashMap<String,Object>();
					listEntRel.add(entRel);
				}
		    }
			
		    // Group columns (p., eo., rpe.) must come before the related-entity columns. With no
		    // related entity the loop stops at the first other column, so group columns after it
		    // would be dropped.
		    for(int j=0; j<value.length(); j++){	
		    	String fieldName = columnsJson.getString(j);
		    	if( fieldName.startsWith("p.") || fieldName.startsWith("eo.") || fieldName.startsWith("rpe.") ){
		    		// The key is the text after the last dot, e.g. "eo.clauEntitat" becomes
		    		// "clauEntitat". Later rows of the group rewrite these fields.
		    		rowMap.put(fieldName.substring(fieldName.lastIndexOf(".")+1), value.get(j));
		    	}else if( entRel == null ){
		    		break;
		    	}else{
		    		entRel.put(fieldName.substring(fieldName.lastIndexOf(".")+1), value.get(j));
		    	}
		    }	   
		}
		
		JSONObject resultFormat = new JSONObject();
		
		//prepare compte
		resultFormat.put("compte",rows.size());

		//prepare codiRetorn
		resultFormat.put(GraphConstantsFormatters.STR_FORMAT_CODERETURN,GraphConstantsFormatters.STR_FORMAT_CODERETURN_OK);

		//prepare result
		resultFormat.put(GraphConstantsFormatters.STR_FORMAT_RESULTATS, rows);

		return resultFormat.toString();
	}
	
	/**
	 * Throws an exception if the Neo4J response contains errors.
	 *
	 * @param jsonObj Neo4J response
	 * @throws GraphAtcException if the response has at least one error
	 */
	public static void detectResultError(JSONObject jsonObj) throws GraphAtcException {
		JSONArray errorResult;

		errorResult = (JSONArray) jsonObj.get("errors");

		if (errorResult.length() > 0) {
			JSONObject errorObject = (JSONObject) errorResult.get(0);
			LOGGER.log(Level.SEVERE, "Error execution query in Neo4J generated error: " + errorObject.toString());
			throw new GraphAtcException(GraphError.CODE_ERROR_SEARCH_ERROR_NEO4J_QUERY_EXECUTION, GraphError.MSG_ERROR_SEARCH_ERROR_NEO4J_QUERY_EXECUTION, new Exception(GraphError.MSG_ERROR_SEARCH_ERROR_NEO4J_QUERY_EXECUTION));
		}
	}
	
	private static Map<String,Object> findNodoByClauAndRel(List<Map<String,Object>> rows, String clauEntToFind, String relacioEntToFind){
		Map<String,Object> result=null;
		
		Iterator<Map<String,Object>> iter = rows.iterator();
		
		while( result==null && iter.hasNext() ){
			Map<String,Object> tmpResult = iter.next();
			
			// Groups always hold both keys once filled. A null value from the row would make
			// equals throw here.
			if( clauEntToFind.equals(tmpResult.get("clauEntitat")) && relacioEntToFind.equals(tmpResult.get("relacioEntitat")) ){
				result = tmpResult;
			}
		}
		return result;
	}		
}
