/*
 * Exposes static entry points that take a JSON request string and an environment name, validate
 * the request, run the matching graph query and return the service's JSON text. Each entry point
 * lowercases env first. The last three entry points delegate to methodSelector with an operation
 * name, while the first three inline the same validate-then-query sequence. Any GraphAtcException
 * is logged and turned into a KO envelope carrying the exception's error code and API message, so
 * callers get a string instead of that exception. No state is kept between calls apart from the
 * shared logger.
 */
package cat.atc.graphs.api.controller;

import cat.atc.graphs.api.services.GraphQueryService;
import cat.atc.graphs.api.utils.GraphAtcException;
import cat.atc.graphs.api.utils.validators.GraphCountRelationshpsRequestValidator;
import cat.atc.graphs.api.utils.validators.GraphDocumentsServicesRequestValidator;
import cat.atc.graphs.api.utils.validators.GraphRelationsMultiLevelRequestValidator;
import cat.atc.graphs.api.utils.validators.GraphRequestValidator;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Clase que permite exponer los métodos para las consultas de las Apis de Nodos
 *
 */
public class GraphBusController {

    /**
     * Shared by every method; entry messages are logged at WARNING level whatever their text says,
     * so they pass the default INFO threshold.
     */
    private static final Logger LOGGER = Logger.getLogger(GraphBusController.class.getName());

    /**
     * Validation runs before the service is built, so a malformed request fails in
     * checkRequestFormat and never reaches proceduresOfPerson.
     */
    public static String groupedProceduresOfPerson(String jsonRequest, String env) {
        LOGGER.log(Level.WARNING, String.format("USO WARNING -- INIT groupedProceduresOfPerson jsonRequest %s, env: %s", jsonRequest, env));
        // A null env throws NullPointerException here, outside the try block, so it propagates
        // instead of becoming a KO response; lowercasing makes "DEV" and "dev" select the same
        // environment.
        env = env.toLowerCase();
        String result;
        JSONObject resultFormat, resultContent;
        try {
            GraphRequestValidator validator = new GraphRequestValidator();
            validator.checkRequestFormat(jsonRequest, env);

            GraphQueryService service = new GraphQueryService();
            result = service.proceduresOfPerson(jsonRequest, env);

        } catch (GraphAtcException e) {
            LOGGER.log(Level.SEVERE, "Exception:", e);

            // Builds {"codiRetorn":"KO","error":{"codiError":code,"missatgeError":message}}; only
            // GraphAtcException is caught, so other runtime exceptions from the validator or
            // service propagate to the caller.
            resultFormat = new JSONObject();
            resultFormat.put("codiRetorn", "KO");

            resultContent = new JSONObject();
            resultContent.put("codiError", e.getErrorCode());
            resultContent.put("missatgeError", e.getApiMessage());

            resultFormat.put("error", resultContent);

            result = resultFormat.toString();
        }
        return result;
    }


    /**
     * Same flow as groupedProceduresOfPerson, but the request is checked by the multi-level
     * relations validator before getRelations runs.
     */
    public static String getRelations(String jsonRequest, String env) {
        LOGGER.log(Level.WARNING, String.format("USO info -- INIT getRelations jsonRequest %s, env: %s", jsonRequest, env));
        env = env.toLowerCase();
        String result;
        JSONObject resultFormat, resultContent;
        try {
            GraphRelationsMultiLevelRequestValidator validator = new GraphRelationsMultiLevelRequestValidator();
            validator.checkRequestFormat(jsonRequest, env);

            GraphQueryService service = new GraphQueryService();
            result = service.getRelations(jsonRequest, env);

        } catch (GraphAtcException e) {
            LOGGER.log(Level.SEVERE, "Exception:", e);

            resultFormat = new JSONObject();
            resultFormat.put("codiRetorn", "KO");

            resultContent = new JSONObject();
            resultContent.put("codiError", e.getErrorCode());
            resultContent.put("missatgeError", e.getApiMessage());

            resultFormat.put("error", resultContent);

            result = resultFormat.toString();
        }
        return result;
    }

    /**
     * No validator is called here; the raw request goes straight to the service, and a KO response
     * arises only from a GraphAtcException that the service throws.
     */
    public static String getRelationsPadronVehicles(String jsonRequest, String env) {
        LOGGER.log(Level.WARNING, String.format("USO WARNING -- INIT getRelationsPadronVehicles jsonRequest %s, env: %s", jsonRequest, env));
        env = env.toLowerCase();

        String result;
        JSONObject resultFormat, resultContent;
        try {

            GraphQueryService service = new GraphQueryService();
            result = service.getRelationsPadronVehicles(jsonRequest, env);

        } catch (GraphAtcException e) {
            LOGGER.log(Level.SEVERE, "Exception:", e);

            resultFormat = new JSONObject();
            resultFormat.put("codiRetorn", "KO");

            resultContent = new JSONObject();
            resultContent.put("codiError", e.getErrorCode());
            resultContent.put("missatgeError", e.getApiMessage());

            resultFormat.put("error", resultContent);

            result = resultFormat.toString();
        }
        return result;

    }


	/**
	 * Validation, the query and error wrapping all happen in methodSelector under the operation
	 * name set below.
	 */
	public static String countRelationshipsEntitat(String jsonRequest, String env) {
		LOGGER.log(Level.WARNING, String.format("USO WARNING -- INIT countRelationshipsEntitat jsonRequest %s, env: %s", jsonRequest, env));
		System.out.println("countRelationshipsEntitat: " + jsonRequest +" " + env );
		env = env.toLowerCase();
		String invokeMethodName = "countRelationshipsEntitat";
		return methodSelector(invokeMethodName, jsonRequest, env);
	}

	public static String getNodesRelatedWithDocument(String jsonRequest, String env) {
		LOGGER.log(Level.WARNING, String.format("USO WARNING -- INIT getNodesRelatedWithDocument jsonRequest %s, env: %s", jsonRequest, env));
		env = env.toLowerCase();
		String invokeMethodName = "getNodesRelatedWithDocument";
		return methodSelector(invokeMethodName, jsonRequest, env);
	}


	public static String getDocumentsByEntitatOrPerson(String jsonRequest, String env) {
		LOGGER.log(Level.WARNING, String.format("USO WARNING -- INIT getDocumentsWithEntOrPerson jsonRequest %s, env: %s", jsonRequest, env));
		env = env.toLowerCase();
		// This operation name differs from the method's own name and must match a case label in
		// methodSelector exactly; any other string falls to the default GR000 reply.
		String invokeMethodName = "getDocumentsWithEntOrPerson";
		return methodSelector(invokeMethodName, jsonRequest, env);
	}


	// Validates the request and runs the query matching the operation name; unknown names yield a KO response
	private static String methodSelector(String invokeMethodName, String jsonRequest, String env){
		LOGGER.log(Level.WARNING, String.format("USO debug -- INIT methodSelector methodSelector: %s, jsonRequest %s, env: %s", invokeMethodName, jsonRequest, env));
		JSONObject resultFormat, resultContent;
		// Used by the first two branches; the documents branch calls a static service method and
		// does not use this instance.
		GraphQueryService service = new GraphQueryService();
		try {
			switch (invokeMethodName){
				case "countRelationshipsEntitat" :
					// Called statically; if it throws GraphAtcException the count query is skipped
					// and the catch below builds the KO reply.
					GraphCountRelationshpsRequestValidator.checkRequestFormat(jsonRequest, env);

					String resultCountRelations = service.getCountRelationshipsEntitat(jsonRequest, env);
					LOGGER.log(Level.WARNING, String.format("USO info -- INIT methodSelector methodSelector: %s, jsonRequest %s, env: %s", invokeMethodName, jsonRequest, env));
					return resultCountRelations;
				case "getNodesRelatedWithDocument" :
					GraphDocumentsServicesRequestValidator.checkRequestFormatNodesRelatedWithDocument(jsonRequest, env);
					String resultGetNodesRelatedWithDocument = service.getNodesRelatedWithDocument(jsonRequest, env);
					LOGGER.log(Level.WARNING, String.format("USO WARNING -- INIT getNodesRelatedWithDocument result %s", resultGetNodesRelatedWithDocument));
					return resultGetNodesRelatedWithDocument;
				case "getDocumentsWithEntOrPerson" :
					GraphDocumentsServicesRequestValidator.checkRequestFormatDocsRelatedWithEntOrPer(jsonRequest, env);

					String resultGetDocsRelatedWithEntOrPer = GraphQueryService.getDocumentsWithEntOrPerson(jsonRequest, env);
					LOGGER.log(Level.WARNING, String.format("USO WARNING -- END getDocumentsWithEntitatOrPerson result %s ", resultGetDocsRelatedWithEntOrPer));
					return resultGetDocsRelatedWithEntOrPer;
				// Builds a KO reply with the fixed code GR000 instead of throwing, and logs
				// nothing for the unknown operation name.
				default:
					resultFormat = new JSONObject();
					resultFormat.put("codiRetorn", "KO");

					resultContent = new JSONObject();
					resultContent.put("codiError", "GR000");
					resultContent.put("missatgeError", "Error desconegut default");

					resultFormat.put("error", resultContent);

					return resultFormat.toString();
			}
		}catch (GraphAtcException e) {
			LOGGER.log(Level.SEVERE, "Exception:", e);

			// Same envelope shape the public methods build, so callers see one error format
			// whichever path produced it.
			resultFormat = new JSONObject();
			resultFormat.put("codiRetorn", "KO");

			resultContent = new JSONObject();
			resultContent.put("codiError", e.getErrorCode());
			resultContent.put("missatgeError", e.getApiMessage());

			resultFormat.put("error", resultContent);
			return resultFormat.toString();
		}

	}



}
