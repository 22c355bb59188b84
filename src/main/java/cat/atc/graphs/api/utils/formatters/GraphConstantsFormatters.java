package cat.atc.graphs.api.utils.formatters;

/**
 * Constants for formatters class
 */
public class GraphConstantsFormatters {


    /** Field name compute in json result - Corresponding to results of service */
    public static final String STR_FORMAT_RESULTS = "results";
    /** Field name compute in json result - Corresponding to columns of selected fields in service */
    public static final String STR_FORMAT_COLUMNS = "columns";
    /** Field name compute in json result - Corresponding to data of service */
    public static final String STR_FORMAT_DATA = "data";
    /** Field name compute in json result - Corresponding to row of service */
    public static final String STR_FORMAT_ROW = "row";


    /** Field name in json result - Corresponding to entity field */
    public static final String STR_FORMAT_ENTITAT = "entitat";
    /** Field name in json result - Corresponding to entities field */
    public static final String STR_FORMAT_ENTITATS = "entitats";
    /** Field name in json result - Corresponding to codiEntitat field */
    public static final String STR_FORMAT_CODIENTITAT = "codiEntitat";
    /** Field name in json result - Corresponding to document field */
    public static final String STR_FORMAT_DOCUMENT = "document";
    /** Field name in json result - Corresponding to idMongo field */
    public static final String STR_FORMAT_IDMONGO = "idMongo";
    /** Field name in json result - Corresponding to padrons field */
    public static final String STR_FORMAT_PADRONS = "padrons";
    /** Field name in json result - Corresponding to clauEntitat field */
    public static final String STR_FORMAT_CLAUENTITAT = "clauEntitat";
    /** Field name in json result - Corresponding to idPerssCens field */
    public static final String STR_FORMAT_IDPERSSCENS = "idPerssCens";
    /** Value of the codiEntitat field that identifies padrons */
    public static final String STR_FORMAT_CODIENTITAT_PADRONS = "81";
    /** Field name in json result - Corresponding to ids field */
    public static final String STR_FORMAT_IDS = "ids";


    /** Field name compute in json result - Field that holds the return code. */
    public static final String STR_FORMAT_CODERETURN = "codiRetorn";
    /** Field name compute in json result - Code to identified that the result is ok. */
    public static final String STR_FORMAT_CODERETURN_OK = "OK";
    /** Field name - Json field that holds the results */
    public static final String STR_FORMAT_RESULTATS = "resultats";
    /** Field name - Name of Neo4J get relationship field name result */
    public static final String STR_FORMAT_NOM_DE_RELACIONS = "NomRelacions";


    /** Field name compute in json result - Name of Neo4J relationship field result */
    public static final String STR_FORMAT_ENTITATS_RELACIONADES = "entitatsRelacionades";




}
