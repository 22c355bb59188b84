/*
 * Pins the query behaviours behind the bus services against the seeded graph: how person ids widen
 * to their aliases, how far getRelations reaches from a person or an entity, the accepted filter
 * forms, counting, grouping, ordering, paging, partial projections and the last-actions limit.
 * Requests are derived from PROCEDURES_OF_PERSON by editing its JSON, either through the
 * procedures helpers of GraphRequestValidationTest or by changing a parsed copy, and are sent
 * through the small wrappers proceduresRows and relations. The final test reruns the count test
 * three times and then reads the kernel TCP tables, so it needs a /proc/net filesystem.
 */
package cat.atc.graphs.api.controller;

import static cat.atc.graphs.api.controller.GraphBusControllerTest.PROCEDURES_OF_PERSON;
import static cat.atc.graphs.api.controller.GraphBusControllerTest.counts;
import static cat.atc.graphs.api.controller.GraphRequestValidationTest.procedures;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The rules that the queries rest on: widening, levels, starts, filter forms, grouping, order and paging. */
class GraphQueryRulesTest extends GraphTestSupport {

    /**
     * Runs groupedProceduresOfPerson in dev, asserts OK and returns only the rows under resultats.
     */
    static JSONArray proceduresRows(String request) {
        return ok(GraphBusController.groupedProceduresOfPerson(request, "dev")).getJSONArray("resultats");
    }

    /**
     * The general entries and origen filters are spliced in as raw JSON text, so callers pass
     * object fragments without brackets and an empty string means no filter; desti always stays
     * empty.
     */
    static JSONArray relations(String general, String origenFiltres) {
        return ok(GraphBusController.getRelations("{\"general\":[" + general + "],\"origen\":{\"filtres\":[" + origenFiltres + "]},\"desti\":{}}", "dev"))
                .getJSONArray("resultats");
    }

    @Test
    void personIdsAreWidenedThroughTheirGoldenRecordOnly() {
        // The start filter is swapped from document to idPerssCens 1002 and the result still spans
        // both aliases, so an idPerssCens reaches the same person group as a document.
        JSONArray byIdPerssCens = proceduresRows(PROCEDURES_OF_PERSON.replace("\"document\":\"11111111A\"", "\"idPerssCens\":\"1002\""));
        assertEquals(Set.of("11111111A", "22222222B"), values(byIdPerssCens, "document"));

        // 33333333C has no alias in the seed, so widening adds nothing and its rows carry only its
        // own document.
        JSONArray withoutAlias = proceduresRows(PROCEDURES_OF_PERSON.replace("11111111A", "33333333C"));
        assertEquals(Set.of("33333333C"), values(withoutAlias, "document"));
        assertEquals(Set.of("12|5678DEF"), values(withoutAlias, "clauEntitat"));

        // Widening by idPerssCens also applies in getRelations, where 1003 yields 33333333C alone.
        JSONArray relationsByIdPerssCens = relations("{\"idPerssCens\":\"1003\",\"nivell\":\"3\"}", "");
        assertEquals(Set.of("33333333C"), values(relationsByIdPerssCens, "document"));
    }

    @Test
    void getRelationsStartsFromPersonsOrEntitiesOverThreeOrFourLevels() {
        // From a person, nivell 3 stops before the code 18 entity that the four-level test in
        // GraphBusControllerTest does reach.
        JSONObject person = relations("{\"document\":\"11111111A\",\"nivell\":\"3\"}", "").getJSONObject(0);
        assertEquals(Set.of(), ids(person, "18"));

        // Starting from an entity key gives a single entry with no document field.
        JSONArray fromEntity3 = relations("{\"clauEntitat\":\"1|6267963\",\"nivell\":\"3\"}", "");
        assertEquals(1, fromEntity3.length());
        assertFalse(fromEntity3.getJSONObject(0).has("document"));
        assertEquals(Set.of("12|1234ABC", "12|5678DEF"), ids(fromEntity3.getJSONObject(0), "12"));
        assertEquals(Set.of("11|IMM01"), ids(fromEntity3.getJSONObject(0), "11"));
        assertEquals(Set.of(), ids(fromEntity3.getJSONObject(0), "18"));

        // Raising the same entity start to nivell 4 adds 18|EXP01.
        JSONObject fromEntity4 = relations("{\"clauEntitat\":\"1|6267963\",\"nivell\":\"4\"}", "").getJSONObject(0);
        assertEquals(Set.of("18|EXP01"), ids(fromEntity4, "18"));
    }

    @Test
    void filtersArePlainValuesCommaListsArraysOrRanges() {
        // A comma inside a plain value lists several documents; with no origen filter the two
        // listed persons and the alias 22222222B all come back.
        String persons = "{\"document\":\"11111111A,33333333C\",\"nivell\":\"3\"}";
        assertEquals(Set.of("11111111A", "22222222B", "33333333C"), values(relations(persons, ""), "document"));
        // Each following line adds one origen filter form in turn: a single value, a comma list
        // with a space after the comma, a JSON array, an open-ended range, a closed range and a
        // bare number.
        assertEquals(Set.of("11111111A"), values(relations(persons, "{\"codiEntitat\":\"81\"}"), "document"));
        assertEquals(Set.of("11111111A", "33333333C"), values(relations(persons, "{\"codiEntitat\":\"81, 12\"}"), "document"));
        assertEquals(Set.of("22222222B"), values(relations(persons, "{\"codiEntitat\":[\"11\"]}"), "document"));
        // [2024 - ] leaves the upper bound empty and keeps only 33333333C, while [2020 - 2024]
        // keeps the other two; the bare number 2024 matches 33333333C as well.
        assertEquals(Set.of("33333333C"), values(relations(persons, "{\"exercici\":\"[2024 - ]\"}"), "document"));
        assertEquals(Set.of("11111111A", "22222222B"), values(relations(persons, "{\"exercici\":\"[2020 - 2024]\"}"), "document"));
        assertEquals(Set.of("33333333C"), values(relations(persons, "{\"exercici\":2024}"), "document"));
    }

    @Test
    void groupedProceduresOfPersonFilters() {
        // The same filter forms are checked on desti and relacio: a range also works on text, here
        // relacioEntitat between S and U, and a date range works on the relation's data inici.
        assertEquals(Set.of("81|0001"), values(proceduresRows(procedures("desti", "filtres", "[{\"codiEntitat\":\"81\"}]")), "clauEntitat"));
        assertEquals(Set.of("81|0001", "11|IMM01"),
                values(proceduresRows(procedures("desti", "filtres", "[{\"codiEntitat\":[\"81\",\"11\"]}]")), "clauEntitat"));
        assertEquals(Set.of("1|6267963", "81|0001"),
                values(proceduresRows(procedures("relacio", "filtres", "[{\"relacioEntitat\":\"[S - U]\"}]")), "clauEntitat"));
        assertEquals(Set.of("81|0001"),
                values(proceduresRows(procedures("relacio", "filtres", "[{\"data inici\":\"[2020-01-01 - 2022-12-31]\"}]")), "clauEntitat"));
    }

    @Test
    void groupedProceduresOfPersonCountsGroupsOrdersAndPages() {
        // count set to the string true replaces the rows with one row whose count field holds the
        // number of matches, 3 here.
        JSONArray count = proceduresRows(new JSONObject(PROCEDURES_OF_PERSON).put("count", "true").toString());
        assertEquals(3, count.getJSONObject(0).getInt("count"));

        // Grouping with count on clauEntitat gives one row per document with a column named count_
        // plus the counted field, e.g. count_clauEntitat 2 for 11111111A and 1 for 22222222B.
        JSONArray grouped = proceduresRows(new JSONObject(procedures("desti", "projeccio", "[\"exercici\"]"))
                .put("group", new JSONArray("[{\"count\":\"clauEntitat\"}]")).toString());
        assertEquals(Set.of("11111111A=2", "22222222B=1"), Set.copyOf(grouped.toList().stream()
                .map(row -> new JSONObject((java.util.Map<?, ?>) row))
                .map(row -> row.getString("document") + "=" + row.getInt("count_clauEntitat")).toList()));

        // Counting the origen's own document field gives 1 in every row.
        JSONArray groupedOnOrigen = proceduresRows(new JSONObject(PROCEDURES_OF_PERSON)
                .put("group", new JSONArray("[{\"count\":\"document\"}]")).toString());
        assertEquals(Set.of("1"), values(groupedOnOrigen, "count_document"));

        // clauEntitat is ordered as text, so descending puts 81|0001 first, and 1|6267963 precedes
        // 11|IMM01 because the character | sorts above the digit 1.
        JSONObject ordered = new JSONObject(PROCEDURES_OF_PERSON).put("atributOrdenacio", "clauEntitat").put("tipusOrdenacio", "DESC");
        assertEquals(List.of("81|0001", "1|6267963", "11|IMM01"), clauEntitats(proceduresRows(ordered.toString())));
        // With one row per page, page 2 is the second row of that order, so numPagina counts from
        // 1.
        assertEquals(List.of("1|6267963"), clauEntitats(proceduresRows(ordered.put("numRegPagina", "1").put("numPagina", "2").toString())));

        // atributOrdenacio also takes the field:direction form and may name a field that is not
        // projected, such as entitat.
        JSONObject byUnprojected = new JSONObject(PROCEDURES_OF_PERSON).put("atributOrdenacio", "entitat:DESC");
        assertEquals(List.of("81|0001", "11|IMM01", "1|6267963"), clauEntitats(proceduresRows(byUnprojected.toString())));

        // A date field projected from relacio orders the rows by that date, latest first for DESC.
        JSONObject byDate = new JSONObject(procedures("relacio", "projeccio", "[\"data inici\"]"))
                .put("atributOrdenacio", "data inici").put("tipusOrdenacio", "DESC");
        assertEquals(List.of("11|IMM01", "81|0001", "1|6267963"), clauEntitats(proceduresRows(byDate.toString())));
    }

    @Test
    void projectionsOfOnlySomeNodesAreJoinedIntoTheResult() {
        // The next blocks drop projeccio from some nodes: rows then carry only the projected
        // nodes' fields, and an origen-only projection still returns both documents.
        JSONObject onlyDesti = new JSONObject(PROCEDURES_OF_PERSON);
        onlyDesti.getJSONObject("origen").remove("projeccio");
        onlyDesti.getJSONObject("relacio").remove("projeccio");
        JSONArray destiRows = proceduresRows(onlyDesti.toString());
        assertEquals(Set.of("1|6267963", "81|0001", "11|IMM01"), values(destiRows, "clauEntitat"));
        // The key set shows that nothing but clauEntitat is returned when only desti has a
        // projeccio.
        assertEquals(Set.of("clauEntitat"), destiRows.getJSONObject(0).keySet());

        JSONObject origenAndDesti = new JSONObject(PROCEDURES_OF_PERSON);
        origenAndDesti.getJSONObject("relacio").remove("projeccio");
        JSONArray rows = proceduresRows(origenAndDesti.toString());
        assertEquals(Set.of("11111111A", "22222222B"), values(rows, "document"));
        assertFalse(rows.getJSONObject(0).has("relacioEntitat"));

        JSONObject onlyOrigen = new JSONObject(PROCEDURES_OF_PERSON);
        onlyOrigen.getJSONObject("relacio").remove("projeccio");
        onlyOrigen.getJSONObject("desti").remove("projeccio");
        assertEquals(Set.of("11111111A", "22222222B"), values(proceduresRows(onlyOrigen.toString()), "document"));

        // Following rel_persona_persona to another Persona, the target's fields come nested in a
        // rel_personas object, so both document values survive in one row.
        JSONObject personToPerson = new JSONObject(origenAndDesti.toString());
        personToPerson.getJSONObject("relacio").put("nomEntitat", "rel_persona_persona");
        personToPerson.getJSONObject("desti").put("nomEntitat", "Persona").put("projeccio", new JSONArray("[\"document\"]"));
        JSONObject related = proceduresRows(personToPerson.toString()).getJSONObject(0);
        assertEquals("11111111A", related.getString("document"));
        assertEquals("33333333C", related.getJSONObject("rel_personas").getString("document"));
    }

    @Test
    void lastActionsLimitIsReadFromDesti() {
        // lim_ultimes actuacions set on desti as the string 1 keeps a single row.
        JSONObject limited = new JSONObject(procedures("desti", "lim_ultimes actuacions", "\"1\""));
        assertEquals(1, proceduresRows(limited.toString()).length());
        // Put at the top level with a non-numeric value it is not read at all, and all three rows
        // come back without a KO.
        assertEquals(3, proceduresRows(procedures("lim_ultimes actuacions", "abc")).length());
    }

    @Test
    void countRelationshipsEntitatWithoutListCountsEveryRelatedEntity() {
        JSONObject entitat = ok(GraphBusController.countRelationshipsEntitat("{\"clauEntitat\":\"1|6267963\",\"codiEntitat\":\"13\"}", "dev"))
                .getJSONArray("resultats").getJSONObject(0);
        // Without listCodiEntitats every related type is counted: Altres appears and Immoble rises
        // from 1 to 2 compared with the listed request.
        assertEquals(Set.of("Vehicle=2", "Immoble=2", "Padro=1", "Altres=1"), counts(entitat));
    }

    @Test
    void eachQueryClosesItsConnectionToNeo4j() throws IOException {
        // Three full queries run first so that any connection left open would still show as
        // ESTABLISHED when the tables are read.
        for (int i = 0; i < 3; i++) {
            countRelationshipsEntitatWithoutListCountsEveryRelatedEntity();
        }
        // ESTABLISHED sockets to the Neo4j HTTP port are counted in both the IPv4 and IPv6 tables,
        // skipping each header line and matching the remote address, the third column.
        long established = 0;
        for (String table : List.of("/proc/net/tcp", "/proc/net/tcp6")) {
            // columns: sl, local_address, rem_address, st; 1D32 is port 7474 and 01 is ESTABLISHED
            established += Files.readAllLines(Path.of(table)).stream().skip(1).map(line -> line.trim().split("\\s+"))
                    .filter(columns -> columns[2].endsWith(":1D32") && columns[3].equals("01")).count();
        }
        // Zero means every HTTP connection the queries opened was closed; a client that kept
        // pooled connections alive would fail here.
        assertEquals(0, established);
    }

    /**
     * Keeps the row order, unlike values, so ordering and paging can be asserted.
     */
    static List<String> clauEntitats(JSONArray rows) {
        return rows.toList().stream().map(row -> ((java.util.Map<?, ?>) row).get("clauEntitat").toString()).toList();
    }
}
