/*
 * Builds a parameterised Cypher query for a one-hop pattern between a source node n1, a relation
 * r1 and a target node n2. The JSON request's origen, relacio and desti objects give the labels
 * (nomEntitat) and optional filtres and projeccio lists. qryGroupedProceduresOfPerson is the entry
 * point: it writes MATCH and a WHERE on the selected documents, then appends filters from
 * generateDynamicClause. It then writes either a count RETURN or a WITH projection, an optional
 * group aggregation, a result map from generateDynamicReturn, ordering and pagination. Each helper
 * appends text naming $parameters and puts their values into one shared filterParams map, which
 * generateQueryJson wraps with the text as one statement.
 */
package cat.atc.graphs.api.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers and constants; the per-request parameter map is created in
 * qryGroupedProceduresOfPerson and passed down to every helper that writes a $name.
 */
public class GraphGenerateQueryUtils {

    private static final Logger LOGGER = Logger.getLogger(GraphGenerateQueryUtils.class.getName());
    /**
     * The three %s slots take the quoted source label, relation type and target label. The
     * variables n1, r1 and n2 bound here are the prefixes every helper writes into filters,
     * projections, groups and ordering.
     */
    private static final String GROUPED_PROCEDURES_OF_PERSON_SIMPLE = "MATCH (n1:%s)-[r1:%s]->(n2:%s) ";
    /**
     * The lookahead needs white space or the end of text after the dash but does not consume it.
     * In '2020-01-01 - 2021-01-01' only the dash at index 11 matches, so the dashes inside the
     * dates are kept.
     */
    private static final Pattern RANGE_SEPARATOR = Pattern.compile("-(?=\\s|$)");

    /**
     * Generate the query "knowledge graph conexions" to execute the consult to
     * the BBDU
     *
     * @param consultObj
     * @param documentsSelected
     * @param env
     * @return A org.json.JSONObject with propertie
     * "{"statements":[{"statement":"CYPHER_QUERY", "parameters":{.....}}]"
     */
    public static JSONObject qryGroupedProceduresOfPerson(JSONObject consultObj, Set<String> documentsSelected, String env) {
        LOGGER.log(Level.WARNING, String.format("USO info -- INIT qryGroupedProceduresOfPerson requestObj: %s", consultObj));
        // Shared parameter map: each helper that writes a $name into the query stores the value
        // here under the same name, and it becomes the statement's parameters.
        Map<String, Object> filterParams = new HashMap<>();
        JSONObject jsonObjQuery = null;
        try {
            // All three request objects must be present as JSON objects; a missing key or another
            // type throws here, and the request ends in the error JSON built by the catch below.
            JSONObject origenJsonObj = (JSONObject) consultObj.get("origen");
            JSONObject destiJsonObj = (JSONObject) consultObj.get("desti");
            JSONObject relacioJsonObj = (JSONObject) consultObj.get("relacio");
            String nameNodeSource = (String) origenJsonObj.get("nomEntitat");
            String nameNodeTarget = (String) destiJsonObj.get("nomEntitat");
            String nameNodeRelation = (String) relacioJsonObj.get("nomEntitat");
            String qryGroupedProceduresOfPerson = null;
            String initialWhere = "";
            // Labels come from each side's nomEntitat and pass through quoteIdentifier before
            // being formatted into the MATCH pattern.
            qryGroupedProceduresOfPerson = String.format(GROUPED_PROCEDURES_OF_PERSON_SIMPLE, GraphGenerateQueryUtils2.quoteIdentifier(nameNodeSource),
                    GraphGenerateQueryUtils2.quoteIdentifier(nameNodeRelation), GraphGenerateQueryUtils2.quoteIdentifier(nameNodeTarget));
            // The document restriction is always written first, so the consolidat check and the
            // dynamic filters can each start with AND. The documents go in as the n1_documents
            // parameter; listDynamicFields skips any document key in filtres.
            initialWhere = "WHERE n1.document IN $n1_documents ";
            filterParams.put("n1_documents", documentsSelected);
            // Only one side gets the consolidat check. If the source label is entitat (in any
            // case) n1 is checked; the target is checked only when the source is not entitat. The
            // property is compared with the string 'true', not a boolean.
            if (nameNodeSource.equalsIgnoreCase("entitat")) {
                initialWhere = initialWhere + "AND n1.consolidat = 'true' ";
            } else if (nameNodeTarget.equalsIgnoreCase("entitat")) {
                initialWhere = initialWhere + "AND n2.consolidat = 'true' ";
            }

//          Relacion persona a persona - Se añade sufijo a la clave de serializacion en el origen
            boolean rel_entre_personas = nameNodeSource.equalsIgnoreCase(nameNodeTarget);

            // generateDynamicClause gets an empty clause, so its text starts with a space. 'AND'
            // plus that text then reads, for example, 'AND n1.x = $o_x AND n2.y IN $d_y ' with the
            // names quoted.
            qryGroupedProceduresOfPerson = qryGroupedProceduresOfPerson + initialWhere;
            if (origenJsonObj.has("filtres") || destiJsonObj.has("filtres") || relacioJsonObj.has("filtres")) {
                String tmpQry = generateDynamicClause(consultObj, "", "filtres", filterParams, rel_entre_personas);
                // A filtres list holding only count, document or idPerssCens keys gives blank
                // text, and this check then keeps a lone AND out of the query.
                if (tmpQry != null && !tmpQry.trim().equals("")) {
                    qryGroupedProceduresOfPerson = qryGroupedProceduresOfPerson + "AND" + tmpQry + " ";
                }
            }
            // A count of 'true' in any filter object, or at the top level of the request, switches
            // to a single count of the matched r1 relations. Projection, grouping, ordering and
            // pagination are then not written.
            boolean hasCount = filtersHasCountTrue(origenJsonObj) || filtersHasCountTrue(destiJsonObj)
                    || filtersHasCountTrue(relacioJsonObj);
            if (hasCount || (consultObj.has("count") && "true".equalsIgnoreCase(consultObj.getString("count")))) {
                // Returns one row holding a list with one map, such as [{count: 42}], instead of
                // the collected result maps.
                qryGroupedProceduresOfPerson = qryGroupedProceduresOfPerson + "RETURN [{count: COUNT(r1)}]";
            } else {
                // Projection text is 'WITH ' followed by the aliased n1, r1 and n2 properties;
                // source aliases get the origen suffix when both labels match. It is trimmed so
                // the group or order extras below can follow with ', '.
                String tmpQry = generateDynamicClause(consultObj, "WITH", "projeccio", filterParams, rel_entre_personas);
                qryGroupedProceduresOfPerson = qryGroupedProceduresOfPerson + tmpQry.trim();
                if (consultObj.has("group")) {
                    // The group aggregates join the same WITH, so the plain projections act as
                    // grouping keys for them. generateDynamicReturn then copies each aggregate
                    // alias into the result map.
                    String fieldsWithGroup = generateGroupClause(consultObj, "group");
                    qryGroupedProceduresOfPerson = qryGroupedProceduresOfPerson + ", " + fieldsWithGroup + "";

//          Relacion persona a persona - La serializacion del origen cambia en caso de ser relacion persona a persona, se comprueba si el origen y el destino son el mismo
                    qryGroupedProceduresOfPerson = qryGroupedProceduresOfPerson + generateDynamicReturn(consultObj, " WITH { ", "projeccio", rel_entre_personas);
                } else {
                    // Order attributes that the projection lacks are added to this WITH as n2
                    // properties before the result map is built. The query written so far is
                    // passed in so the helper can test whether each attribute is already there.
                    qryGroupedProceduresOfPerson = qryGroupedProceduresOfPerson + generateOrderWithClause(consultObj, qryGroupedProceduresOfPerson);

//          Relacion persona a persona - La serializacion del origen cambia en caso de ser relacion persona a persona, se comprueba si el origen y el destino son el mismo
                    qryGroupedProceduresOfPerson = qryGroupedProceduresOfPerson + generateDynamicReturn(consultObj, " WITH { ", "projeccio", rel_entre_personas);

                    // Ordering uses the projection aliases: atributOrdenacio 'data:desc,nom' gives
                    // ' ORDER BY data DESC, nom ASC' with the names quoted. An empty result writes
                    // no ORDER BY.
                    String orderStr = generateOrderClause(consultObj);
                    if (!orderStr.equals("")) {
                        orderStr = " ORDER BY " + orderStr;
                        qryGroupedProceduresOfPerson = qryGroupedProceduresOfPerson + orderStr;
                    }
                }
                // Pagination comes after ORDER BY, so SKIP and LIMIT act on the sorted rows. The
                // group branch is paged as well but gets no ORDER BY.
                String paginationString = generatePaginationClause(consultObj, filterParams);
                qryGroupedProceduresOfPerson = qryGroupedProceduresOfPerson + paginationString;
                // collect gathers every result map into one list, so the query returns a single
                // row.
                qryGroupedProceduresOfPerson = qryGroupedProceduresOfPerson + " RETURN collect(result)";
            }
            // The finished text and the shared parameter map go out together as one statement.
            jsonObjQuery = generateQueryJson(qryGroupedProceduresOfPerson, filterParams);
        } catch (Throwable t) {
            // Failures in the helpers, which rethrow as RuntimeException, end here. The caller
            // then gets a JSON object with only an error key instead of statements.
            LOGGER.log(Level.SEVERE, "Error en el metodo qryGroupedProceduresOfPerson", t);
            jsonObjQuery = new JSONObject();
            jsonObjQuery.put("error", "Error en el metodo qryGroupedProceduresOfPerson");
        }
        return jsonObjQuery;
    }

    /**
     * Verifies if any of the filters contains the phase "count": "true"
     *
     * @param document
     * @return
     */
    private static boolean filtersHasCountTrue(JSONObject document) {
        // Scans every object in the side's filtres array. A count value of 'true' in any case sets
        // the flag, and the loop runs to the end without breaking. A side with no filtres key
        // gives false.
        boolean hasFilters = false;
        if (document.has("filtres")) {
            JSONArray destiDocFilters = document.getJSONArray("filtres");
            for (int i = 0; i < destiDocFilters.length(); i++) {
                JSONObject tmpFilter = destiDocFilters.getJSONObject(i);
                if (tmpFilter.has("count") && "true".equalsIgnoreCase(tmpFilter.getString("count"))) {
                    hasFilters = true;
                }
            }
        }
        return hasFilters;
    }

    /**
     * Método de apoyo para generar filtros dinamicos de nodo origen, destino y
     * relación
     *
     * @param requestObj
     * @param key
     * @return
     */
    private static String generateDynamicClause(JSONObject requestObj, String clause, String key, Map<String, Object> filterParams, boolean rel_entre_personas) {
        LOGGER.log(Level.WARNING, String.format("USO info -- INIT generateDynamicClause requestObj %s", requestObj));

        try {
            // Parts are written in origen, relacio, desti order. A separator is added only when
            // the new part and something before it are both non-empty, so empty sides leave no
            // doubled separator. Filters join with ' AND ' and projections with ', '. Example:
            // with only a target filter the result is ' n2.x = $d_x'.
            clause = clause + " ";
            String sourceStr = GraphGenerateQueryUtils.listDynamicFields(requestObj, "origen", key, filterParams, rel_entre_personas);
            clause = clause + sourceStr;
            String relStr = GraphGenerateQueryUtils.listDynamicFields(requestObj, "relacio", key, filterParams, rel_entre_personas);
            if (!relStr.equals("") && !sourceStr.equals("")) {
                if (key.equals("filtres")) {
                    clause = clause + " AND ";
                } else {
                    clause = clause + ", ";
                }
            }
            clause = clause + relStr;
            String targetStr = GraphGenerateQueryUtils.listDynamicFields(requestObj, "desti", key, filterParams, rel_entre_personas);
            if (!targetStr.equals("") && (!sourceStr.equals("") || !relStr.equals(""))) {
                if (key.equals("filtres")) {
                    clause = clause + " AND ";
                } else {
                    clause = clause + ", ";
                }
            }
            clause = clause + targetStr;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "Error en el metodo generateDynamicClause", t);
            // Rethrown so that qryGroupedProceduresOfPerson turns the failure into its error
            // result.
            throw new RuntimeException("Error en el metodo generateDynamicClause", t);
        }
        return clause;
    }

    /**
     * Primer método de apoyo para generar filtros dinámicos. Obtiene la lista
     * de filtros dinámicos dependiendo del tipo de nodo y del tipo (filtros o
     * proyección).
     *
     * @param requestObj
     * @param entity
     * @param key
     * @param filterParams
     * @return
     */
    private static String listDynamicFields(JSONObject requestObj, String entity, String key, Map<String, Object> filterParams, boolean rel_entre_personas) {
        LOGGER.log(Level.WARNING, String.format("USO info -- INIT listDynamicFields requestObj: %s", requestObj));
        String fieldsStr = "";
        String joinChar = "";
        try {
            JSONObject reqObj = (JSONObject) requestObj.get(entity);
            if (reqObj.has(key)) {
                List<String> fieldsList = new ArrayList<>();

                // The side's list must be a JSONArray. For projeccio each element is a field name
                // string, for filtres a JSON object, and for any other key a one-entry object.
                JSONArray fields = (JSONArray) reqObj.get(key);
                String nodeChar;
//                Depending of the type of node, we will asign the correspondence a node or relation object.
                if (entity.equals("origen")) {
                    nodeChar = "n1.";
                } else if (entity.equals("desti")) {
                    nodeChar = "n2.";
                } else {//Ambito "relacio"
                    nodeChar = "r1.";
                }
//                Construction of string coordinating the filter arrays.
                for (int i = 0; i < fields.length(); i++) {
                    if (key.equals("projeccio")) {
                        String field = (String) fields.get(i);
//                        Relacion persona a persona: Se distinguen en caso de persona a persona para serialización
                        String alias = field;
                        // When both labels are equal, source and target share property names, so
                        // the source alias gets the origen suffix. projeccio ['nom'] on both sides
                        // gives n1.nom AS nomorigen and n2.nom AS nom, and listDynamicReturn maps
                        // them back.
                        if (rel_entre_personas && entity.equalsIgnoreCase("origen")) {
                            alias = alias + "origen";
                        }
                        String projectionStrInd = nodeChar + GraphGenerateQueryUtils2.quoteIdentifier(field) + " AS " + GraphGenerateQueryUtils2.quoteIdentifier(alias);
                        fieldsList.add(projectionStrInd);
                        joinChar = ", ";
                    } else if (key.equals("filtres")) {
                        JSONObject filter = (JSONObject) fields.get(i);
                        String filterStr = null;
//                        Iteration of filter properties.
                        Iterator<String> iterFilterKey = filter.keys();
                        // Each key of a filter object becomes its own condition, and all
                        // conditions of the side are joined with AND, so one filter object can
                        // hold several conditions.
                        while (iterFilterKey.hasNext()) {
                            String filterKey = iterFilterKey.next();
                            String filterKey2 = nodeChar + GraphGenerateQueryUtils2.quoteIdentifier(filterKey);
                            Object filterValue = filter.get(filterKey);

                            // count only switches the entry point to the count query through
                            // filtersHasCountTrue; it never becomes a condition.
                            if (filterKey.equalsIgnoreCase("count")) {
                                continue;
                            }

//                            El filtro por document se añade al inicio de la consulta
                            if (filterKey.equals("document") || filterKey.equals("idPerssCens")) {
                                LOGGER.log(Level.WARNING, String.format("En este bloque no tenemos en cuenta el filtro por document, se añade al inicio: document: %s", filterValue));
                                continue;
                            }
//                            If the order is type array make this operation
                            if (filterValue instanceof JSONArray) {
                                // Array values become IN tests. The parameter name is the side's
                                // first letter (o, r or d), an underscore and the key: desti estat
                                // ['A','B'] gives n2.estat IN $d_estat with d_estat = [A, B]. A
                                // key repeated on the same side reuses the name, and the later
                                // value replaces the earlier one in filterParams.
                                filterStr = filterKey2 + " IN $" + GraphGenerateQueryUtils2.quoteIdentifier(entity.charAt(0) + "_" + filterKey);
                                filterParams.put(entity.charAt(0) + "_" + filterKey, ((JSONArray) filterValue).toList());
                            } else {
                                String filterValueStr = filterValue.toString().trim();
                                // A scalar whose text starts with [ is read as a half-open range
                                // [low - high]. The text inside the outer brackets is split at
                                // rangeSeparator, and each non-empty bound adds >= low or < high.
                                // '[2020-01-01 - 2021-01-01]' on origen data gives n1.data >=
                                // $o_lower_data AND n1.data < $o_upper_data, with both bounds
                                // passed as strings.
                                if (filterValueStr.startsWith("[")) {
                                    filterValueStr = filterValueStr.substring(filterValueStr.indexOf("[") + 1, filterValueStr.lastIndexOf("]")).trim();
                                    // '[5 -]' yields only >= 5, and '[- 10]' yields only < 10.
                                    // With no dash at all the separator is -1, substring throws,
                                    // and the request ends in the error result.
                                    int separator = rangeSeparator(filterValueStr);
                                    String litteral_one = filterValueStr.substring(0, separator).trim();
                                    String litteral_two = filterValueStr.substring(separator + 1).trim();
                                    filterStr = "";
                                    if (!litteral_one.equals("")) {
                                        filterStr = filterKey2 + " >= $" + GraphGenerateQueryUtils2.quoteIdentifier(entity.charAt(0) + "_lower_" + filterKey);
                                        if (!litteral_two.equals("")) {
                                            filterStr = filterStr + " AND ";
                                        }
                                        filterParams.put(entity.charAt(0) + "_lower_" + filterKey, litteral_one.trim());
                                    }
                                    if (!litteral_two.equals("")) {
                                        filterStr = filterStr + filterKey2 + " < $" + GraphGenerateQueryUtils2.quoteIdentifier(entity.charAt(0) + "_upper_" + filterKey);
                                        filterParams.put(entity.charAt(0) + "_upper_" + filterKey, litteral_two.trim());
                                    }
                                } else {
                                    // Any other scalar becomes an equality on its toString text.
                                    // numero 7 on relacio gives r1.numero = $r_numero, with the
                                    // parameter set to the string '7'.
                                    filterStr = filterKey2 + " = $" + GraphGenerateQueryUtils2.quoteIdentifier(entity.charAt(0) + "_" + filterKey);
                                    filterParams.put(entity.charAt(0) + "_" + filterKey, filterValue.toString());
                                }
                            }
                            // Conditions on the source nif are moved to the front of the list. The
                            // test matches only when quoteIdentifier renders nif in the backtick
                            // form n1.`nif`.
                            if (filterStr.contains("n1.`nif`")) {
                                fieldsList.add(0, filterStr);
                            } else {
                                fieldsList.add(filterStr);
                            }
                        }
                        joinChar = " AND ";
                    } else {//Funciones de agregacion: funcion(nodo.campo)
                        // Each element is a one-entry object whose key is written as a function
                        // around the side's property: {'max':'data'} on desti gives max(n2.data).
                        // Here neither name passes through quoteIdentifier.
                        JSONObject filter = (JSONObject) fields.get(i);
                        String filterKey = filter.keys().next();
                        String filterValue = filter.getString(filterKey);
                        String filterStr = filterKey + "(" + nodeChar + filterValue + ")";
                        fieldsList.add(filterStr);
                        joinChar = ", ";
                    }
                }

                // joinChar holds the separator set by the last element's branch; an empty list
                // gives empty text whatever its value.
                StringJoiner joiner = new StringJoiner(joinChar, "", "");
                fieldsList.forEach(joiner::add);
                fieldsStr = fieldsStr + joiner.toString();
            }
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "Error en el metodo listDynamicFields", t);
            throw new RuntimeException("Error en el metodo listDynamicFields", t);
        }
        return fieldsStr;
    }

    /**
     * Método de apoyo para generar el final de la consulta
     *
     * @param requestObj
     * @param key
     * @return
     */
    private static String generateDynamicReturn(JSONObject requestObj, String clause, String key, boolean rel_entre_personas) {
        LOGGER.log(Level.WARNING, String.format("USO info -- INIT generateDynamicReturn requestObj %s", requestObj));
        try {

//          Relacion persona a persona - La serializacion difiere en caso de ser relacion persona a persona
            String tmpStr = GraphGenerateQueryUtils.listDynamicReturn(requestObj, "origen", key, rel_entre_personas);
            clause = clause + tmpStr;

            // For equal labels the source fields stay at the top level, and the relation and
            // target fields go inside a nested rel_personas map that is closed by the extra brace
            // below. tmpStr is reset so the first nested entry gets no leading comma.
            if (rel_entre_personas) {
                clause = clause + (tmpStr.equals("") ? "" : ", ") + "rel_personas: {";
                tmpStr = "";
            }

            // Only the parts that are not empty are joined, as in generateDynamicClause
            String joinChar = tmpStr.equals("") ? "" : ", ";
            for (String entity : new String[]{"relacio", "desti"}) {
                tmpStr = GraphGenerateQueryUtils.listDynamicReturn(requestObj, entity, key, rel_entre_personas);
                if (!tmpStr.equals("")) {
                    clause = clause + joinChar + tmpStr;
                    joinChar = ", ";
                }
            }

            // Group aliases built by generateGroupClause as function_field are copied under the
            // same name: {'count':'document'} adds count_document : count_document.
            if (requestObj.has("group") && requestObj.get("group") instanceof JSONArray) {
                JSONArray arrField = (JSONArray) requestObj.get("group");
                String tmpStr2 = "";
                for (int i = 0; i < arrField.length(); i++) {
                    JSONObject tmpJSONObj = arrField.getJSONObject(i);
                    String filterKey = tmpJSONObj.keys().next();
                    String filterValue = tmpJSONObj.getString(filterKey);
                    String filterStr = GraphGenerateQueryUtils2.quoteIdentifier(filterKey + "_" + filterValue);
                    tmpStr2 = tmpStr2 + joinChar + filterStr + ": " + filterStr;
                    joinChar = ", ";
                }
                clause = clause + tmpStr2;
            }

//          Relacion persona a persona - Se cierra una llave extra en caso de ser relacion persona a persona
            if (rel_entre_personas) {
                clause = clause + " } } as result ";
            } else {
                clause = clause + " } as result ";
            }
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "Error en el metodo generateDynamicReturn", t);
            clause = "Error en el metodo generateDynamicReturn";
        }
        return clause;
    }

    /**
     * Método de apoyo para generar el final de la consulta
     *
     * @param requestObj
     * @param entity
     * @param key
     * @return
     */
    private static String listDynamicReturn(JSONObject requestObj, String entity, String key, boolean rel_entre_personas) {
        LOGGER.log(Level.WARNING, String.format("USO info -- INIT listDynamicReturn requestObj: %s", requestObj));
        String fieldsStr = "";
        String joinChar = "";
        try {
            JSONObject reqObj = (JSONObject) requestObj.get(entity);
            if (reqObj.has(key)) {
                List<String> fieldsList = new ArrayList<>();

                JSONArray fields = (JSONArray) reqObj.get(key);

                // For projeccio each entry maps the field name to its alias. The two are normally
                // the same; for the source of an equal-label relation the alias carries the origen
                // suffix written by listDynamicFields.
                for (int i = 0; i < fields.length(); i++) {
                    if (key.equals("projeccio")) {
                        String field = (String) fields.get(i);
//                        Relacion persona a persona - Distinta serialización del resultado para persona a persona en origen
                        if (rel_entre_personas && entity.equalsIgnoreCase("origen")) {
                            String projectionStrPersona = GraphGenerateQueryUtils2.quoteIdentifier(field) + " : " + GraphGenerateQueryUtils2.quoteIdentifier(field + "origen");
                            fieldsList.add(projectionStrPersona);
                        } else {
                            String projectionStrInd = GraphGenerateQueryUtils2.quoteIdentifier(field) + " : " + GraphGenerateQueryUtils2.quoteIdentifier(field);
                            fieldsList.add(projectionStrInd);
                        }
                        joinChar = ", ";
                    } else {
                        // Only projeccio lists are handled. Any other key logs an error for each
                        // element and adds no entry, which leaves the text empty.
                        LOGGER.log(Level.SEVERE, "Error en el metodo listDynamicFields, la key no es projeccio");
                    }
                }
                StringJoiner joiner = new StringJoiner(joinChar, "", "");
                fieldsList.forEach(joiner::add);
                fieldsStr = fieldsStr + joiner.toString();
            }
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "Error en el metodo listDynamicFields", t);
            fieldsStr = "Error en el metodo listDynamicFields";
        }
        return fieldsStr;
    }

    /**
     * Generate the general grouped query for graph conexions.
     *
     * @param requestObj request with the group definition
     * @param key like group
     * @return
     */
    private static String generateGroupClause(JSONObject requestObj, String key) {
        LOGGER.log(Level.WARNING, String.format("USO debug -- INIT checkNonEmptyFields: %s", requestObj));
        String fieldsStr = "";
        if (requestObj.has(key)) {
            if (requestObj.get(key) instanceof JSONArray) {
                JSONArray arrField = (JSONArray) requestObj.get(key);
                List<String> fieldsList = new ArrayList<>();
                // Each group element is a one-entry object mapping function to field. nif and
                // document are read from n1 and every other field from n2, so {'count':'document'}
                // gives count(n1.document) AS count_document with the names quoted. A group value
                // that is not an array only logs a warning and yields empty text.
                for (int i = 0; i < arrField.length(); i++) {
                    JSONObject tmpJSONObj = arrField.getJSONObject(i);
                    String filterKey = tmpJSONObj.keys().next();
                    String filterValue = tmpJSONObj.getString(filterKey);
                    String nodeChar;
                    if (filterValue.equalsIgnoreCase("nif") || filterValue.equalsIgnoreCase("document")) {
                        nodeChar = "n1.";
                    } else {
                        nodeChar = "n2.";
                    }
                    String filterStr = GraphGenerateQueryUtils2.quoteIdentifier(filterKey) + "(" + nodeChar + GraphGenerateQueryUtils2.quoteIdentifier(filterValue) + ")";
                    String jsonFilterStr = filterStr + " AS " + GraphGenerateQueryUtils2.quoteIdentifier(filterKey + "_" + filterValue);
                    fieldsList.add(jsonFilterStr);
                }
                StringJoiner joiner = new StringJoiner(", ", "", "");
                fieldsList.forEach(joiner::add);
                fieldsStr = fieldsStr + joiner.toString();
            } else {
                LOGGER.log(Level.WARNING, String.format("USO warn -- generateGroupClause: %s is not array", key));
            }
        }
        return fieldsStr;
    }

    /**
     * Generate a with for undefined atributs order.
     *
     * @param requestObj request with the key atributOrdenacio
     * @param query to validated
     * @return
     */
    private static String generateOrderWithClause(JSONObject requestObj, String query) {
        LOGGER.log(Level.WARNING, String.format("USO info -- INIT generateOrderWithClause requestObj: %s", requestObj));
        String orderStr = "";
        if (requestObj.has("atributOrdenacio")) {
            String tmpAttrOrder = (String) requestObj.get("atributOrdenacio");
            // Each comma-separated attribute, with any ':direction' suffix dropped, is searched as
            // a word start anywhere after a WITH in the query so far. matches() must cover the
            // whole string, which is why the regex has a leading and trailing (.*).
            String[] listAttrOrder = tmpAttrOrder.split(",");
            for (String attr : listAttrOrder) {
                if (attr.contains(":")) {
                    String[] tmpAttr = attr.split(":");
                    attr = tmpAttr[0];
                }
                String regex = String.format("(.*)\\bWITH(.*)\\b%s(.*)", attr);
                // Missing attributes are added from n2. If 'WITH n2.nom AS nom' is already
                // written, 'data:desc,nom' adds only ', n2.data AS data' with the names quoted.
                if (!query.matches(regex)) {
                    orderStr = orderStr + ", n2." + GraphGenerateQueryUtils2.quoteIdentifier(attr.trim()) + " AS " + GraphGenerateQueryUtils2.quoteIdentifier(attr.trim());
                } else {
                    orderStr = orderStr + "";
                }
            }
        }
        return orderStr;
    }

    /**
     * Generate the order condition fot the query
     *
     * @param requestObj request with the keys atributOrdenacio and
     * tipusOrdenacio
     * @return A string
     */
    private static String generateOrderClause(JSONObject requestObj) {
        LOGGER.log(Level.WARNING, String.format("USO info -- INIT generateOrderClause requestObj: %s", requestObj));
        StringBuilder strBuilder = new StringBuilder();
        String attrOrder = null;
        if (requestObj.has("atributOrdenacio")) {
            String tmpAttrOrder = (String) requestObj.get("atributOrdenacio");
            if (tmpAttrOrder != null && !tmpAttrOrder.trim().equals("")) {
                attrOrder = tmpAttrOrder.trim();
            }
        }
        if (attrOrder != null) {
            String typeOrder = null;
            if (requestObj.has("tipusOrdenacio")) {
                typeOrder = (String) requestObj.get("tipusOrdenacio");
            }

            // The default direction is DESC only when tipusOrdenacio says so in any case; a
            // missing value or any other value becomes ASC.
            if (!"DESC".equalsIgnoreCase(typeOrder)) {
                typeOrder = "ASC";
            }

            String[] listAttrOrder = attrOrder.split(",");
            int index = 0;
            for (String attr : listAttrOrder) {
                // A name:direction item sets its own direction: DESC if the suffix reads desc in
                // any case, ASC otherwise. split drops a trailing empty string, so 'data:' gives
                // one element and the length check falls back to the default.
                if (attr.contains(":")) {
                    String[] tmpAttr = attr.split(":");
                    boolean attrAdd = false;
                    if (tmpAttr[0] != null && !tmpAttr[0].equals("")) {
                        strBuilder.append(GraphGenerateQueryUtils2.quoteIdentifier(tmpAttr[0].trim()));
                        attrAdd = true;
                    }
                    if (attrAdd) {
                        // "campo:" sin tipo de orden usa el tipo por defecto
                        if (tmpAttr.length > 1 && tmpAttr[1] != null && !tmpAttr[1].equals("")) {
                            strBuilder.append(" ");
                            strBuilder.append("DESC".equalsIgnoreCase(tmpAttr[1].trim()) ? "DESC" : "ASC");
                        } else {
                            strBuilder.append(" ");
                            strBuilder.append(typeOrder);
                        }
                    } else {
                        LOGGER.info("Nombre de campo para ordenamiento vacio");
                    }
                } else {
                    strBuilder.append(GraphGenerateQueryUtils2.quoteIdentifier(attr.trim()));
                    strBuilder.append(" ");
                    strBuilder.append(typeOrder);
                }
                // A comma follows every item except the last. 'data:desc, nom' with no
                // tipusOrdenacio gives 'data DESC, nom ASC', with names trimmed and quoted.
                if (index < listAttrOrder.length - 1) {
                    strBuilder.append(", ");
                }
                index++;
            }
        }
        return strBuilder.toString();
    }

    /**
     * Build the ending part of the query that contains the pagination if it's
     * necessary
     *
     * @param document with the follow keys (optional) : numRegPagina,
     * numPagina (counted from 1), and desti's lim_ultimes actuacions
     * @param filterParams takes the rows to skip and the limit
     * @return
     */
    static String generatePaginationClause(JSONObject document, Map<String, Object> filterParams) {
        String pageSize = null;
        Long skipSize = null;
        // numRegPagina is the page size; an empty value or '0' leaves paging off.
        if (document.has("numRegPagina")) {
            String tmpPageSize = document.getString("numRegPagina");
            if (tmpPageSize != null && !tmpPageSize.trim().equals("") && !tmpPageSize.trim().equals("0")) {
                pageSize = tmpPageSize;
            }
        }
        if (document.has("numPagina")) {
            String tmpSkipSize = (String) document.get("numPagina");
            // numPagina counts from 1 and is used only together with a page size, so page 3 of 20
            // skips (3 - 1) * 20 = 40 rows. Page '0' or an empty value writes no SKIP, and page 1
            // writes SKIP with 0.
            if (tmpSkipSize != null && !tmpSkipSize.trim().equals("") && !tmpSkipSize.trim().equals("0") && pageSize != null) {
                skipSize = (Long.parseLong(tmpSkipSize.trim()) - 1) * Long.parseLong(pageSize.trim());
            }
        }
        JSONObject destiObj = document.optJSONObject("desti");
        // desti's lim_ultimes actuacions replaces the limit but not the skip already computed.
        // numRegPagina 10, numPagina 2 and a limit of 5 give SKIP 10 LIMIT 5. It also sets a limit
        // when no page size was given.
        if (destiObj != null && destiObj.has("lim_ultimes actuacions")) {
            String tmpNumLastAct = (String) destiObj.get("lim_ultimes actuacions");
            if (tmpNumLastAct != null && !tmpNumLastAct.trim().equals("")) {
                pageSize = tmpNumLastAct;
            }
        }
        String result = "";
        // SKIP is written before LIMIT, and both values go in as long parameters. A non-numeric
        // page or limit throws NumberFormatException, which qryGroupedProceduresOfPerson turns
        // into its error result.
        if (skipSize != null) {
            result = " SKIP $skip";
            filterParams.put("skip", skipSize);
        }
        if (pageSize != null) {
            result = result + " LIMIT $limit";
            filterParams.put("limit", Long.parseLong(pageSize.trim()));
        }
        return result;
    }

    /**
     * The dash that parts the bounds of a range "low - high": the first one followed by white
     * space or the end, so that dates and negative numbers keep their own dashes; else the first.
     */
    static int rangeSeparator(String range) {
        // '-5 - 10' gives 3, because the dash at 0 is followed by a digit. 'a-b' has no dash
        // before white space or the end, so it falls back to index 1. Text with no dash gives -1.
        Matcher separator = RANGE_SEPARATOR.matcher(range);
        return separator.find() ? separator.start() : range.indexOf("-");
    }

    /**
     * Build the final query
     *
     * @param query Cypher query, wrapped as " {
     * "statements":[ { "statement":query, "parameters":paramMap }]} "
     * @param filterParams (opcional)
     * @return A org.json.JSONObject
     */
    static JSONObject generateQueryJson(String query, Map<String, Object> filterParams) {
        LOGGER.log(Level.WARNING, "USO info -- INIT generateQueryJson requestObj: %s", query);
        JSONObject jsonObjQuery = new JSONObject();
        JSONArray statements = new JSONArray();
        JSONObject simpleStatement = new JSONObject();
        simpleStatement.put("statement", query.trim());
        // The parameters key is left out when the map is empty; from qryGroupedProceduresOfPerson
        // it never is, because n1_documents is always put. org.json wraps the map's values, so the
        // documents Set and the filter lists become JSON arrays.
        if (!filterParams.isEmpty()) {
            JSONObject simpleStatementParams = new JSONObject(filterParams);
            simpleStatement.put("parameters", simpleStatementParams);
        }
        statements.put(simpleStatement);
        jsonObjQuery.put("statements", statements);
        return jsonObjQuery;
    }

}
