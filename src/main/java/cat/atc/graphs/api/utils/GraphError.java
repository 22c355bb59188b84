/*
 * Catalog of API error codes GR001 to GR021 and their Catalan user messages, kept as public static
 * strings. Each CODE_ constant pairs with the MSG_ constant of the same suffix, and the pair fits
 * the errorCode and errorMessage arguments of GraphAtcException. The codes cover request
 * validation, Neo4j query failures and connection setup errors.
 */
package cat.atc.graphs.api.utils;

public class GraphError {

    public static String CODE_ERROR_SEARCH_INCOMPLETE_REQUEST_CONTENT = "GR001";
    public static String CODE_ERROR_SEARCH_INVALID_REQUEST_FIELD = "GR002";
    /**
     * GR003 to GR005 constrain the lim_ultimes actuacions key: it is allowed only on Entitat
     * targets, never together with group, and only with integer values.
     */
    public static String CODE_ERROR_SEARCH_INVALID_ULT_ACT_ENTITAT = "GR003";
    public static String CODE_ERROR_SEARCH_INVALID_ULT_ACT_SIN_GROUP = "GR004";
    public static String CODE_ERROR_SEARCH_INVALID_ULT_ACT_ENTERS = "GR005";
    public static String CODE_ERROR_SEARCH_INVALID_JSON_FORMAT_REQUEST = "GR006";
    public static String CODE_ERROR_SEARCH_REQUEST_NOT_PROJECTION = "GR007";
    public static String CODE_ERROR_SEARCH_REQUEST_FIELD_EMPTY = "GR008";
    public static String CODE_ERROR_SEARCH_ENVIRONMENT_NOT_SET = "GR009";
    public static String CODE_ERROR_SEARCH_ERROR_NEO4J_QUERY_EXECUTION = "GR010";
    public static String CODE_ERROR_SEARCH_PAGINATION_PARAMETERS_INCOMPLETE = "GR011";
    public static String CODE_ERROR_SEARCH_PAGINATION_PARAMETERS_INVALID = "GR012";
    public static String CODE_ERROR_API_CONF_MONGO_INVALID = "GR013";
    public static String CODE_ERROR_API_GENERAL_PARAMETER_INVALID = "GR014";
    public static String CODE_ERROR_API_NIVELL_PARAMETER_INVALID = "GR015";
    public static String CODE_ERROR_SEARCH_INCOMPLETE_REQUEST_CONTENT_GETRELACIONS = "GR016";    
    

    public static String CODE_ERROR_SSL_CONNECTION = "GR017";
    public static String CODE_ERROR_LOGIN_SSL_AND_KERBEROS_CONNECTION = "GR018";
    public static String CODE_ERROR_KERBEROS_CONNECTION = "GR019";
    public static String CODE_ERROR_JKS_NOT_FOUND = "GR020";
    /**
     * Its message counterpart breaks the naming pattern: it is
     * MSG_CODE_ERROR_SEARCH_INVALID_PER_ENT, not MSG_ERROR_SEARCH_INVALID_PER_ENT.
     */
    public static String CODE_ERROR_SEARCH_INVALID_PER_ENT = "GR021";

    public static String MSG_ERROR_SEARCH_INCOMPLETE_REQUEST_CONTENT = "Format de la petició incorrecte. La petició ha de contenir origen, desti i relació i l'origen ha de contenir el camp documento";
    /**
     * No CODE_ constant shares this suffix. The %fields% token has to be replaced as plain text,
     * because String.format would read %f as a float conversion and then fail on the trailing %.
     */
    public static String MSG_ERROR_SEARCH_COUNT_RELATIONSHPS_INCOMPLETE_REQUEST_CONTENT = "Format de la petició incorrecte. La petició ha de contenir els camps %fields%";
    /**
     * %s is a String.format placeholder, so this message needs one argument when it is formatted.
     */
    public static String MSG_ERROR_SEARCH_INVALID_REQUEST_FIELD = "Alguna clau del %s no es correcte";
    public static String MSG_ERROR_SEARCH_INVALID_ULT_ACT_ENTITAT = "La clau ‘lim_ultimes actuacions’ només es permet en els nodes destí ‘Entitat’";
    public static String MSG_ERROR_SEARCH_INVALID_ULT_ACT_SIN_GROUP = "La clau ‘lim_ultimes actuacions’ no es pot usar conjuntament amb la clau ‘group’";
    public static String MSG_ERROR_SEARCH_INVALID_ULT_ACT_ENTERS = "La clau ‘lim_ultimes actuacions’ només permet valors enters";
    /**
     * RFC 8259 is the JSON specification; this message covers request bodies that do not parse as
     * JSON.
     */
    public static String MSG_ERROR_SEARCH_INVALID_JSON_FORMAT_REQUEST = "El JSON no te un format vàlid (RFC 8259)";
    public static String MSG_ERROR_SEARCH_REQUEST_NOT_PROJECTION = "S'ha de retornar algún camp";
    public static String MSG_ERROR_SEARCH_REQUEST_FIELD_EMPTY = "Algun dels camps estan buits";
    public static String MSG_ERROR_SEARCH_ENVIRONMENT_NOT_SET = "No s'ha especificat l'entorn d'execució o l'entorn especificat es incorrecte";
    public static String MSG_ERROR_SEARCH_ERROR_NEO4J_QUERY_EXECUTION = "L'execució de la consulta a generat un error";
    /**
     * Pagination needs numRegPagina and numPagina together: GR011 covers one of them sent alone,
     * and GR012 covers values that are not integers.
     */
    public static String MSG_ERROR_SEARCH_PAGINATION_PARAMETERS_INCOMPLETE = "Si es desitja paginar el resultat s'han d'enviar els dos paràmetres de paginació: \"numRegPagina\" i \"numPagina\"";
    public static String MSG_ERROR_SEARCH_PAGINATION_PARAMETERS_INVALID = "Els dos paràmetres de paginació han de ser sencers";
    public static String MSG_ERROR_API_CONF_MONGO_INVALID = "Error de configuració de la API de serveis de Neo4J";
    public static String MSG_ERROR_API_GENERAL_PARAMETER_INVALID = "Ha d'estar informat algun dels paràmetres document o idPersCens o clauEntitat";
    /**
     * The nivell parameter, named by GraphConstants.STR_QRY_PARAM_NIVELL, must be present and
     * equal to 3 or 4.
     */
    public static String MSG_ERROR_API_NIVELL_PARAMETER_INVALID = "El paràmetre nivell no està informat o conté un valor diferent de 3 o 4";
    
    public static String MSG_ERROR_SEARCH_INCOMPLETE_REQUEST_CONTENT_GETRELACIONS = "Format de la petició incorrecte. La petició ha de contenir general, origen i desti";    

    /**
     * GR017 to GR020 report SSL, Kerberos and JKS keystore failures while connecting to Mongo.
     */
    public static String MSG_ERROR_SSL_CONNECTION = "Error en configurar SSL per a la connexió amb Mongo";
    public static String MSG_ERROR_LOGIN_SSL_AND_KERBEROS_CONNECTION = "Error de connexió a Mongo usant SSL i Kerberos";
    public static String MSG_ERROR_KERBEROS_CONNECTION = "Error de connexió a Mongo usant Kerberos";
    public static String MSG_ERROR_JKS_NOT_FOUND = "Fitxer JKS no trobat";
    public static String MSG_CODE_ERROR_SEARCH_INVALID_PER_ENT = "Format de la petició incorrecte. La petició només pot contenir o persones o entitats.";

}
