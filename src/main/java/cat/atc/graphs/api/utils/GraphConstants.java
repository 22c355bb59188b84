/*
 * String constants shared by the API: JSON request field and query parameter names, names for
 * relationship settings, response field names and values, and method names. Several values, such
 * as document, idPerssCens, clauEntitat, codiEntitat and idMongo, are also the graph property
 * names written into the Cypher queries built in this package.
 */
package cat.atc.graphs.api.utils;

public class GraphConstants {

    //JSON fields REQUEST
    public static final String STR_ACTIVE_GRAPH_API = "active_graph_api";
    public static final String STR_GENERAL = "general";
    public static final String STR_DOCUMENT = "document";
    /**
     * Spelled with a double s, exactly like the Persona property idPerssCens projected in
     * GraphGenerateQueryDocumentsUtil.
     */
    public static final String STR_ID_PERSS_CENS = "idPerssCens";
    public static final String STR_CLAU_ENTITAT = "clauEntitat";
    public static final String STR_CODI_ENTITAT = "codiEntitat";
    public static final String STR_ID_MONGO = "idMongo";
    public static final String STR_ID_GESTOR_PADOC = "idGestorPadoc";
    public static final String STR_LIST_CODI_ENTITATS = "listCodiEntitats";
    public static final String STR_QRY_PARAM_DOCUMENTS = "documents";
    public static final String STR_QRY_PARAM_NIVELL = "nivell";

    public static final String STR_QRY_PARAM_EXERCICI = "exercici";
    public static final String STR_QRY_PARAM_CODITIPUSPADRO = "codiTipusPadro";

    //NAMES 
    public static final String NAME_RELATIONSHIPT_BETWEEN_ENTITIES = "name_relationship_between_entities";
    public static final String NAME_RELATIONSHIPT_PERSON_ENTITY = "name_relationship_Person_Entity";

    //RETURN VALUE FIELDS
    public static final String STR_CODE_RETURN = "codiRetorn";
    /**
     * Failure value for STR_CODE_RETURN; the document queries write the success value "OK"
     * literally in their Cypher.
     */
    public static final String STR_CODE_RETURN_KO = "KO";

    public static final String STR_CODE_ERROR = "codiError";
    public static final String STR_ERROR_MESSAGE = "missatgeError";
    public static final String STR_ERROR = "error";

    //OTHER
    public static final String NAME_METHOD_COUNT_RELATIONSHIPS_ENTITAT = "countRelationshipsEntitat";
    public static final String NAME_METHOD_NODES_RELATED_WITH_DOCUMENT = "getNodesRelatedWithDocument";
    public static final String NAME_METHOD_DOCS_RELATED_WITH_ENT_OR_PER = "getDocumentsWithEntOrPerson";

}
