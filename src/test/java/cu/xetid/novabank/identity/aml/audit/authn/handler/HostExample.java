/*
 * activateBundle passes the component dynamic proxies and keeps whatever it registers, keyed by
 * interface name. context and request build the two inputs the handler reads: an authenticated
 * subject with relying party novabank-web, and a POST to /commonauth with redirect_uri,
 * sessionDataKey, User-Agent and X-Forwarded-For. main chains these three to call the registered
 * handler once and prints the flow status it returns. The tests reuse the same three helpers.
 */
package cu.xetid.novabank.identity.aml.audit.authn.handler;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.wso2.carbon.identity.application.authentication.framework.context.AuthenticationContext;
import org.wso2.carbon.identity.application.authentication.framework.handler.request.PostAuthenticationHandler;
import org.wso2.carbon.identity.application.authentication.framework.model.AuthenticatedUser;

// Ejemplo que hace el papel del servidor de identidad (no disponible aquí): activa el componente OSGi,
// arma un login y llama al handler registrado.
// Uso: <usuario> <redirect_uri> <user-agent> <ip>
public class HostExample {

    // Activa el componente con un ComponentContext y un BundleContext sustitutos; devuelve los servicios registrados
    public static Map<String, Object> activateBundle() {
        Map<String, Object> services = new HashMap<>();
        BundleContext bundleContext = (BundleContext) Proxy.newProxyInstance(HostExample.class.getClassLoader(),
                new Class<?>[]{BundleContext.class}, (proxy, method, args) -> {
                    // Only registerService is recorded, as interface name to service object; every
                    // other BundleContext call returns null, including the ServiceRegistration
                    // that registerService would normally return.
                    if (method.getName().equals("registerService")) {
                        services.put((String) args[0], args[1]);
                    }
                    return null;
                });
        ComponentContext componentContext = (ComponentContext) Proxy.newProxyInstance(
                HostExample.class.getClassLoader(), new Class<?>[]{ComponentContext.class},
                (proxy, method, args) -> method.getName().equals("getBundleContext") ? bundleContext : null);
        new AuthnAMLAuditEventHandlerServiceComponent().activate(componentContext);
        return services;
    }

    public static AuthenticationContext context(String user) {
        AuthenticatedUser subject = new AuthenticatedUser();
        subject.setUserName(user);
        AuthenticationContext context = new AuthenticationContext();
        context.setSubject(subject);
        // The tests expect the relying party to appear as entity_id in the audit event.
        context.setRelyingParty("novabank-web");
        return context;
    }

    public static MockHttpServletRequest request(String redirectUri, String userAgent, String ip) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/commonauth");
        request.addParameter("redirect_uri", redirectUri);
        // A random key is generated for each request, so the tests read it back from the request
        // instead of fixing its value.
        request.addParameter("sessionDataKey", UUID.randomUUID().toString());
        request.addHeader("User-Agent", userAgent);
        // The ip argument goes into X-Forwarded-For unchanged, so a comma-separated list can be
        // passed, while the remote address keeps the mock's default.
        request.addHeader("X-Forwarded-For", ip);
        return request;
    }

    /**
     * args must hold at least four entries (user, redirect URI, user agent, IP), or indexing
     * throws ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception {
        PostAuthenticationHandler handler = (PostAuthenticationHandler) activateBundle()
                .get(PostAuthenticationHandler.class.getName());
        System.out.println(handler.handle(request(args[1], args[2], args[3]), new MockHttpServletResponse(),
                context(args[0])));
    }
}
