/*
 * Turns a raw query response string into a list of source entities, each holding the entities it
 * is related to and a relation count. The response is first passed to
 * GraphFormatterUtil.detectResultError, which throws when errors are reported. Each data row is
 * then read by position: columns 0 and 1 give the source's clauEntitat and codiEntitat, columns 2
 * and 3 the related entitat and codiEntitat, and column 4 the count.
 * getListMapByClauEntitatAndCodiEntitat finds the group for a source, or appends a new one, and
 * returns its live related list, which resultFormatter fills in place.
 */
package cat.atc.graphs.api.utils.formatters;

import cat.atc.graphs.api.utils.GraphAtcException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Modelo de datos que se va a devolver:
 *
 * {
 *     "codiRetorn": "OK",
 *     "resultats": [
 *       {
 *         "clauEntitat": "...",
 *         "codiEntitat": "...",
 *         "entitatsRelacionades": [
 *           {
 *             "entitat": "...",
 *             "codiEntitat": "...",
 *             "NomRelacions": 12
 *           }
 *         ]
 *       }
 *     ]
 * }
 */
public class GraphCountRelationshipsFormatterUtil {

    private static final Logger LOGGER = Logger.getLogger(GraphCountRelationshipsFormatterUtil.class.getName());

    /**
     * Method that formats the result of the service
     *
     * @param jsonResult is result of the service
     * @return result of formatter
     * @throws GraphAtcException if some error parsing result
     */
    public static String resultFormatter(String jsonResult) throws GraphAtcException {
        LOGGER.log(Level.WARNING, "USO debug -- INIT resultFormatter jsonResult: " + jsonResult);

        JSONObject resultJson = new JSONObject(jsonResult);

        GraphFormatterUtil.detectResultError(resultJson);

        JSONArray resultadoArray = resultJson.getJSONArray(GraphConstantsFormatters.STR_FORMAT_RESULTS);
        // Only the first statement result is read; an empty results array makes get(0) throw a
        // JSONException.
        JSONObject pos0_data = (JSONObject) resultadoArray.get(0);

        JSONArray dataJson = pos0_data.getJSONArray(GraphConstantsFormatters.STR_FORMAT_DATA);

        List<Map<String,Object>> listEntDoc = new ArrayList<>();

        for( int i=0;i<dataJson.length(); i++){
            JSONObject row = dataJson.getJSONObject(i);
            JSONArray value = row.getJSONArray(GraphConstantsFormatters.STR_FORMAT_ROW);

            // The group is looked up before the null check, so a source whose related columns are
            // null still appears, with an empty list. Rows [A,1,null,null,null] and [A,1,B,2,5]
            // give one group A/1 holding only {entitat B, codiEntitat 2, NomRelacions 5}.
            List<Map<String,Object>> listEntities = getListMapByClauEntitatAndCodiEntitat(listEntDoc, value.getString(0), value.getString(1));

            Map<String,Object> entity = new HashMap<>();
            if( !value.isNull(2) && !value.isNull(3) ){
                entity.put(GraphConstantsFormatters.STR_FORMAT_ENTITAT, value.getString(2));
                entity.put(GraphConstantsFormatters.STR_FORMAT_CODIENTITAT, value.getString(3));
                // getInt throws a JSONException when column 4 is missing or cannot be read as a
                // number.
                entity.put(GraphConstantsFormatters.STR_FORMAT_NOM_DE_RELACIONS, value.getInt(4));

                // The list belongs to the group map, so adding here updates the result without
                // putting it back.
                listEntities.add(entity);
            }
        }

        JSONObject resultFormat = new JSONObject();

        //prepare codiRetorn
        resultFormat.put(GraphConstantsFormatters.STR_FORMAT_CODERETURN,GraphConstantsFormatters.STR_FORMAT_CODERETURN_OK);

        //prepare result
        resultFormat.put(GraphConstantsFormatters.STR_FORMAT_RESULTATS,listEntDoc);

        // JSONObject wraps the list of maps as a JSON array. Groups keep their first-seen order,
        // but key order inside each map is not fixed.
        return resultFormat.toString();
    }

    /**
     * Returns the related entities list of the entry with the given clauEntitat and codiEntitat,
     * creating and adding the entry when it does not exist yet.
     */
    public static List<Map<String,Object>> getListMapByClauEntitatAndCodiEntitat(List<Map<String,Object>> listValues, String  clauEntitat, String codiEntitat){
        List<Map<String,Object>> value = null;

        Iterator<Map<String,Object>> iterValues = listValues.iterator();

        // Linear scan that stops at the first match, so the work per row grows with the number of
        // groups.
        while( value==null && iterValues.hasNext() ){
            Map<String,Object> tmpValue = iterValues.next();

            // Both keys must match. The same clauEntitat with a different codiEntitat forms a
            // separate group, and null entries are skipped.
            if( tmpValue != null && clauEntitat.equals(tmpValue.get(GraphConstantsFormatters.STR_FORMAT_CLAUENTITAT)) && codiEntitat.equals(tmpValue.get(GraphConstantsFormatters.STR_FORMAT_CODIENTITAT))) {
                // Returns the stored list itself, not a copy, so the caller's additions land in
                // the group.
                value = (List<Map<String,Object>>) tmpValue.get(GraphConstantsFormatters.STR_FORMAT_ENTITATS_RELACIONADES);

            }
        }

        // The new group is appended with its empty list, so later rows with the same keys find it
        // instead of creating a duplicate.
        if( value == null ){
            value = new ArrayList<>();

            Map<String,Object> mapEntitat = new HashMap<>();
            mapEntitat.put(GraphConstantsFormatters.STR_FORMAT_CLAUENTITAT, clauEntitat);
            mapEntitat.put(GraphConstantsFormatters.STR_FORMAT_CODIENTITAT, codiEntitat);
            mapEntitat.put(GraphConstantsFormatters.STR_FORMAT_ENTITATS_RELACIONADES, value);
            listValues.add(mapEntitat);
        }

        return value;
    }
}
