/*
 * Drives each public entry point of GraphBusController once with a JSON request text and an
 * environment name, against the graph and config data seeded by GraphTestSupport's @BeforeAll, and
 * checks the parsed reply. Every reply goes through ok, which asserts codiRetorn is OK before any
 * field is read, so a KO envelope fails the test with the whole reply as its message. Results are
 * compared as sorted sets built by values, ids and counts, so the row order of the queries does
 * not matter here. The last test runs GraphBusControllerCaller.main and parses the line it prints.
 */
package cat.atc.graphs.api.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** One test a job, each called the way the bus calls it, on the stand-ins' seed. */
class GraphBusControllerTest extends GraphTestSupport {

    /**
     * Shared request that GraphQueryRulesTest and GraphRequestValidationTest also use, deriving
     * variants by editing its origen, relacio and desti nodes: it starts at the Persona with
     * document 11111111A, follows rel_persona_entitat and projects one field from each of the
     * three nodes, so each row carries document, relacioEntitat and clauEntitat.
     */
    static final String PROCEDURES_OF_PERSON = "{\"origen\":{\"nomEntitat\":\"Persona\",\"filtres\":[{\"document\":\"11111111A\"}],\"projeccio\":[\"document\"]},"
            + "\"relacio\":{\"nomEntitat\":\"rel_persona_entitat\",\"projeccio\":[\"relacioEntitat\"]},"
            + "\"desti\":{\"nomEntitat\":\"Entitat\",\"projeccio\":[\"clauEntitat\"]}}";

    @Test
    void groupedProceduresOfPersonReturnsTheRelationsOfThePersonAndItsAliases() {
        // The environment is passed as DEV here and as dev elsewhere, and both succeed, while test
        // gives GR009 in GraphRequestValidationTest.
        JSONObject result = ok(GraphBusController.groupedProceduresOfPerson(PROCEDURES_OF_PERSON, "DEV"));

        // Three rows over two documents: 22222222B was never filtered on, so the filter on
        // 11111111A is widened to the person's aliases before the relation is followed.
        assertEquals(3, result.getInt("compte"));
        JSONArray rows = result.getJSONArray("resultats");
        assertEquals(Set.of("11111111A", "22222222B"), values(rows, "document"));
        assertEquals(Set.of("1|6267963", "81|0001", "11|IMM01"), values(rows, "clauEntitat"));
        assertEquals(Set.of("TITULAR", "COTITULAR"), values(rows, "relacioEntitat"));
    }

    @Test
    void getRelationsReturnsTheEntitiesOfEachDocumentOverFourLevels() {
        // nivell is sent as a string; 4 is one of the two depths getRelations accepts, since 5 or
        // a missing nivell gives GR015.
        JSONArray resultats = ok(GraphBusController.getRelations(
                "{\"general\":[{\"document\":\"11111111A\",\"nivell\":\"4\"}],\"origen\":{},\"desti\":{}}", "dev"))
                .getJSONArray("resultats");

        assertEquals(Set.of("11111111A", "22222222B"), values(resultats, "document"));
        // The order of the entries is not fixed, so the entry for 11111111A is picked by its
        // document rather than by index.
        JSONObject person = resultats.getJSONObject(0).getString("document").equals("11111111A")
                ? resultats.getJSONObject(0) : resultats.getJSONObject(1);
        assertEquals(Set.of("1|6267963"), ids(person, "13"));
        assertEquals(Set.of("12|1234ABC", "12|5678DEF"), ids(person, "12"));
        // The code 18 entity is only reached at four levels; at nivell 3 GraphQueryRulesTest finds
        // it missing.
        assertEquals(Set.of("18|EXP01"), ids(person, "18"));
    }

    @Test
    void getRelationsPadronVehiclesGroupsByDocumentAndPadron() {
        // The origen filter on codiEntitat 81 limits the grouping to that entity type, and nivell
        // 3 is sent explicitly.
        String request = "{\"general\":[{\"document\":\"11111111A\",\"nivell\":\"3\"}],\"origen\":{\"filtres\":[{\"codiEntitat\":\"81\"}]},\"desti\":{}}";
        JSONArray resultats = ok(GraphBusController.getRelationsPadronVehicles(request, "dev")).getJSONArray("resultats");

        // One entry per document: the alias 22222222B, which other services return, is absent
        // here.
        assertEquals(1, resultats.length());
        assertEquals("11111111A", resultats.getJSONObject(0).getString("document"));
        // Each document entry holds its padrons under entitats, and each padron lists the ids of
        // its related entities by codiEntitat, so ids reads a padron the same way it reads a
        // document entry.
        JSONArray padrons = resultats.getJSONObject(0).getJSONArray("entitats");
        assertEquals(1, padrons.length());
        JSONObject padro = padrons.getJSONObject(0);
        assertEquals("81|0001", padro.getString("clauEntitat"));
        assertEquals("Padro", padro.getString("entitat"));
        assertEquals(Set.of("12|1234ABC"), ids(padro, "12"));
        assertEquals(Set.of("1|6267963"), ids(padro, "13"));

        // with no validator here, a nivell other than 3 or 4 takes the four levels
        ok(GraphBusController.getRelationsPadronVehicles(request.replace("\"nivell\":\"3\"", "\"nivell\":\"\""), "dev"));
    }

    @Test
    void countRelationshipsEntitatCountsTheConsolidatedRelatedEntitiesOfTheListedTypes() {
        // listCodiEntitats names the entity types to count; leaving it out, as GraphQueryRulesTest
        // does, also counts Altres and raises Immoble to 2.
        JSONObject result = ok(GraphBusController.countRelationshipsEntitat(
                "{\"clauEntitat\":\"1|6267963\",\"codiEntitat\":\"13\",\"listCodiEntitats\":[\"11\",\"12\",\"81\"]}", "dev"));

        JSONObject entitat = result.getJSONArray("resultats").getJSONObject(0);
        assertEquals("1|6267963", entitat.getString("clauEntitat"));
        // Counts are keyed by the entitat name rather than the requested code, as
        // entitat=NomRelacions strings built by counts.
        assertEquals(Set.of("Vehicle=2", "Immoble=1", "Padro=1"), counts(entitat));
    }

    @Test
    void getNodesRelatedWithDocumentReturnsItsConsolidatedEntitiesAndPersons() {
        // The document is looked up by its idMongo, which the reply echoes back at its top level.
        JSONObject result = ok(GraphBusController.getNodesRelatedWithDocument("{\"idMongo\":\"doc-001\"}", "dev"));

        assertEquals("doc-001", result.getString("idMongo"));
        assertEquals(Set.of("12", "13"), values(result.getJSONArray("entitats"), "codiEntitat"));
        assertEquals(Set.of("11111111A"), values(result.getJSONArray("persones"), "document"));
    }

    @Test
    void getDocumentsByEntitatOrPersonReturnsTheDocumentsOfAnEntityOrOfAPersonAndItsAliases() {
        JSONObject entity = ok(GraphBusController.getDocumentsByEntitatOrPerson("{\"clauEntitat\":\"1|6267963\"}", "dev"));
        assertEquals("Activitat", entity.getString("entitat"));
        assertEquals(Set.of("doc-001", "doc-002"), values(entity.getJSONArray("documents"), "idMongo"));

        // Asking by the alias 22222222B lists both documents of the person group under persones
        // and returns the same two documents as the entity query.
        JSONObject person = ok(GraphBusController.getDocumentsByEntitatOrPerson("{\"document\":\"22222222B\"}", "dev"));
        assertEquals(Set.of("11111111A", "22222222B"), Set.copyOf(person.getJSONArray("persones").toList()));
        assertEquals(Set.of("doc-001", "doc-002"), values(person.getJSONArray("documents"), "idMongo"));
    }

    @Test
    void callerPrintsTheCountOfTheRelatedEntities() {
        // System.out is swapped for a buffer because main prints its result instead of returning
        // it; the finally restores the stream even when main throws, so later tests still print to
        // the console.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            GraphBusControllerCaller.main(new String[0]);
        } finally {
            System.setOut(out);
        }

        // Only the first line starting with Result: is parsed, and orElseThrow fails the test if
        // main printed none.
        String line = printed.toString(StandardCharsets.UTF_8).lines().filter(l -> l.startsWith("Result: ")).findFirst().orElseThrow();
        JSONObject entitat = ok(line.substring("Result: ".length())).getJSONArray("resultats").getJSONObject(0);
        assertEquals("13", entitat.getString("codiEntitat"));
        assertEquals(Set.of("Vehicle=2", "Immoble=1", "Padro=1"), counts(entitat));
    }

    /**
     * Flattens the entitatsRelacionades of one entity into sorted entitat=NomRelacions strings,
     * e.g. a Vehicle entry with NomRelacions 2 gives Vehicle=2; GraphQueryRulesTest imports it
     * too.
     */
    static Set<String> counts(JSONObject entitat) {
        JSONArray related = entitat.getJSONArray("entitatsRelacionades");
        Set<String> counts = new java.util.TreeSet<>();
        for (int i = 0; i < related.length(); i++) {
            counts.add(related.getJSONObject(i).getString("entitat") + "=" + related.getJSONObject(i).getInt("NomRelacions"));
        }
        return counts;
    }
}
