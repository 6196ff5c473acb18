/*
 * Runs after authentication to report the login to an AML service, and never changes the login
 * outcome. handle loads marble.properties, builds the event through AuthDataExtractor, and drops
 * it when the request has no redirect_uri or no user name was resolved. Otherwise it builds a
 * NotifyAMLUseCase client from the properties, sends the event for a decision, then ingests the
 * decision's trigger object as a second event. Any exception is logged as a warning and the flow
 * still completes.
 */
package cu.xetid.novabank.identity.aml.audit.authn.handler;

import cu.xetid.novabank.identity.aml.audit.authn.handler.utils.AuthDataExtractor;
import cu.xetid.novabank.identity.aml.audit.authn.handler.utils.BundlePropertiesLoader;
import cu.xetid.novabank.identity.aml.client.NotifyAMLUseCase;
import cu.xetid.novabank.identity.aml.client.entity.DecisionResponse;
import cu.xetid.novabank.identity.aml.client.entity.EventBuilder;
import cu.xetid.novabank.identity.aml.client.entity.GenericEventModel;

import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.wso2.carbon.identity.application.authentication.framework.context.AuthenticationContext;
import org.wso2.carbon.identity.application.authentication.framework.handler.request.AbstractPostAuthnHandler;
import org.wso2.carbon.identity.application.authentication.framework.handler.request.PostAuthnHandlerFlowStatus;

public class AuthnAMLAuditEventHandler extends AbstractPostAuthnHandler {

    private static final Log log = LogFactory.getLog(AuthnAMLAuditEventHandler.class);
    /**
     * Looked up as a resource through BundlePropertiesLoader's class loader, so the file must be
     * packaged with the bundle.
     */
    private static final String MARBLE_PROPS_FILE = "marble.properties";

    @Override
    public String getName() {
        return "AuthnAMLAuditEventHandler";
    }

    @Override
    public PostAuthnHandlerFlowStatus handle(HttpServletRequest request, HttpServletResponse response, AuthenticationContext context) {
        try {
            Properties props = loadProperties(MARBLE_PROPS_FILE);
            // Only the exact lowercase value "true" turns debug logging on; "TRUE" or a missing
            // key leaves it off.
            final boolean DEBUG = props.getProperty("debug", "false").equals("true");

            GenericEventModel authEvent = getAuthEventInfo(request, context, props);

            // 1. Doble extracción para validación previa
            Map<String, Object> contextInfo = new AuthDataExtractor().extractContextInfo(request, context);
            // extractContextInfo always stores a non-null redirectUri, defaulting to NOT_AVAILABLE
            // when redirect_uri is absent or blank, so toString cannot fail here.
            String redirectUri = contextInfo.get("redirectUri").toString();
            Object triggerObject = authEvent.get("trigger_object");

            boolean isRedirectUnavailable = AuthDataExtractor.NOT_AVAILABLE.equals(redirectUri);

            // object_id holds the authenticated user name, or NOT_AVAILABLE when none was
            // resolved; the check runs only when trigger_object is a Map.
            boolean isTriggerObjectUnavailable = false;
            if (triggerObject instanceof Map) {
                Object objectId = ((Map<?, ?>) triggerObject).get("object_id");
                isTriggerObjectUnavailable = AuthDataExtractor.NOT_AVAILABLE.equals(objectId);
            }

            // Si CUALQUIERA de las condiciones se cumple, ignoramos el evento.
            if (isRedirectUnavailable || isTriggerObjectUnavailable) {
                // Skipped events still return SUCCESS_COMPLETED, so authentication goes on
                // unaffected.
                return PostAuthnHandlerFlowStatus.SUCCESS_COMPLETED;
            }

            // 2. Crear cliente con configuración de Marble
            NotifyAMLUseCase notifier = NotifyAMLUseCase.builder()
                    .apiKey(props.getProperty("aml.apiKey"))
                    .baseUrl(props.getProperty("aml.baseUrl"))
                    .decisionEndpoint(props.getProperty("aml.endpoints.decisions"))
                    .ingestEndpoint(props.getProperty("aml.endpoints.ingest"))
                    .build();

            // The decision must come first because its trigger object becomes the payload of the
            // ingest event below.
            DecisionResponse decisionResponse = notifier.sendDecision(authEvent);

            // 3. Luego ingestar el evento
            GenericEventModel authEventObject = EventBuilder.of("events")
                    .withPayload(decisionResponse.getTriggerObject())
                    .build();

            notifier.ingest(authEventObject);

            if (DEBUG) {
                log.info(decisionResponse.toString());
                log.info("El evento de autenticacion fue enviado al servidor AML con exito.");
            }

        } catch (Exception e) {
            // Catching everything keeps AML or configuration failures from blocking login; only
            // the message is logged, with no stack trace.
            log.warn("Error ocurrido en el proceso de envio de analiticas sobre autenticacion al AML: " + e.getMessage());
        }

        return PostAuthnHandlerFlowStatus.SUCCESS_COMPLETED;
    }

    private GenericEventModel getAuthEventInfo(HttpServletRequest request, AuthenticationContext context, Properties props) {
        return new AuthDataExtractor().extract(request, context, props);
    }

    // Método para cargar propiedades; la API Key de AML es obligatoria
    private Properties loadProperties(String fileName) {
        // Set before loading so the loader's errors go to this handler's log; the logger is
        // static, so it is shared by all callers.
        BundlePropertiesLoader.setLogger(log);
        Properties props = BundlePropertiesLoader.loadProperties(fileName);
        // A missing aml.apiKey throws NullPointerException here, which handle catches and logs as
        // a warning.
        Objects.requireNonNull(props.getProperty("aml.apiKey"), "AML API Key es obligatoria");

        return props;
    }
}
