package cat.atc.graphs.api.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cat.atc.graphs.stubs.GraphStubServers;

import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the MongoDB and Neo4j stand-ins of stubs/ once per run, seeded with
 * stubs/data/config_api_grafos.json and stubs/data/graph.cypher, and reads the replies.
 */
abstract class GraphTestSupport {

    @BeforeAll
    static void startStandIns() throws Exception {
        GraphStubServers.start();
    }

    static JSONObject ok(String reply) {
        JSONObject result = new JSONObject(reply);
        assertEquals("OK", result.getString("codiRetorn"), reply);
        return result;
    }

    static void assertKo(String errorCode, String reply) {
        JSONObject result = new JSONObject(reply);
        assertEquals("KO", result.getString("codiRetorn"), reply);
        assertEquals(errorCode, result.getJSONObject("error").getString("codiError"), reply);
    }

    /** The values of key in each object of array, sorted. */
    static Set<String> values(JSONArray array, String key) {
        Set<String> values = new TreeSet<>();
        for (int i = 0; i < array.length(); i++) {
            values.add(array.getJSONObject(i).get(key).toString());
        }
        return values;
    }

    /** The ids of the entities of codiEntitat under one document entry of getRelations. */
    static Set<String> ids(JSONObject documentEntry, String codiEntitat) {
        JSONArray entitats = documentEntry.getJSONArray("entitats");
        for (int i = 0; i < entitats.length(); i++) {
            if (codiEntitat.equals(entitats.getJSONObject(i).getString("codiEntitat"))) {
                return new TreeSet<>(entitats.getJSONObject(i).getJSONArray("ids").toList().stream().map(Object::toString).toList());
            }
        }
        return Set.of();
    }
}
