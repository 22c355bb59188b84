/*
 * Maps malformed or disallowed requests to the error code each service returns, checking
 * codiRetorn KO and codiError through assertKo, plus the message text in one case. Requests are
 * built by damaging PROCEDURES_OF_PERSON with the two procedures helpers, which
 * GraphQueryRulesTest also imports to build valid variants. The last test sends a request that
 * passes the request checks but fails in Neo4j, to show that such an error comes back as GR010
 * rather than as an exception.
 */
package cat.atc.graphs.api.controller;

import static cat.atc.graphs.api.controller.GraphBusControllerTest.PROCEDURES_OF_PERSON;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The KO envelopes that the validators and the services raise before or instead of an answer. */
class GraphRequestValidationTest extends GraphTestSupport {

    /** PROCEDURES_OF_PERSON with node's key set to value (a JSON text). */
    static String procedures(String node, String key, String value) {
        // value is parsed by wrapping it in an object under v, so a quoted text gives a string, a
        // bracketed text an array and a bare 1 the number 1.
        JSONObject request = new JSONObject(PROCEDURES_OF_PERSON);
        request.getJSONObject(node).put(key, new JSONObject("{\"v\":" + value + "}").get("v"));
        return request.toString();
    }

    /**
     * Unlike the three-argument form, this puts value at the top level of the request and always
     * as a string.
     */
    static String procedures(String key, String value) {
        return new JSONObject(PROCEDURES_OF_PERSON).put(key, value).toString();
    }

    @Test
    void groupedProceduresOfPersonRequestChecks() {
        // Truncated JSON fails parsing and yields GR006 before any field is checked.
        assertKo("GR006", GraphBusController.groupedProceduresOfPerson("{\"origen\":", "dev"));
        // A missing relacio node gives GR001, an ordre key on relacio GR002, an empty nomEntitat
        // or an empty group array GR008, no projeccio on any node GR007, and the environment test
        // GR009.
        JSONObject noRelacio = new JSONObject(PROCEDURES_OF_PERSON);
        noRelacio.remove("relacio");
        assertKo("GR001", GraphBusController.groupedProceduresOfPerson(noRelacio.toString(), "dev"));
        assertKo("GR002", GraphBusController.groupedProceduresOfPerson(procedures("relacio", "ordre", "\"x\""), "dev"));
        assertKo("GR008", GraphBusController.groupedProceduresOfPerson(procedures("desti", "nomEntitat", "\"\""), "dev"));
        assertKo("GR008", GraphBusController.groupedProceduresOfPerson(
                new JSONObject(PROCEDURES_OF_PERSON).put("group", new org.json.JSONArray()).toString(), "dev"));
        JSONObject noProjection = new JSONObject(PROCEDURES_OF_PERSON);
        noProjection.getJSONObject("origen").remove("projeccio");
        noProjection.getJSONObject("relacio").remove("projeccio");
        noProjection.getJSONObject("desti").remove("projeccio");
        assertKo("GR007", GraphBusController.groupedProceduresOfPerson(noProjection.toString(), "dev"));
        assertKo("GR009", GraphBusController.groupedProceduresOfPerson(PROCEDURES_OF_PERSON, "test"));
    }

    @Test
    void lastActionsLimitIsOnlyAnIntegerOnEntitatTargets() {
        // The limit is accepted only where desti is an Entitat: on a Persona target it is GR003,
        // as non-integer text GR005, and together with group GR004.
        JSONObject personTarget = new JSONObject(procedures("desti", "lim_ultimes actuacions", "\"1\""));
        personTarget.getJSONObject("desti").put("nomEntitat", "Persona");
        assertKo("GR003", GraphBusController.groupedProceduresOfPerson(personTarget.toString(), "dev"));
        assertKo("GR005", GraphBusController.groupedProceduresOfPerson(procedures("desti", "lim_ultimes actuacions", "\"un\""), "dev"));
        JSONObject withGroup = new JSONObject(procedures("desti", "lim_ultimes actuacions", "\"1\""))
                .put("group", new org.json.JSONArray("[{\"count\":\"clauEntitat\"}]"));
        assertKo("GR004", GraphBusController.groupedProceduresOfPerson(withGroup.toString(), "dev"));
    }

    @Test
    void paginationNeedsBothIntegerParameters() {
        // numRegPagina alone gives GR011; once numPagina is present but not an integer, GR012.
        assertKo("GR011", GraphBusController.groupedProceduresOfPerson(procedures("numRegPagina", "2"), "dev"));
        JSONObject notInteger = new JSONObject(procedures("numRegPagina", "2")).put("numPagina", "primera");
        assertKo("GR012", GraphBusController.groupedProceduresOfPerson(notInteger.toString(), "dev"));
    }

    @Test
    void getRelationsRequestChecks() {
        // getRelations without desti gives GR016, a missing or out-of-range nivell such as 5
        // GR015, and a general entry with no person or entity key GR014.
        assertKo("GR016", GraphBusController.getRelations("{\"general\":[{\"document\":\"11111111A\",\"nivell\":\"3\"}],\"origen\":{}}", "dev"));
        assertKo("GR015", GraphBusController.getRelations("{\"general\":[{\"document\":\"11111111A\"}],\"origen\":{},\"desti\":{}}", "dev"));
        assertKo("GR015", GraphBusController.getRelations("{\"general\":[{\"document\":\"11111111A\",\"nivell\":\"5\"}],\"origen\":{},\"desti\":{}}", "dev"));
        assertKo("GR014", GraphBusController.getRelations("{\"general\":[{\"nivell\":\"3\"}],\"origen\":{},\"desti\":{}}", "dev"));
    }

    @Test
    void getRelationsPadronVehiclesNeedsAPersonOrAnEntity() {
        // The padron service shares the GR014 check, though unlike getRelations it accepts an
        // empty nivell.
        assertKo("GR014", GraphBusController.getRelationsPadronVehicles("{\"general\":[{\"nivell\":\"3\"}],\"origen\":{},\"desti\":{}}", "dev"));
    }

    @Test
    void countRelationshipsEntitatRequestChecks() {
        // A form-encoded body is not JSON, so GR006; an empty clauEntitat counts as missing, and
        // the message names both required fields.
        assertKo("GR006", GraphBusController.countRelationshipsEntitat("clauEntitat=1", "dev"));
        String reply = GraphBusController.countRelationshipsEntitat("{\"clauEntitat\":\"\"}", "dev");
        assertKo("GR001", reply);
        assertEquals("Format de la petició incorrecte. La petició ha de contenir els camps clauEntitat, codiEntitat",
                new JSONObject(reply).getJSONObject("error").getString("missatgeError"));
    }

    @Test
    void documentServicesRequestChecks() {
        // getDocumentsByEntitatOrPerson takes exactly one of document or clauEntitat: both, or
        // neither as with idMongo alone, gives GR021.
        assertKo("GR006", GraphBusController.getNodesRelatedWithDocument("[idMongo", "dev"));
        assertKo("GR021", GraphBusController.getDocumentsByEntitatOrPerson("{\"document\":\"11111111A\",\"clauEntitat\":\"1|6267963\"}", "dev"));
        assertKo("GR021", GraphBusController.getDocumentsByEntitatOrPerson("{\"idMongo\":\"doc-001\"}", "dev"));
    }

    @Test
    void aNeo4jErrorAnswerBecomesGR010() {
        // numRegPagina -1 passes the integer check but makes the query fail in Neo4j, which comes
        // back as GR010.
        JSONObject negativePageSize = new JSONObject(procedures("numRegPagina", "-1")).put("numPagina", "1");
        assertKo("GR010", GraphBusController.groupedProceduresOfPerson(negativePageSize.toString(), "dev"));
    }
}
