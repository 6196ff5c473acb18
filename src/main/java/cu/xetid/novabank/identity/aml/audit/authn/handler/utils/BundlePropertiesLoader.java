/*
 * Reads a properties file from this class loader's resources and returns it, reporting problems
 * only through an optional static logger.
 */
package cu.xetid.novabank.identity.aml.audit.authn.handler.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;

public class BundlePropertiesLoader {
    /**
     * Static and shared by all callers; while it is null, missing-file and read errors pass
     * silently.
     */
    private static Log log;
    
    public static Properties loadProperties(String fileName) {
        Properties props = new Properties();
        
        // Usa el ClassLoader de esta clase para cargar desde el JAR
        try (InputStream input = BundlePropertiesLoader.class
                .getClassLoader()
                .getResourceAsStream(fileName)) {
            
            if (input == null) {
                if(log != null) {
                    log.error("Archivo no encontrado: " + fileName);
                }
                // A missing resource yields an empty Properties, so callers see every key as
                // absent instead of getting an exception.
                return props;
            }
            
            props.load(input);
            
        } catch (IOException e) {
            if(log != null) {
                log.error("Error de lectura: " + fileName, e);
            }
        }
        
        return props;
    }
    
    // Método opcional para configurar un logger externo
    public static void setLogger(Log log) {
        BundlePropertiesLoader.log = log;
    }
}
