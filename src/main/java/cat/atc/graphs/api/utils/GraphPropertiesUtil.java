/*
 * Loads the classpath resource grafos_config.properties once into a lazily created shared instance
 * and serves lookups by key from it. The env argument is kept only for log messages and selects
 * nothing.
 */
package cat.atc.graphs.api.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GraphPropertiesUtil {
	private static final Logger LOGGER = Logger.getLogger(GraphPropertiesUtil.class.getName());
	
	private final Properties properties;
	private final String env;
	private static GraphPropertiesUtil instance;
	
	
	/**
	 * The first caller's env is kept: after getGraphPropertiesUtil("PRE"), a call with "PRO"
	 * returns the same instance, still logged as PRE.
	 */
	public static GraphPropertiesUtil getGraphPropertiesUtil(String env) {
		if (instance == null) {
			instance = new GraphPropertiesUtil(env);
		}
		
		return instance;
	}

	public String getProperty(String nameProperty){
		LOGGER.log(Level.WARNING, String.format("USO info -- INIT getProperty nameProperty %s env %s.", 
				nameProperty, env));
				
		// Only the empty string is rejected; a key that is not defined returns null from the
		// lookup below, so callers must handle null.
		if("".equalsIgnoreCase(nameProperty)) {
			LOGGER.log(Level.SEVERE, "GRAPH ERROR: nameProperty must be informed");
			throw new RuntimeException("nameProperty must be informed");
		}
		
		if(properties == null) {
			LOGGER.log(Level.SEVERE, "GRAPH ERROR: Error in initaialization/state of GraphPropertiesUtil");
			throw new RuntimeException("Error in initaialization/state of GraphPropertiesUtil");
		}
		
		String propContent = properties.getProperty(nameProperty);
		
		LOGGER.log(Level.WARNING,String.format("USO debug -- END getProperty nameProperty %s in env %s", nameProperty, env) );
		return propContent;
 
	}
	
	private GraphPropertiesUtil(String env) {
		this.env = env;
		Properties prop = new Properties();
		
		// A missing resource gives a null stream, and Properties.load then throws
		// NullPointerException, which the IOException handler below does not catch.
		try (InputStream input = getClass().getClassLoader().getResourceAsStream("grafos_config.properties")) {
			

			// load a properties file
			prop.load(input);
			
			properties = prop;

		} catch (IOException ex) {
			LOGGER.log(Level.SEVERE, "GRAPH ERROR: Error reading properties file grafos_config.properties");	
			throw new RuntimeException("ERROR loading grafos_config.properties", ex);
		}
		
			
		
	}

}
