/*
 * Registers one new AuthnAMLAuditEventHandler with the OSGi bundle context under the
 * PostAuthenticationHandler interface name when the component activates; immediate = true
 * activates it as soon as the component is satisfied rather than on first lookup.
 */
package cu.xetid.novabank.identity.aml.audit.authn.handler;

import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.wso2.carbon.identity.application.authentication.framework.handler.request.PostAuthenticationHandler;

// Registra el handler en el servidor de identidad como servicio PostAuthenticationHandler
@Component(name = "cu.xetid.novabank.identity.aml.audit.authn.handler", immediate = true)
public class AuthnAMLAuditEventHandlerServiceComponent {

    @Activate
    protected void activate(ComponentContext context) {
        // The service is registered with null properties, so it carries no ranking or extra
        // attributes.
        context.getBundleContext().registerService(PostAuthenticationHandler.class.getName(),
                new AuthnAMLAuditEventHandler(), null);
    }
}
