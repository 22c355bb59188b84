/*
 * Answers graph queries from JSON requests. Each public method maps "dev" or "local" (any case) to
 * "dev", loads properties and a Mongo config document, and builds a query object with a generator
 * helper. It sends the query with GraphHttpClientUtils to the graph named by the config's
 * active_graph_api value and returns the output of a formatter for that kind of query. Person
 * lookups first call detectDocumentsByGoldenRecord, a separate query whose row values widen the
 * identifier set before the main query is built. Nothing is shared between calls except the
 * constants and the logger.
 */
package cat.atc.graphs.api.services;

import cat.atc.graphs.api.utils.GraphAtcException;
import cat.atc.graphs.api.utils.GraphError;
import cat.atc.graphs.api.utils.GraphGenerateQueryCountRelationships;
import cat.atc.graphs.api.utils.GraphGenerateQueryDocumentsUtil;
import cat.atc.graphs.api.utils.GraphGenerateQueryUtils;
import cat.atc.graphs.api.utils.GraphGenerateQueryUtils2;
import cat.atc.graphs.api.utils.GraphHttpClientUtils;
import cat.atc.graphs.api.utils.GraphPropertiesUtil;
import cat.atc.graphs.api.utils.GraphsMongoClientUtils;
import cat.atc.graphs.api.utils.formatters.GraphCountRelationshipsFormatterUtil;
import cat.atc.graphs.api.utils.formatters.GraphDocumentsServicesFormatterUtil;
import cat.atc.graphs.api.utils.formatters.GraphFormatterUtil;
import cat.atc.graphs.api.utils.formatters.GraphGetRelationsFormatter2Util;
import cat.atc.graphs.api.utils.formatters.GraphPadroVehiclesFormatterUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no instance fields; every method builds its own GraphsMongoClientUtils and reads the config
 * document again on each call.
 */
public class GraphQueryService {

    private static final Logger LOGGER = Logger.getLogger(GraphQueryService.class.getName());

    /**
     * Canonical environment name; "local" is folded into it before the config document is fetched.
     */
    private static final String DEV = "dev";
    /**
     * Config document key whose string value is passed to every executeQuery call as the graph to
     * run against.
     */
    private static final String ACTIVE_GRAPH_API = "active_graph_api";
    /**
     * Config document key whose value is passed to the count-relationships query generator.
     */
    private static final String NAME_RELATIONSHIP_BETWEEN_ENTITIES = "name_relationship_between_entities";

    /**
     * Takes the first usable filter under origen.filtres, widens its comma-separated identifiers
     * through golden-record detection, and runs the grouped procedures query.
     */
    public String proceduresOfPerson(String jsonRequest, String env) throws GraphAtcException {
        LOGGER.log(Level.WARNING, "USO info -- INIT proceduresOfPerson json_request: " + jsonRequest);

        String standartEnv = env;
        // Here the fold happens before the properties are loaded, so utilProp also receives "dev"
        // for "local"; other values pass through with their case unchanged.
        if (DEV.equalsIgnoreCase(standartEnv) || "local".equalsIgnoreCase(standartEnv)) {
            standartEnv = DEV;
        }
        // Malformed JSON, or a missing origen or filtres, raises the JSON library's unchecked
        // exception, not GraphAtcException.
        JSONObject requestObj = new JSONObject(jsonRequest);
        //Canviar depenen del entorn
        GraphPropertiesUtil utilProp = GraphPropertiesUtil.getGraphPropertiesUtil(standartEnv);

        GraphsMongoClientUtils mongoUtils = new GraphsMongoClientUtils();
        Document docConfigApi = mongoUtils.getConfigDoc(utilProp,standartEnv);
        JSONObject entOrigen = requestObj.getJSONObject("origen");

        JSONArray filters = entOrigen.getJSONArray("filtres");

        JSONObject filter = null;
        String nameField = "";
        // The loop stops at the first filter holding either key, and within one filter "document"
        // beats "idPerssCens". For [{"x":1},{"idPerssCens":"P1"},{"document":"D1"}] it picks the
        // second entry with nameField idPerssCens.
        for (int i = 0; filter == null && i < filters.length(); i++) {
            JSONObject tmpFilter = filters.getJSONObject(i);
            if (tmpFilter.has("document")){
                filter = tmpFilter;
                nameField = "document";
            }
            else if (tmpFilter.has("idPerssCens")){
                filter = tmpFilter;
                nameField = "idPerssCens";
            }
        }

        // Reached when filtres is empty or no entry has either key.
        if (filter == null)
            throw new GraphAtcException(GraphError.CODE_ERROR_SEARCH_INCOMPLETE_REQUEST_CONTENT, GraphError.MSG_ERROR_SEARCH_INCOMPLETE_REQUEST_CONTENT,
                    new Exception());

        Set<String> docsList = new HashSet<>();
        String listDocs = filter.getString(nameField);
        // Splits on commas and trims each part, so "D1, D2,D1" becomes {"D1","D2"}.
        docsList.addAll(Arrays.stream(listDocs.split(",")).map(String::trim).collect(Collectors.toSet()));
        // The detected set is a fresh HashSet, so adding the original identifiers to it in the
        // next step keeps them in the query even when detection finds no rows.
        Set<String> listGoldeRecordsIds = detectDocumentsByGoldenRecord(docsList,nameField, docConfigApi.getString(ACTIVE_GRAPH_API), utilProp);
        listGoldeRecordsIds.addAll(docsList);
        // The query generator receives the folded environment name, not the raw one.
        JSONObject query = GraphGenerateQueryUtils.qryGroupedProceduresOfPerson(requestObj,listGoldeRecordsIds, standartEnv);
        String result = GraphHttpClientUtils.executeQuery(query, docConfigApi.getString(ACTIVE_GRAPH_API), utilProp);
        result = GraphFormatterUtil.resultFormatter(result);
        LOGGER.log(Level.WARNING, "USO info -- FINISH proceduresOfPerson result: " + result);
        return result;
    }

    /**
     * Reads the "general" array and chooses the start of the relations query by the first
     * non-empty set in the order document, idPerssCens, clauEntitat.
     */
    public String getRelations(String jsonRequest, String env) throws GraphAtcException {
        LOGGER.log(Level.WARNING, "USO info -- INIT getRelations json_request: " + jsonRequest);

        String standartEnv = env;

        //Canviar depenen del entorn
        GraphPropertiesUtil utilProp = GraphPropertiesUtil.getGraphPropertiesUtil(standartEnv);

        // Here the fold runs after the properties are loaded, so utilProp gets the raw env and
        // only the config lookup sees "dev".
        if (DEV.equalsIgnoreCase(standartEnv) || "local".equalsIgnoreCase(standartEnv)) {
            standartEnv = DEV;
        }

        GraphsMongoClientUtils mongoUtils = new GraphsMongoClientUtils();
        Document docConfigApi = mongoUtils.getConfigDoc(utilProp,standartEnv);

        JSONObject requestObj = new JSONObject(jsonRequest);
        JSONArray generalArray = requestObj.getJSONArray("general");
        Set<String> listDocuments = GraphGenerateQueryUtils2.getListValuesFilterByKey(generalArray, "document");
        Set<String> listIdPersCenss = GraphGenerateQueryUtils2.getListValuesFilterByKey(generalArray, "idPerssCens");
        Set<String> listClauEntitats = GraphGenerateQueryUtils2.getListValuesFilterByKey(generalArray, "clauEntitat");
        JSONObject query;
        if (!listDocuments.isEmpty()){
            // Document branch: detected identifiers are merged into the input documents, so the
            // query covers both.
            Set<String> goldenRecordDetection = detectDocumentsByGoldenRecord(listDocuments,"document", docConfigApi.getString(ACTIVE_GRAPH_API), utilProp);
            listDocuments.addAll(goldenRecordDetection);
            query = GraphGenerateQueryUtils2.generateQueryRelationsStartWithPersona(requestObj, listDocuments);
        }
        else if(!listIdPersCenss.isEmpty()){
            // idPerssCens branch: only the detected identifiers are passed on, without the input
            // ids, so an empty detection result gives an empty set to the generator.
            Set<String> goldenRecordDetection = detectDocumentsByGoldenRecord(listIdPersCenss,"idPerssCens", docConfigApi.getString(ACTIVE_GRAPH_API), utilProp);
            query = GraphGenerateQueryUtils2.generateQueryRelationsStartWithPersona(requestObj, goldenRecordDetection);
        }
        else if(!listClauEntitats.isEmpty()){
            query = GraphGenerateQueryUtils2.generateQueryRelationsStartEntitat(requestObj, listClauEntitats);
        }
        else{
            LOGGER.log(Level.WARNING, "Error generating query, one of the following parameters must be informed \"document\", \"idPersCens\" or \"clauEntitat\"");
            throw new GraphAtcException(GraphError.CODE_ERROR_API_GENERAL_PARAMETER_INVALID, GraphError.MSG_ERROR_API_GENERAL_PARAMETER_INVALID, new Exception());
        }

        String tmpResult = GraphHttpClientUtils.executeQuery(query, docConfigApi.getString(ACTIVE_GRAPH_API), utilProp);
        String result = GraphGetRelationsFormatter2Util.resultFormatter(tmpResult);
        LOGGER.log(Level.WARNING, "USO info -- OUT getRelations json_request: " + jsonRequest);
        return result;
    }

    /**
     * Same as getRelations, but identifiers found from documents and from idPerssCens are pooled
     * into one set before the start is chosen, and the padró and vehicles formatter shapes the
     * output.
     */
    public String getRelationsPadronVehicles(String jsonRequest, String env) throws GraphAtcException {
        LOGGER.log(Level.WARNING, "USO info -- INIT getRelationsPadronVehicles json_request: " + jsonRequest);

        String standartEnv = env;

        //Canviar depenen del entorn
        GraphPropertiesUtil utilProp = GraphPropertiesUtil.getGraphPropertiesUtil(standartEnv);
        
        if (DEV.equalsIgnoreCase(standartEnv) || "local".equalsIgnoreCase(standartEnv)) {
            standartEnv = DEV;
        }

        GraphsMongoClientUtils mongoUtils = new GraphsMongoClientUtils();
        Document docConfigApi = mongoUtils.getConfigDoc(utilProp,standartEnv);

        LOGGER.log(Level.WARNING, "USO info -- OUT getRelationsPadronVehicles active_graph_api: " + docConfigApi.getString(ACTIVE_GRAPH_API));

        JSONObject requestObj = new JSONObject(jsonRequest);
        JSONArray generalArray = requestObj.getJSONArray("general");
        Set<String> listDocuments = GraphGenerateQueryUtils2.getListValuesFilterByKey(generalArray, "document");
        Set<String> listIdPersCenss = GraphGenerateQueryUtils2.getListValuesFilterByKey(generalArray, "idPerssCens");
        Set<String> listClauEntitats = GraphGenerateQueryUtils2.getListValuesFilterByKey(generalArray, "clauEntitat");
        JSONObject query;
        // Up-front check that at least one of the three keys yields a value.
        if (listDocuments.isEmpty() && listIdPersCenss.isEmpty() && listClauEntitats.isEmpty()) {
            LOGGER.log(Level.WARNING, "Error generating query, one of the following parameters must be informed \"document\", \"idPersCens\" or \"clauEntitat\"");
            throw new GraphAtcException(GraphError.CODE_ERROR_API_GENERAL_PARAMETER_INVALID, GraphError.MSG_ERROR_API_GENERAL_PARAMETER_INVALID, new Exception());
        }
        if (!listDocuments.isEmpty()){
            Set<String> goldenRecordDetection = detectDocumentsByGoldenRecord(listDocuments,"document", docConfigApi.getString(ACTIVE_GRAPH_API), utilProp);
            listDocuments.addAll(goldenRecordDetection);
        }
        // Detected ids go into listDocuments, but the input idPerssCens values do not. For
        // documents {"D1"} detected as {"X"} and ids {"P1"} detected as {"Z"}, listDocuments
        // becomes {"D1","X","Z"}.
        if (!listIdPersCenss.isEmpty()){
            Set<String> goldenRecordDetection = detectDocumentsByGoldenRecord(listIdPersCenss,"idPerssCens",docConfigApi.getString(ACTIVE_GRAPH_API), utilProp);
            listDocuments.addAll(goldenRecordDetection);
        }
        // Once any person identifier is resolved, clauEntitat is not used as the start even if it
        // was also sent.
        if (!listDocuments.isEmpty()){
            query = GraphGenerateQueryUtils2.generateQueryRelationsStartWithPersona(requestObj, listDocuments);
        }
        else if(!listClauEntitats.isEmpty()){
            query = GraphGenerateQueryUtils2.generateQueryRelationsStartEntitat(requestObj, listClauEntitats);
        }
        else{
            LOGGER.log(Level.WARNING, "Error generating query, one of the following parameters must be informed \"document\", \"idPersCens\" or \"clauEntitat\"");
            throw new GraphAtcException(GraphError.CODE_ERROR_API_GENERAL_PARAMETER_INVALID, GraphError.MSG_ERROR_API_GENERAL_PARAMETER_INVALID, new Exception());
        }

        String tmpResult = GraphHttpClientUtils.executeQuery(query, docConfigApi.getString(ACTIVE_GRAPH_API), utilProp);
        String result = GraphPadroVehiclesFormatterUtil.resultFormatter(tmpResult);
        LOGGER.log(Level.WARNING, "USO info -- OUT getRelationsPadronVehicles result: " + result);
        return result;
    }

    /**
     * Counts relationships between one entity and others, using a relationship name taken from the
     * config document.
     */
    public String getCountRelationshipsEntitat(String jsonRequestStr, String env) throws GraphAtcException {
        LOGGER.log(Level.WARNING, String.format("USO info -- INIT getCountRelationshipsEntitat jsonRequest: %s", jsonRequestStr));

        String standartEnv = env;
        JSONObject jsonRequest = new JSONObject(jsonRequestStr);

        //Canviar depenen del entorn
        GraphPropertiesUtil utilProp = GraphPropertiesUtil.getGraphPropertiesUtil(standartEnv);
        
        if (DEV.equalsIgnoreCase(standartEnv) || "local".equalsIgnoreCase(standartEnv)) {
            standartEnv = DEV;
        }

        GraphsMongoClientUtils mongoUtils = new GraphsMongoClientUtils();
        Document docConfigApi = mongoUtils.getConfigDoc(utilProp,standartEnv);

        LOGGER.log(Level.WARNING, "USO info -- OUT getCountRelationshipsEntitat active_graph_api: " + docConfigApi.getString(ACTIVE_GRAPH_API));
        LOGGER.log(Level.WARNING, "USO info -- OUT getCountRelationshipsEntitat: " + docConfigApi.getString(NAME_RELATIONSHIP_BETWEEN_ENTITIES));
        // Both keys are required and must hold strings; otherwise the JSON library throws an
        // unchecked exception.
        String clauEntitat = jsonRequest.getString("clauEntitat");
        String codiEntitat = jsonRequest.getString("codiEntitat");
        Set<String> listCodiEntitatsParam = new HashSet<>();
        // listCodiEntitats is optional: when it is absent the set stays empty, and duplicate codes
        // collapse into one entry.
        if (jsonRequest.has("listCodiEntitats")) {
            JSONArray jsonArrayCodiEntitats = jsonRequest.getJSONArray("listCodiEntitats");
            // Each element must be a string, or getString throws.
            for (int i = 0; i < jsonArrayCodiEntitats.length(); i++)
                listCodiEntitatsParam.add(jsonArrayCodiEntitats.getString(i));
        }

        JSONObject query = GraphGenerateQueryCountRelationships.generateQueryCountRelationsEntreEntitats(clauEntitat, codiEntitat,
                listCodiEntitatsParam, docConfigApi.getString(NAME_RELATIONSHIP_BETWEEN_ENTITIES));

        String tmpResult = GraphHttpClientUtils.executeQuery(query, docConfigApi.getString(ACTIVE_GRAPH_API), utilProp);
        String result = GraphCountRelationshipsFormatterUtil.resultFormatter(tmpResult);
        LOGGER.log(Level.WARNING, "USO info -- OUT getCountRelationshipsEntitat result: " + result);
        return result;
    }

    /**
     * Passes the whole request to the document query generator; there is no golden-record step and
     * no key validation here.
     */
    public String getNodesRelatedWithDocument(String jsonRequestStr, String env) throws GraphAtcException {
        LOGGER.log(Level.WARNING, String.format("USO info -- INIT getNodesRelatedWithDocument jsonRequest: %s", jsonRequestStr));

        String standartEnv = env;
        JSONObject jsonRequest = new JSONObject(jsonRequestStr);

        //Canviar depenen del entorn
        GraphPropertiesUtil utilProp = GraphPropertiesUtil.getGraphPropertiesUtil(standartEnv);
        
        if (DEV.equalsIgnoreCase(standartEnv) || "local".equalsIgnoreCase(standartEnv)) {
            standartEnv = DEV;
        }

        GraphsMongoClientUtils mongoUtils = new GraphsMongoClientUtils();
        Document docConfigApi = mongoUtils.getConfigDoc(utilProp,standartEnv);

        LOGGER.info("USO info -- OUT getNodesRelatedWithDocument active_graph_api: " + docConfigApi.getString(ACTIVE_GRAPH_API));

        JSONObject query = GraphGenerateQueryDocumentsUtil.generateQueryNodesRelatedWithDocument(jsonRequest);

        String tmpResult = GraphHttpClientUtils.executeQuery(query, docConfigApi.getString(ACTIVE_GRAPH_API), utilProp);

        String result = GraphDocumentsServicesFormatterUtil.resultFormatter(tmpResult);
        LOGGER.log(Level.WARNING, "USO info -- OUT getCountRelationshipsEntitat result: " + result);
        return result;
    }

    /**
     * Retorna els documents relacionats amb una entitat (si la petició porta clauEntitat) o, si no, amb una persona.
     */
    public static String getDocumentsWithEntOrPerson(String jsonRequestStr, String env) throws GraphAtcException {
        // Static, unlike the other public methods, so it can be called without an instance; it
        // does not use golden-record detection.
        LOGGER.log(Level.WARNING, String.format("USO info -- INIT getNodesRelatedWithDocument jsonRequest: %s", jsonRequestStr));

        String standartEnv = env;
        JSONObject jsonRequest = new JSONObject(jsonRequestStr);

        //Canviar depenen del entorn
        GraphPropertiesUtil utilProp = GraphPropertiesUtil.getGraphPropertiesUtil(standartEnv);

        if (DEV.equalsIgnoreCase(standartEnv) || "local".equalsIgnoreCase(standartEnv)) {
            standartEnv = DEV;
        }

        GraphsMongoClientUtils mongoUtils = new GraphsMongoClientUtils();
        Document docConfigApi = mongoUtils.getConfigDoc(utilProp, standartEnv);

        LOGGER.info("USO info -- OUT getNodesRelatedWithDocument active_graph_api: " + docConfigApi.getString(ACTIVE_GRAPH_API));


        // Only the presence of the key matters, not its value: {"clauEntitat":"E1"} takes the
        // entity query, and {"document":"D1"} takes the person query.
        Set<String> jsonKeys = jsonRequest.keySet();
        Boolean isEntitat = jsonKeys.contains("clauEntitat");

        JSONObject query;

        if (isEntitat) {
            query =  GraphGenerateQueryDocumentsUtil.generateQueryDocRelatedWithEntitat(jsonRequest);
        } else {
            query = GraphGenerateQueryDocumentsUtil.generateQueryDocRelatedWithPersona(jsonRequest);
        }

        String tmpResult = GraphHttpClientUtils.executeQuery(query, docConfigApi.getString(ACTIVE_GRAPH_API), utilProp);

        String result = GraphDocumentsServicesFormatterUtil.resultFormatter(tmpResult);
        LOGGER.log(Level.WARNING, "USO info -- OUT getCountRelationshipsEntitat result: " + result);
        return result;
    }


    /**
     * Runs an alias query on the values of fieldToFilter and collects the first two columns of
     * every returned row into a new mutable set, which callers extend.
     */
    private Set<String> detectDocumentsByGoldenRecord(Set<String> documents, String fieldToFilter, String activeGraph, GraphPropertiesUtil utilProp) throws GraphAtcException{
        LOGGER.log(Level.WARNING, "USO info -- INIT detectDocumentsByGoldenRecord documents: " + documents);
        JSONObject query = GraphGenerateQueryUtils2.generateQueryDetectAlias(documents, fieldToFilter);
        String tmpResult = GraphHttpClientUtils.executeQuery(query, activeGraph, utilProp);
        JSONObject jsonResult = new JSONObject(tmpResult);
        // The error check runs before the results are read, so an error response is handled there
        // rather than by a missing key lower down.
        GraphFormatterUtil.detectResultError(jsonResult);
        JSONArray resultadoArray = jsonResult.getJSONArray("results");
        // Only the first entry of results is read; an empty results array makes getJSONObject
        // throw.
        JSONObject pos0Data = resultadoArray.getJSONObject(0);
        JSONArray dataJson = pos0Data.getJSONArray("data");
        Set<String> idPersCensUniques = new HashSet<>();
        for (int i = 0; i < dataJson.length(); i++){
            JSONObject tmpJson = dataJson.getJSONObject(i);
            // Entries without a "row" key add nothing.
            if (tmpJson.has("row")){
                // isNull is also true for an index past the end, so one-column rows add a single
                // value. For data [{"row":["A","B"]},{"row":[null,"B"]}] the result is {"A","B"}.
                if (!tmpJson.getJSONArray("row").isNull(0)) idPersCensUniques.add(tmpJson.getJSONArray("row").getString(0));
                if (!tmpJson.getJSONArray("row").isNull(1)) idPersCensUniques.add(tmpJson.getJSONArray("row").getString(1));
            }
        }
        LOGGER.log(Level.WARNING, "USO info -- OUT detectDocumentsByGoldenRecord idPersCensUniques: " + idPersCensUniques);
        return idPersCensUniques;
    }
}
