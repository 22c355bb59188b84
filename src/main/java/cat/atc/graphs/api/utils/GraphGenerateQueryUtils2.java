/*
 * Builds Cypher query texts and their parameter maps for a Neo4j graph of Persona, GoldenId and
 * Entitat nodes, and passes each pair to GraphGenerateQueryUtils.generateQueryJson. Alias and
 * golden-record lookups fill a fixed template with one list parameter. Relation queries pick a 3-
 * or 4-level template from the "nivell" value in the request's "general" array. They then replace
 * its $$...$$ placeholders with WHERE fragments built from the request blocks "general", "origen",
 * "desti", "relacion_entre_entitats", "opcional" and "relacio_persona_entitat". A single
 * filterParams map is filled by treatGeneralBlock and getFiltersByElement, so every $name written
 * into a fragment has a value by the time the query JSON is generated.
 */
package cat.atc.graphs.api.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member shown is static, and the logger is the only field, so calls share no state except
 * the filterParams map a caller passes in.
 */
public class GraphGenerateQueryUtils2 {
    private static final Logger LOGGER = Logger.getLogger(GraphGenerateQueryUtils2.class.getName());

    /**
     * For each matched Persona, the second OPTIONAL MATCH also reaches p itself through the same
     * GoldenId. So a person with a GoldenId returns at least its own document as p2, and one
     * without a GoldenId returns a single row with null p2.
     */
    private static final String QUERY_DETECT_ALIAS = "MATCH (p:Persona) WHERE p.$$field_to_filter$$ IN $paramFilter WITH p\n" +
            "OPTIONAL MATCH (g1:GoldenId)-[:alias]->(p) WITH g1, p\n" +
            " OPTIONAL MATCH (g1)-[:alias]->(p2:Persona)\n" +
            "RETURN  p2.document, p.document";

    /**
     * Returns each document with its idPersCens, null for a Persona that has no incoming alias
     * relationship, instead of dropping the row.
     */
    private static final String QUERY_DETECT_GOLDEN_RECORD = "MATCH (p:Persona) WHERE p.document IN $documents WITH p\n OPTIONAL MATCH (g1:GoldenId)-[ra:alias]->(p)\n RETURN p.document, g1.idPersCens";

    /**
     * Relationships are written without arrows, so they match in either direction. A WHERE placed
     * after an OPTIONAL MATCH only limits that optional part, so eo rows are kept with null ed
     * rather than dropped.
     */
    private static final String QUERY_3_LEVEL_START_WITH_PERSONA = "MATCH (p:Persona)-[rpe:rel_persona_entitat]-(eo:Entitat) WHERE $$FILTERS_WHERE_MATCH$$ " +
            "OPTIONAL MATCH (eo)-[ree:rel_entre_entitats]-(ed:Entitat) $$FILTERS_WHERE_FIRST_OPTIONAL$$ " +
            "RETURN eo.codiEntitat, eo.entitat, eo.clauEntitat, ed.codiEntitat, ed.entitat, ed.clauEntitat, p.document ";

    /**
     * Every $$...$$ placeholder must be replaced before the text is sent. This template has a
     * third one, $$FILTERS_WHERE_SEC_OPTIONAL$$, which the 3-level template lacks.
     */
    private static final String QUERY_4_LEVEL_START_WITH_PERSONA = "MATCH (p:Persona)-[rpe:rel_persona_entitat]-(eo:Entitat) WHERE $$FILTERS_WHERE_MATCH$$ " +
            "OPTIONAL MATCH (eo)-[ree:rel_entre_entitats]-(ed:Entitat) $$FILTERS_WHERE_FIRST_OPTIONAL$$ " +
            "OPTIONAL MATCH (ed)-[rop:rel_entre_entitats]-(eop:Entitat) $$FILTERS_WHERE_SEC_OPTIONAL$$ " +
            "RETURN eo.codiEntitat, eo.entitat, eo.clauEntitat, ed.codiEntitat, ed.entitat, ed.clauEntitat, eop.codiEntitat, eop.entitat, eop.clauEntitat, p.document";

    /**
     * The entity-first templates have no p or rpe variables, so no person or persona-relation
     * filter can be placed in them.
     */
    private static final String QUERY_3_LEVEL_START_WITH_ENTITAT = "MATCH (eo:Entitat) WHERE $$FILTERS_WHERE_MATCH$$  " +
            "OPTIONAL MATCH (eo)-[ree:rel_entre_entitats]-(ed:Entitat) $$FILTERS_WHERE_FIRST_OPTIONAL$$ " +
            "RETURN eo.codiEntitat, eo.entitat, eo.clauEntitat, ed.codiEntitat, ed.entitat, ed.clauEntitat";

    private static final String QUERY_4_LEVEL_START_WITH_ENTITAT = "MATCH (eo:Entitat) WHERE $$FILTERS_WHERE_MATCH$$  " +
            "OPTIONAL MATCH (eo)-[ree:rel_entre_entitats]-(ed:Entitat) $$FILTERS_WHERE_FIRST_OPTIONAL$$ " +
            "OPTIONAL MATCH (ed)-[rop:rel_entre_entitats]-(eop:Entitat) $$FILTERS_WHERE_SEC_OPTIONAL$$ " +
            "RETURN eo.codiEntitat, eo.entitat, eo.clauEntitat, ed.codiEntitat, ed.entitat, ed.clauEntitat, eop.codiEntitat, eop.entitat, eop.clauEntitat";

    /**
     * The field name comes from the caller and is inserted into the query text rather than passed
     * as a parameter, so it is wrapped by quoteIdentifier. The document set goes in as
     * $paramFilter.
     */
    public static JSONObject generateQueryDetectAlias(Set<String> documents, String fieldToFilter) {
        LOGGER.log(Level.WARNING, String.format("USO info -- INIT generateQueryDetectAlias requestObj: %s", documents));

        Map<String, Object> filterParams = new HashMap<>();

        filterParams.put("paramFilter", documents);

        String queryDetectAlias = QUERY_DETECT_ALIAS.replace("$$field_to_filter$$", quoteIdentifier(fieldToFilter));

        return GraphGenerateQueryUtils.generateQueryJson(queryDetectAlias, filterParams);
    }

    /**
     * Sends the list as $documents into the fixed golden-record template; no text substitution is
     * needed.
     */
    public static JSONObject generateQueryDetectGoldenRecord(List<String> documents) {
        LOGGER.log(Level.WARNING, String.format("USO info -- INIT generateQueryDetectAlias requestObj: %s", documents));

        Map<String, Object> filterParams = new HashMap<>();

        filterParams.put("documents", documents);

        return GraphGenerateQueryUtils.generateQueryJson(QUERY_DETECT_GOLDEN_RECORD, filterParams);
    }

    /**
     * The base condition limits the first MATCH to the given documents, and treatGeneralBlock may
     * append exercici and codiTipusPadro conditions on eo. The remaining placeholders are filled
     * by completedFiltresFromPersona, which writes into the same filterParams map.
     */
    public static JSONObject generateQueryRelationsStartWithPersona(JSONObject jsonDocReq, Set<String> documents) throws GraphAtcException {

        LOGGER.log(Level.WARNING, String.format("USO info -- INIT generateQueryRelationsStartWithGoldenRecord requestObj: %s, documents: %s", jsonDocReq, documents));

        Map<String, Object> filterParams = new HashMap<>();

        filterParams.put("documents", documents);

        String whereClause = "p.document IN $documents";

        whereClause = treatGeneralBlock(jsonDocReq, whereClause, filterParams);

        JSONArray generalJsonArray = jsonDocReq.getJSONArray("general");
        String nivellParam = getValuesFilterByKey(generalJsonArray, "nivell");

        // totes les propietats a retornar
        String queryToUse = QUERY_4_LEVEL_START_WITH_PERSONA;

        // Only the exact string "3" selects the 3-level template; a missing nivell (null) or any
        // other value gives 4 levels.
        if ("3".equals(nivellParam)) {
            queryToUse = QUERY_3_LEVEL_START_WITH_PERSONA;
        }

        return completedFiltresFromPersona(jsonDocReq, queryToUse, whereClause, filterParams);
    }

    public static JSONObject generateQueryRelationsStartEntitat(JSONObject jsonDocReq, Set<String> listClauEntitats) throws GraphAtcException {
        LOGGER.log(Level.WARNING, String.format("USO info -- INIT generateQueryRelationsStartWithGoldenRecord requestObj: %s", jsonDocReq));

        Map<String, Object> filterParams = new HashMap<>();

        JSONArray generalJsonArray = jsonDocReq.getJSONArray("general");

        // add clauEntitat
        filterParams.put("clauEntitat", listClauEntitats);
        // The clauEntitat set from the caller is always a condition here, even when empty, unlike
        // the persona path, which skips an empty set.
        String whereClause = "eo.consolidat = 'true' AND eo.clauEntitat IN $clauEntitat";

        whereClause = treatGeneralBlock(jsonDocReq, whereClause, filterParams);

        String nivellParam = getValuesFilterByKey(generalJsonArray, "nivell");

        // totes les propietats a retornar
        String queryToUse = QUERY_4_LEVEL_START_WITH_ENTITAT;

        if ("3".equals(nivellParam)) {
            queryToUse = QUERY_3_LEVEL_START_WITH_ENTITAT;
        }

        // add filtres de origen
        if (jsonDocReq.has("origen")) {
            // The origin filters are appended after the general-block conditions. This must happen
            // before the replace below, because once $$FILTERS_WHERE_MATCH$$ is replaced, later
            // changes to whereClause no longer reach the query.
            String tmpFilters = getFiltersByElement(jsonDocReq.getJSONObject("origen"), "eo.", filterParams);
            if (tmpFilters != null && !tmpFilters.equals("")) whereClause = whereClause + " AND " + tmpFilters;
        }

        queryToUse = queryToUse.replace("$$FILTERS_WHERE_MATCH$$", whereClause);

        // filtros opcionales y filtros consolidat de destí /entitat
        String whereOptional = null;
        // The ree. prefix gives parameters names like ree_x, which keeps them apart from the rop_
        // names built later from the same block.
        if (jsonDocReq.has("relacion_entre_entitats")) {
            whereOptional = getFiltersByElement(jsonDocReq.getJSONObject("relacion_entre_entitats"), "ree.", filterParams);
        }
        // Once a "desti" block is present, ed.consolidat = 'true' is always added, even with no
        // filters in it. For example, desti {} with no relation block gives "WHERE ed.consolidat =
        // 'true' ".
        if (jsonDocReq.has("desti")) {
            String tmpFilters = getFiltersByElement(jsonDocReq.getJSONObject("desti"), "ed.", filterParams);
            if (tmpFilters != null && !tmpFilters.equals(""))
                tmpFilters = "ed.consolidat = 'true' AND " + tmpFilters;
            else tmpFilters = "ed.consolidat = 'true' ";
            if (whereOptional != null && !whereOptional.equals("")) whereOptional = whereOptional + " AND " + tmpFilters;
            else whereOptional = tmpFilters;
        }

        if (whereOptional != null && !"".equals(whereOptional)) {
            // With no relation or destination filter, the placeholder becomes empty and the
            // OPTIONAL MATCH has no WHERE.
            queryToUse = queryToUse.replace("$$FILTERS_WHERE_FIRST_OPTIONAL$$", " WHERE " + whereOptional);
        } else queryToUse = queryToUse.replace("$$FILTERS_WHERE_FIRST_OPTIONAL$$", "");

        // filtros a partir del tercer match
        if (!"3".equals(nivellParam)) {
            // Runs whenever the 4-level template is used, that is for any nivell but "3". eop gets
            // the same consolidat rule as ed.
            String filtersOptionalTwoMatch = "";
            if (jsonDocReq.has("relacion_entre_entitats")) {
                // The same relacion_entre_entitats filters apply again to the second hop under the
                // rop. alias, with their own rop_-named parameters.
                filtersOptionalTwoMatch = getFiltersByElement(jsonDocReq.getJSONObject("relacion_entre_entitats"), "rop.", filterParams);
            }
            if (jsonDocReq.has("opcional")) {
                String tmpFilters = getFiltersByElement(jsonDocReq.getJSONObject("opcional"), "eop.", filterParams);
                if (tmpFilters != null && !tmpFilters.equals(""))
                    tmpFilters = "eop.consolidat = 'true' AND " + tmpFilters;
                else tmpFilters = "eop.consolidat = 'true' ";
                if (filtersOptionalTwoMatch != null && !filtersOptionalTwoMatch.isEmpty())
                    filtersOptionalTwoMatch = filtersOptionalTwoMatch + " AND " + tmpFilters;
                else filtersOptionalTwoMatch = tmpFilters;
            }
            // An empty result leaves a single space in place of the placeholder, so the OPTIONAL
            // MATCH keeps no WHERE.
            if (!"".equals(filtersOptionalTwoMatch)) {
                queryToUse = queryToUse.replace("$$FILTERS_WHERE_SEC_OPTIONAL$$", " WHERE " + filtersOptionalTwoMatch);
            } else queryToUse = queryToUse.replace("$$FILTERS_WHERE_SEC_OPTIONAL$$", " ");
        }

        return GraphGenerateQueryUtils.generateQueryJson(queryToUse, filterParams);

    }

    /**
     * Fills all placeholders of a persona-first template in the order match, first optional,
     * second optional. It adds parameters to the caller's map, and whereClause arrives already
     * holding the document and general-block conditions.
     */
    private static JSONObject completedFiltresFromPersona(JSONObject jsonDocReq, String query, String whereClause, Map<String, Object> filterParams) throws GraphAtcException {

        JSONArray generalJsonArray = jsonDocReq.getJSONArray("general");

        // add clauEntitat
        Set<String> listClauEntitats = getListValuesFilterByKey(generalJsonArray, "clauEntitat");

        // An empty clauEntitat set adds no condition at all, so consolidated entities are required
        // only when keys are given.
        if (!listClauEntitats.isEmpty()) {
            whereClause = whereClause + " AND eo.consolidat = 'true' AND eo.clauEntitat IN $eo_clauEntitat ";
            filterParams.put("eo_clauEntitat", listClauEntitats);
        }

        // filtros primer match
        String filtersWhereMatch = "";
        // Persona-to-entity relation filters use the rpe. alias and are joined before the origin
        // filters.
        if (jsonDocReq.has("relacio_persona_entitat")) {
            filtersWhereMatch = getFiltersByElement(jsonDocReq.getJSONObject("relacio_persona_entitat"), "rpe.", filterParams);
        }

        if (jsonDocReq.has("origen")) {
            String tmpFiltersWhereMatch = getFiltersByElement(jsonDocReq.getJSONObject("origen"), "eo.", filterParams);

            // The origin fragment is joined with AND only when both parts are non-empty, so no
            // dangling AND appears.
            if (tmpFiltersWhereMatch != null && !tmpFiltersWhereMatch.equals("")) {
                if (filtersWhereMatch != null && !filtersWhereMatch.equals(""))
                    filtersWhereMatch = filtersWhereMatch + " AND " + tmpFiltersWhereMatch;
                else filtersWhereMatch = tmpFiltersWhereMatch;
            }
        }
        if (filtersWhereMatch != null && !filtersWhereMatch.equals("")) {
            whereClause = whereClause + " AND " + filtersWhereMatch;
        }
        // Replaced only after every first-match condition has been appended.
        query = query.replace("$$FILTERS_WHERE_MATCH$$", whereClause);

        // filtros opcionales y consolidat de destí /entitat
        String filtersOptionalMatch = "";
        if (jsonDocReq.has("relacion_entre_entitats")) {
            filtersOptionalMatch = getFiltersByElement(jsonDocReq.getJSONObject("relacion_entre_entitats"), "ree.", filterParams);
        }
        if (jsonDocReq.has("desti")) {
            String tmpFilters = getFiltersByElement(jsonDocReq.getJSONObject("desti"), "ed.", filterParams);
            if (tmpFilters != null && !tmpFilters.equals(""))
                tmpFilters = "ed.consolidat = 'true' AND " + tmpFilters;
            else tmpFilters = "ed.consolidat = 'true' ";
            if (tmpFilters != null && !tmpFilters.equals("")) {
                if (filtersOptionalMatch != null && !filtersOptionalMatch.isEmpty())
                    filtersOptionalMatch = filtersOptionalMatch + " AND " + tmpFilters;
                else filtersOptionalMatch = tmpFilters;
            }
        }
        // The empty case puts a space rather than nothing; either way the OPTIONAL MATCH ends
        // without a WHERE.
        if (!"".equals(filtersOptionalMatch)) {
            query = query.replace("$$FILTERS_WHERE_FIRST_OPTIONAL$$", " WHERE " + filtersOptionalMatch);
        } else query = query.replace("$$FILTERS_WHERE_FIRST_OPTIONAL$$", " ");
        // filtros a partir del tercer match
        String nivellParam = getValuesFilterByKey(generalJsonArray, "nivell");
        // Skipped for nivell "3" because the 3-level template has no second-optional placeholder
        // to fill.
        if (!"3".equals(nivellParam)) {
            String filtersOptionalTwoMatch = "";
            if (jsonDocReq.has("relacion_entre_entitats")) {
                filtersOptionalTwoMatch = getFiltersByElement(jsonDocReq.getJSONObject("relacion_entre_entitats"), "rop.", filterParams);
            }
            if (jsonDocReq.has("opcional")) {
                String tmpFilters = getFiltersByElement(jsonDocReq.getJSONObject("opcional"), "eop.", filterParams);
                if (tmpFilters != null && !tmpFilters.equals(""))
                    tmpFilters = "eop.consolidat = 'true' AND " + tmpFilters;
                else tmpFilters = "eop.consolidat = 'true' ";
                if (filtersOptionalTwoMatch != null && !filtersOptionalTwoMatch.isEmpty())
                    filtersOptionalTwoMatch = filtersOptionalTwoMatch + " AND " + tmpFilters;
                else filtersOptionalTwoMatch = tmpFilters;
            }
            if (!"".equals(filtersOptionalTwoMatch)) {
                query = query.replace("$$FILTERS_WHERE_SEC_OPTIONAL$$", " WHERE " + filtersOptionalTwoMatch);
            } else query = query.replace("$$FILTERS_WHERE_SEC_OPTIONAL$$", " ");
        }
        return GraphGenerateQueryUtils.generateQueryJson(query, filterParams);
    }

    /**
     * Turns the "filtres" array of one request block into AND-joined conditions on nodeName,
     * adding one parameter per condition to filterParams. Parameter names are the alias before the
     * dot, an underscore and the key. For example, with nodeName "ed." and filter {"tipus":"A, B"}
     * the result is ed.`tipus` IN $`ed_tipus`, with ed_tipus = {"A","B"}. A block with no
     * "filtres" gives "".
     */
    static String getFiltersByElement(JSONObject elementObj, String nodeName, Map<String, Object> filterParams) throws GraphAtcException {
        LOGGER.log(Level.WARNING, String.format("USO info -- INIT listDynamicFields requestObj: %s", elementObj));
        String fieldsStr = "";
        String joinChar = "";
        // Removes the trailing dot, so "eo." becomes "eo". nodeName must contain a dot; this runs
        // outside the try, so a failure here is not wrapped.
        String nodeNameAlias = nodeName.substring(0, nodeName.lastIndexOf("."));
        try {
            if (elementObj.has("filtres")) {
                List<String> fieldsList = new ArrayList<>();
                JSONArray fields = elementObj.getJSONArray("filtres");
                for (int i = 0; i < fields.length(); i++) {
                    JSONObject filter = fields.getJSONObject(i);
                    // Each filter object may hold several keys, and each key becomes its own
                    // condition. Separate objects and separate keys are all joined the same way.
                    Iterator<String> iterFilterKey = filter.keys();
                    while (iterFilterKey.hasNext()) {
                        String tmpFilterKey = iterFilterKey.next();
                        // The key comes from the request, so it is quoted as an identifier before
                        // it is joined to the alias.
                        String compoundFilterKey = nodeName + quoteIdentifier(tmpFilterKey);

                        Object filterValue = filter.get(tmpFilterKey);
                        String filterStr;
                        // A JSON array value becomes an IN list, and its elements keep their JSON
                        // types through toList.
                        if (filterValue instanceof JSONArray) {
                            filterStr = compoundFilterKey + " IN $" + quoteIdentifier(nodeNameAlias + "_" + tmpFilterKey);
                            filterParams.put(nodeNameAlias + "_" + tmpFilterKey, ((JSONArray) filterValue).toList());
                        } else {
                            String strFilterValue = filterValue.toString().trim();
                            // A value written in brackets is a half-open range. The character at
                            // the index that rangeSeparator returns is dropped, the text before it
                            // becomes the >= bound and the text after it becomes the < bound, and
                            // an empty side leaves that end open. Both bounds are passed as
                            // strings.
                            if (strFilterValue.startsWith("[")) {
                                strFilterValue = strFilterValue.substring(strFilterValue.indexOf("[") + 1, strFilterValue.lastIndexOf("]")).trim();
                                int separator = GraphGenerateQueryUtils.rangeSeparator(strFilterValue);
                                String lowerLimit = strFilterValue.substring(0, separator).trim();
                                String upperLimit = strFilterValue.substring(separator + 1).trim();
                                filterStr = "";
                                if (!lowerLimit.equals("")) {
                                    filterStr = compoundFilterKey + " >= $" + quoteIdentifier(nodeNameAlias + "_lower_" + tmpFilterKey);
                                    // The AND is written only when an upper bound will follow.
                                    if (!upperLimit.equals("")){
                                        filterStr = filterStr + " AND ";
                                    }
                                    filterParams.put(nodeNameAlias + "_lower_" + tmpFilterKey, lowerLimit.trim());
                                }
                                if (!upperLimit.equals("")){
                                    filterStr = filterStr + compoundFilterKey + " < $" + quoteIdentifier(nodeNameAlias + "_upper_" + tmpFilterKey);
                                    filterParams.put(nodeNameAlias + "_upper_" + tmpFilterKey, upperLimit.trim());
                                }
                            } else if (strFilterValue.contains(",")) {
                                // Comma-separated text becomes a trimmed set, so duplicates and
                                // order are lost. For example, "x, y,x" gives {"x","y"}.
                                String[] arrayValues = strFilterValue.split(",");
                                Set<String> setValues = new HashSet<>(Arrays.asList(arrayValues));
                                Set<String> listValues = setValues.stream().map(String::trim).collect(Collectors.toSet());
                                filterStr = compoundFilterKey + " IN $" + quoteIdentifier(nodeNameAlias + "_" + tmpFilterKey);
                                filterParams.put(nodeNameAlias + "_" + tmpFilterKey, listValues);
                            } else {
                                filterStr = compoundFilterKey + " = $" + quoteIdentifier(nodeNameAlias + "_" + tmpFilterKey);
                                // Plain values become string equality. The untrimmed toString is
                                // stored, so a number such as 5 is matched as "5".
                                filterParams.put(nodeNameAlias + "_" + tmpFilterKey, filterValue.toString());
                            }
                        }
                        fieldsList.add(filterStr);
                    }
                    // Set after the first filter object, so at join time the separator is " AND "
                    // whenever "filtres" had at least one entry.
                    joinChar = " AND ";
                }
                StringJoiner joiner = new StringJoiner(joinChar, "", "");
                fieldsList.forEach((l) -> {
                    joiner.add(l);
                });

                fieldsStr = fieldsStr + joiner.toString();
            }
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "Error en el metodo listDynamicFields", t);
            throw new GraphAtcException(GraphError.CODE_ERROR_SEARCH_ERROR_NEO4J_QUERY_EXECUTION,
                    GraphError.MSG_ERROR_SEARCH_ERROR_NEO4J_QUERY_EXECUTION, new Exception("Error en el metodo listDynamicFields", t));
        }
        return fieldsStr;
    }

    /**
     * Uses Cypher's identifier escaping: wraps the name in backticks and doubles any backtick
     * inside it, so "a`b" becomes "`a``b`".
     */
    static String quoteIdentifier(String name) {
        return "`" + name.replace("`", "``") + "`";
    }

    /**
     * Builds a RETURN clause from the "projeccio" arrays of the origen, relacio and desti blocks,
     * with eo., rpe. and ed. prefixes. It returns "" when none of them gives any field.
     */
    private static String getFullProyection(JSONObject jsonDocReq, String queryName) {
        String returnString = "";
        if (jsonDocReq.has("origen") && jsonDocReq.getJSONObject("origen").has("projeccio") &&
                jsonDocReq.getJSONObject("origen").getJSONArray("projeccio").length() > 0) {

            returnString = convertListFieldsToStringToReturn(jsonDocReq.getJSONObject("origen").getJSONArray("projeccio"), "eo.");
        }
        // The case-insensitive name QUERY_START_WITH_ENTITAT leaves out rpe fields, because the
        // entity-first templates have no persona relation.
        if (!"QUERY_START_WITH_ENTITAT".equalsIgnoreCase(queryName)) {
            if (jsonDocReq.has("relacio") && jsonDocReq.getJSONObject("relacio").has("projeccio") &&
                    jsonDocReq.getJSONObject("relacio").getJSONArray("projeccio").length() > 0) {

                String strRelProjections = convertListFieldsToStringToReturn(jsonDocReq.getJSONObject("relacio").getJSONArray("projeccio"), "rpe.");
                if (!"".equals(strRelProjections)) {
                    if (!"".equals(returnString)) returnString = returnString + ", " + strRelProjections;
                    else returnString = strRelProjections;
                }
            }
        }


        if (jsonDocReq.has("desti") && jsonDocReq.getJSONObject("desti").has("projeccio") &&
                jsonDocReq.getJSONObject("desti").getJSONArray("projeccio").length() > 0) {

            String strDestiProjections = convertListFieldsToStringToReturn(jsonDocReq.getJSONObject("desti").getJSONArray("projeccio"), "ed.");
            if (strDestiProjections != null && !"".equals(strDestiProjections)) {
                if (!"".equals(returnString)) returnString = returnString + ", " + strDestiProjections;
                else returnString = strDestiProjections;
            }
        }

        // The key columns are appended only when some projection exists. The contains checks are
        // plain substring tests, so a longer field that includes "ed.clauEntitat" also counts as
        // present.
        if (!"".equals(returnString)) {
            if (!"QUERY_START_WITH_ENTITAT".equalsIgnoreCase(queryName)) {
                if (!returnString.contains("p.document")) returnString = returnString + ", p.document";
                if (!returnString.contains("rpe.relacioEntitat")) returnString = returnString + ", rpe.relacioEntitat";
            }
            if (!returnString.contains("eo.clauEntitat")) returnString = returnString + ", eo.clauEntitat";
            if (!returnString.contains("ed.clauEntitat")) returnString = returnString + ", ed.clauEntitat";
            returnString = "RETURN " + returnString;
        }


        return returnString;
    }

    private static String convertListFieldsToStringToReturn(JSONArray arrayFields, String nodeName) {
        // The HashSet removes repeated fields, and the join order follows the set rather than the
        // array.
        Set<String> fieldsList = new HashSet<>();
        for (int i = 0; i < arrayFields.length(); i++) {
            fieldsList.add(nodeName + arrayFields.getString(i).trim());
        }
        return String.join(", ", fieldsList);
    }

    /**
     * Reads a comma-separated string for key from the "general" objects and returns its trimmed
     * distinct values. When several objects hold the key, the last one replaces the earlier ones
     * instead of merging with them. A missing key gives an empty set, and getString fails if the
     * value is not a string.
     */
    public static Set<String> getListValuesFilterByKey(JSONArray generalJsonArray, String key) {
        LOGGER.log(Level.WARNING, String.format("USO debug -- INIT getListValuesFromJsonArray generalJsonObj: %s, key: %s ", generalJsonArray, key));
        Set<String> setValues = new HashSet<>();
        for (int i = 0; i < generalJsonArray.length(); i++) {
            JSONObject tmpObj = generalJsonArray.getJSONObject(i);

            if (tmpObj.has(key)) {
                String strValues = tmpObj.getString(key);
                String[] arrayValues = strValues.split(",");
                setValues = new HashSet<>(Arrays.asList(arrayValues));
            }
        }
        Set<String> listValues = setValues.stream().map(String::trim).collect(Collectors.toSet());
        LOGGER.log(Level.WARNING, String.format("USO debug -- OUT getListValuesFromJsonArray generalJsonObj: %s, key: %s ", listValues, key));
        return listValues;
    }

    /**
     * Returns the string under key from the last "general" object that has it, or null when none
     * does; callers treat both null and "" as absent.
     */
    public static String getValuesFilterByKey(JSONArray generalJsonArray, String key) {
        LOGGER.log(Level.WARNING, String.format("USO debug -- INIT getValuesFilterByKey generalJsonObj: %s, key: %s ", generalJsonArray, key));
        String value = null;
        for (int i = 0; i < generalJsonArray.length(); i++) {
            JSONObject tmpObj = generalJsonArray.getJSONObject(i);

            if (tmpObj.has(key)) {
                value = tmpObj.getString(key);
            }
        }

        LOGGER.log(Level.WARNING, String.format("USO debug -- OUT getValuesFilterByKey value: %s ", value));
        return value;
    }

    /**
     * Appends eo.exercici and eo.codiTipusPadro equality conditions when those general values are
     * non-empty. It stores them under the fixed names exercici and codiTipusPadro, so it needs a
     * whereClause that already holds at least one condition for the leading AND to join onto.
     */
    private static String treatGeneralBlock(JSONObject jsonDocReq, String whereClause, Map<String, Object> filterParams) {
        JSONArray generalJsonArray = jsonDocReq.getJSONArray("general");

        String exerciciParam = getValuesFilterByKey(generalJsonArray, "exercici");
        String codiTipusPadroParam = getValuesFilterByKey(generalJsonArray, "codiTipusPadro");

        if (exerciciParam != null && !"".equals(exerciciParam)) {
            filterParams.put("exercici", exerciciParam);
            whereClause = whereClause + " AND eo.exercici = $exercici";
        }
        if (codiTipusPadroParam != null && !"".equals(codiTipusPadroParam)) {
            filterParams.put("codiTipusPadro", codiTipusPadroParam);
            whereClause = whereClause + " AND eo.codiTipusPadro = $codiTipusPadro";
        }
        return whereClause;
    }

}
