/*
 * JSON key names that the request validators look up: the top-level node names, the entity and
 * document keys, the pagination keys and the level key read inside the general node.
 */
package cat.atc.graphs.api.utils.validators;

public class GraphConstantsRequest {

    public final static String STR_REQ_GENERAL = "general";
    public final static String STR_REQ_ORIGEN = "origen";
    public final static String STR_REQ_DESTI = "desti";
    public final static String STR_REQ_OPCIONAL = "opcional";
    public final static String STR_REQ_RELACIO = "relacio";


    public final static String STR_DOCUMENT = "document";
    public final static String STR_ID_PERSS_CENS = "idPerssCens";
    public final static String STR_CLAU_ENTITAT = "clauEntitat";
    public final static String STR_CODI_ENTITAT = "codiEntitat";
    public final static String STR_ENTITAT = "entitat";
    public final static String STR_LIST_CODI_ENTITATS = "listCodiEntitats";

    /**
     * Both pagination keys must be sent together or not at all, and each value must parse as an
     * integer.
     */
    public final static String STR_REQ_NUM_REG_PAGINA = "numRegPagina";
    public final static String STR_REQ_NUM_PAGINA = "numPagina";


    public final static String STR_REQ_NIVELL = "nivell";
}
