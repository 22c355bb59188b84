/*
 * Groups query rows into three levels: documents, then padrons keyed by clauEntitat, then entities
 * keyed by codiEntitat, each holding a set of ids. Errors in the response are detected first
 * through GraphFormatterUtil.detectResultError. Row length decides the layout. 7-column rows take
 * their document from column 6, and 10-column rows from column 9. Rows of other lengths reuse the
 * last document map, or a map kept outside the document list when no document has been seen yet.
 * getMapByKey is the single find-or-append helper used at every level.
 */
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

/**
 * Formats the padrons and vehicles result grouped by document, padron and entity.
 */
public class GraphPadroVehiclesFormatterUtil {

    private static final Logger LOGGER = Logger.getLogger(GraphPadroVehiclesFormatterUtil.class.getName());

    /**
     * @param jsonResult raw result
     * @return result formatted
     * @throws GraphAtcException on exception
     */
    public static String resultFormatter(String jsonResult) throws GraphAtcException {
        LOGGER.log(Level.WARNING, "USO debug -- INIT resultFormatter jsonResult: " + jsonResult);

        JSONObject resultJson = new JSONObject(jsonResult);

        GraphFormatterUtil.detectResultError(resultJson);

        JSONArray resultadoArray = resultJson.getJSONArray(GraphConstantsFormatters.STR_FORMAT_RESULTS);
        JSONObject pos0_data = resultadoArray.getJSONObject(0);

        JSONArray dataJson = pos0_data.getJSONArray(GraphConstantsFormatters.STR_FORMAT_DATA);

        List<Map<String,Object>> listPersDoc = new ArrayList<>();
        Map<String,Object> documentPersMap = null;
        List<Map<String,Object>> listPadrons;
        Map<String,Object> clauEntitatPadroMap;
        Set<String> listIds;
        List<Map<String,Object>> listEntitatsByPadrons;
        Map<String,Object> entitatMap;

        for( int i=0;i<dataJson.length(); i++){
            JSONObject row = dataJson.getJSONObject(i);
            JSONArray value = row.getJSONArray("row");

            if( value.length() == 7 ){
                documentPersMap = getMapByKey(listPersDoc, "document", value.getString(6), null, null);
            } else if( value.length() == 10 ){
                documentPersMap = getMapByKey(listPersDoc, "document", value.getString(9), null, null);
            } else if( documentPersMap == null ){
                // The loop keeps this map, so later rows without a document column keep filling
                // the same map.
                documentPersMap = new HashMap<>();
            }

            // The entitats key holds padron maps at document level and entity maps at padron
            // level.
            listPadrons = (List<Map<String,Object>>) documentPersMap.get(GraphConstantsFormatters.STR_FORMAT_ENTITATS);
            if( listPadrons == null ){
                listPadrons = new ArrayList<>();
                documentPersMap.put(GraphConstantsFormatters.STR_FORMAT_ENTITATS, listPadrons);
            }

            //get or search padron
            clauEntitatPadroMap = getMapByKey(listPadrons, GraphConstantsFormatters.STR_FORMAT_CLAUENTITAT, value.getString(2), value.getString(0), value.getString(1));
            // Padron lookup uses column 2 as clauEntitat, storing column 0 as codiEntitat and
            // column 1 as entitat on creation.
            listEntitatsByPadrons = (List<Map<String,Object>>) clauEntitatPadroMap.get(GraphConstantsFormatters.STR_FORMAT_ENTITATS);
            if( listEntitatsByPadrons == null ){
                listEntitatsByPadrons = new ArrayList<>();
                clauEntitatPadroMap.put(GraphConstantsFormatters.STR_FORMAT_ENTITATS, listEntitatsByPadrons);
            }

            // First entity comes from columns 3 to 5. Example: rows [C1,E1,K1,C2,E2,id1,D] and
            // [C1,E1,K1,C2,E2,id2,D] give document D, padron K1 and entity C2 with ids {id1,id2}.
            if( !value.isNull(3) ) {
                entitatMap = getMapByKey(listEntitatsByPadrons, GraphConstantsFormatters.STR_FORMAT_CODIENTITAT, value.getString(3), value.getString(3), value.getString(4));
                listIds = (Set<String>) entitatMap.get(GraphConstantsFormatters.STR_FORMAT_IDS);

                // The id set is created on first use. As a HashSet, it drops repeated ids and does
                // not keep their order.
                if (listIds == null) {
                    listIds = new HashSet<>();
                    listIds.add(value.getString(5));
                    entitatMap.put(GraphConstantsFormatters.STR_FORMAT_IDS, listIds);
                } else {
                    listIds.add(value.getString(5));
                }
            }

            // A second entity, from columns 6 to 8, is read only from 9- and 10-column rows where
            // columns 6 and 7 are non-null.
            if ((value.length() == 10 || value.length() == 9) && !value.isNull(6) && !value.isNull(7)) {
                //Fourth level nodes with the padrons code are not added
                if( !GraphConstantsFormatters.STR_FORMAT_CODIENTITAT_PADRONS.equals(value.getString(6)) ) {
                    // Skipped when column 6 equals STR_FORMAT_CODIENTITAT_PADRONS. Otherwise it
                    // joins the same padron's entity list as the first entity.
                    entitatMap = getMapByKey(listEntitatsByPadrons, GraphConstantsFormatters.STR_FORMAT_CODIENTITAT, value.getString(6), value.getString(6), value.getString(7));
                    listIds = (Set<String>) entitatMap.get(GraphConstantsFormatters.STR_FORMAT_IDS);

                    if (listIds == null) {
                        listIds = new HashSet<>();
                        listIds.add(value.getString(8));
                        entitatMap.put(GraphConstantsFormatters.STR_FORMAT_IDS, listIds);
                    } else {
                        listIds.add(value.getString(8));
                    }
                }
            }else{
                // Runs for every row without a usable second entity, including all 7- and 8-column
                // rows.
                LOGGER.log(Level.WARNING, "USO info -- The \"padrons\" are not added to the output if they are at the fourth level");
            }
        }

        JSONObject resultFormat = new JSONObject();

        //prepare codiRetorn
        resultFormat.put(GraphConstantsFormatters.STR_FORMAT_CODERETURN,GraphConstantsFormatters.STR_FORMAT_CODERETURN_OK);

        //prepare result
        if( !listPersDoc.isEmpty()){
            // When any document was found, only the document list is returned.
            resultFormat.put(GraphConstantsFormatters.STR_FORMAT_RESULTATS, new JSONArray(listPersDoc));
        }else if( documentPersMap == null || documentPersMap.isEmpty() ){
            // Reached only when data has no rows, because every processed row puts an entitats
            // list into documentPersMap.
            LOGGER.log(Level.WARNING, "ERROR No Data to results");
            resultFormat.put(GraphConstantsFormatters.STR_FORMAT_RESULTATS, new JSONArray(listPersDoc));
        }else{
            // The map without a document key is returned as a one-element list.
            List<Map<String,Object>> jsonArrayResultats = new ArrayList<>();
            jsonArrayResultats.add(documentPersMap);
            resultFormat.put(GraphConstantsFormatters.STR_FORMAT_RESULTATS, jsonArrayResultats);
        }

        // org.json serialises the nested lists and id sets as JSON arrays.
        return resultFormat.toString();
    }

    /**
     * Returns the map that has keyName and contains keyValue, creating and adding it when it does not exist yet
     *
     * @param listValues list of maps to search in
     * @param keyName key name of node to search
     * @param keyValue key value of node to search
     * @param codiEntitat code entity
     * @param entitat entity name
     * @return Map<String, Object>
     */
    private static Map<String, Object> getMapByKey(List<Map<String, Object>> listValues, String keyName, String keyValue, String codiEntitat, String entitat) {
        Map<String, Object> value = null;

        Iterator<Map<String, Object>> iterValues = listValues.iterator();

        while (value == null && iterValues.hasNext()) {
            Map<String, Object> tmpValue = iterValues.next();

            // Maps that lack keyName return null from get, so they never match.
            if (tmpValue != null && keyValue.equals(tmpValue.get(keyName))) {
                value = tmpValue;
            }
        }

        if (value == null) {
            value = new HashMap<>();
            // At entity level keyName is codiEntitat and equals codiEntitat, so the later put
            // rewrites the same value.
            value.put(keyName, keyValue);

            if(entitat != null){
                value.put(GraphConstantsFormatters.STR_FORMAT_ENTITAT, entitat);
            }

            if(codiEntitat != null){
                value.put(GraphConstantsFormatters.STR_FORMAT_CODIENTITAT, codiEntitat);
            }

            // Appending the new map lets later rows with the same key reuse this instance.
            listValues.add(value);
        }

        return value;
    }
}
