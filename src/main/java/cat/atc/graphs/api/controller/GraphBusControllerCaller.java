/*
 * Runs a manual check of countRelationshipsEntitat: it builds a request with an entity key, an
 * entity code and a list of entity codes, calls the controller for the dev environment and prints
 * the returned JSON.
 */
package cat.atc.graphs.api.controller;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphBusControllerCaller {

    public static void main(String[] args) {
        JSONObject request = new JSONObject();
        request.put("clauEntitat", "1|6267963");
        request.put("codiEntitat", "13");
        JSONArray listCodiEntitats = new JSONArray("['12', '11', '18', '19', '80', '81', '99']");
        request.put("listCodiEntitats", listCodiEntitats);

        String res = GraphBusController.countRelationshipsEntitat(request.toString(), "dev");
        System.out.println("Result: " + res);
    }
}
