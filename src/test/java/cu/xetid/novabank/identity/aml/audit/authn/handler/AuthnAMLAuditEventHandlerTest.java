/*
 * Tests the post-authentication AML audit against a local HTTP server on the port from aml.baseUrl
 * in marble.properties. The server records each request's path, API key header and body, and
 * answers with a decision that echoes the posted trigger_object plus decision_id d-1. Each login
 * activates the component through HostExample, takes the registered handler and calls it with a
 * mock request and an authentication context for alice. The tests check the decision-then-ingest
 * order, that a blank redirect URI sends nothing, that an AML error still completes the login, and
 * how AuthDataExtractor picks the IP and device type.
 */
package cu.xetid.novabank.identity.aml.audit.authn.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import cu.xetid.novabank.identity.aml.audit.authn.handler.utils.AuthDataExtractor;
import cu.xetid.novabank.identity.aml.audit.authn.handler.utils.BundlePropertiesLoader;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.wso2.carbon.identity.application.authentication.framework.handler.request.PostAuthenticationHandler;
import org.wso2.carbon.identity.application.authentication.framework.handler.request.PostAuthnHandlerFlowStatus;

class AuthnAMLAuditEventHandlerTest {

    private static final Gson GSON = new Gson();
    private final Properties props = BundlePropertiesLoader.loadProperties("marble.properties");
    private final List<String[]> received = new ArrayList<>(); // ruta, X-API-Key, cuerpo
    /**
     * The server reads this on every response, so a test sets it before logging in to make the AML
     * answer with an error.
     */
    private int status = 200;
    private HttpServer aml;

    @BeforeEach
    void startAml() throws Exception {
        // Only the port comes from the configured base URL; the server listens on loopback, so the
        // configured host has to reach it there.
        int port = URI.create(props.getProperty("aml.baseUrl")).getPort();
        aml = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        aml.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(new String[]{exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders().getFirst("X-API-Key"), body});
            // The reply copies the trigger_object the handler sent and adds decision_id, which
            // lets the test check that the ingestion carries the returned object and not the sent
            // one.
            Map<String, Object> trigger = new HashMap<>(trigger(GSON.fromJson(body, Map.class)));
            trigger.put("decision_id", "d-1");
            byte[] answer = GSON.toJson(Map.of("id", "d-1", "outcome", "review", "score", 10,
                    "trigger_object", trigger)).getBytes(StandardCharsets.UTF_8);
            // Under status 500 the body is still written, but the client throws on the status
            // before the body is used.
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        aml.start();
    }

    @AfterEach
    void stopAml() {
        aml.stop(0);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> trigger(Map<?, ?> body) {
        // Returns an empty map when the body has no trigger_object; Gson decodes the nested object
        // as a Map.
        return body.containsKey("trigger_object") ? (Map<String, Object>) body.get("trigger_object") : Map.of();
    }

    /**
     * Each call activates a fresh component, so every login gets a new handler instance.
     */
    private PostAuthnHandlerFlowStatus login(MockHttpServletRequest request) throws Exception {
        PostAuthenticationHandler handler = (PostAuthenticationHandler) HostExample.activateBundle()
                .get(PostAuthenticationHandler.class.getName());
        return handler.handle(request, new MockHttpServletResponse(), HostExample.context("alice"));
    }

    @Test
    void auditedLoginSendsDecisionThenIngestsReturnedTriggerObject() throws Exception {
        MockHttpServletRequest request = HostExample.request("https://app/cb", "Mozilla/5.0 (iPhone)",
                "203.0.113.7, 10.0.0.1");
        assertEquals(PostAuthnHandlerFlowStatus.SUCCESS_COMPLETED, login(request));

        // Two requests are expected, in order: first the decision, then the ingestion built from
        // its response.
        assertEquals(2, received.size());
        assertEquals(props.getProperty("aml.endpoints.decisions"), received.get(0)[0]);
        assertEquals(props.getProperty("aml.apiKey"), received.get(0)[1]);
        Map<?, ?> decision = GSON.fromJson(received.get(0)[2], Map.class);
        assertEquals(props.getProperty("aml.model.scenarioId"), decision.get("scenario_id"));
        assertEquals("events", decision.get("object_type"));
        Map<String, Object> sent = trigger(decision);
        // updated_at must be formatted as yyyy-MM-dd HH:mm:ss; its actual value is reused in the
        // full comparison below because the clock is not fixed.
        assertTrue(sent.get("updated_at").toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Expected trigger: the first X-Forwarded-For entry as ip_address, mobile from the iPhone
        // user agent, the relying party as entity_id and the user name as object_id; the
        // fingerprint is fixed while sessionDataKey is random per request, so it must not depend
        // on that key.
        assertEquals(new HashMap<>(Map.of("action_type", "login", "event_type", "action", "object_id", "alice",
                "entity_id", "novabank-web", "ip_address", "203.0.113.7", "user_agent", "Mozilla/5.0 (iPhone)",
                "device_type", "mobile", "session_data_key", request.getParameter("sessionDataKey"),
                "device_fingerprint", "fe99a5f7d8eacbea1efbc7b449a2503335ce7a0c626539a8b36752e081253d93",
                "updated_at", sent.get("updated_at"))), sent);

        // The ingest path ends in /events, the object_type sent in the decision.
        assertEquals(props.getProperty("aml.endpoints.ingest") + "/events", received.get(1)[0]);
        assertEquals(props.getProperty("aml.apiKey"), received.get(1)[1]);
        // sent is a mutable HashMap copy, so adding decision_id gives exactly the trigger object
        // the server returned, which the ingest body must match.
        sent.put("decision_id", "d-1");
        assertEquals(sent, GSON.fromJson(received.get(1)[2], Map.class));
    }

    @Test
    void blankRedirectUriSendsNothing() throws Exception {
        // A blank redirect_uri makes the handler skip both AML calls while the login still
        // completes.
        MockHttpServletRequest request = HostExample.request("  ", "Mozilla/5.0", "203.0.113.7");
        assertEquals(PostAuthnHandlerFlowStatus.SUCCESS_COMPLETED, login(request));
        assertEquals(0, received.size());
    }

    @Test
    void amlErrorStillCompletesLoginAndIngestsNothing() throws Exception {
        // With a 500 the decision call fails, but the error does not reach the login result and no
        // ingestion follows.
        status = 500;
        MockHttpServletRequest request = HostExample.request("https://app/cb", "Mozilla/5.0", "203.0.113.7");
        assertEquals(PostAuthnHandlerFlowStatus.SUCCESS_COMPLETED, login(request));
        assertEquals(1, received.size());
        assertEquals(props.getProperty("aml.endpoints.decisions"), received.get(0)[0]);
    }

    @Test
    void componentRegistersHandlerAsPostAuthenticationHandler() {
        Object service = HostExample.activateBundle().get(PostAuthenticationHandler.class.getName());
        assertTrue(service instanceof AuthnAMLAuditEventHandler);
        // getName must return exactly AuthnAMLAuditEventHandler.
        assertEquals("AuthnAMLAuditEventHandler", ((AuthnAMLAuditEventHandler) service).getName());
    }

    @Test
    void extractorFallsBackToRemoteAddressAndDetectsDeviceType() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRemoteAddr("198.51.100.4");
        request.addHeader("User-Agent", "Mozilla/5.0 (X11; Linux)");
        // Without X-Forwarded-For the remote address is used, and a Linux desktop user agent is
        // not mobile.
        Map<String, Object> desktop = new AuthDataExtractor().extractRequestInfo(request);
        assertEquals("198.51.100.4", desktop.get("ipAddress"));
        assertEquals(false, desktop.get("isFromMobile"));

        request.addHeader("X-Forwarded-For", "6.6.6.6");
        assertEquals("198.51.100.4", new AuthDataExtractor().extractRequestInfo(request).get("ipAddress"));
        assertEquals("203.0.113.7", new AuthDataExtractor().extractRequestInfo(
                HostExample.request("https://app/cb", "Mozilla/5.0", "6.6.6.6, 203.0.113.7")).get("ipAddress"));

        // The client hint sec-ch-ua-mobile ?1 marks the request as mobile even with a desktop user
        // agent.
        request.addHeader("sec-ch-ua-mobile", "?1");
        assertEquals(true, new AuthDataExtractor().extractRequestInfo(request).get("isFromMobile"));
    }
}
