package cu.xetid.novabank.identity.aml.audit.authn.handler.utils;

import cu.xetid.novabank.identity.aml.client.entity.EventBuilder;
import cu.xetid.novabank.identity.aml.client.entity.GenericEventModel;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.wso2.carbon.identity.application.authentication.framework.context.AuthenticationContext;
import org.wso2.carbon.identity.application.authentication.framework.model.AuthenticatedUser;

/**
 * Collects request and context data into the login event sent to AML. Missing values become
 * NOT_AVAILABLE rather than null, except entity_id and scenario_id.
 */
public class AuthDataExtractor {

    // ============================================
    // Constantes y configuración global
    // ============================================
    
    public static final String NOT_AVAILABLE = "N/A";

    // ============================================
    // Métodos auxiliares - Extracción de datos
    // ============================================

    public GenericEventModel extract(HttpServletRequest request, AuthenticationContext context, Properties props) {
        if (request == null || context == null) {
            throw new IllegalArgumentException("La `request` y el `context` no deberian ser nulas.");
        }

        // 1. Extraer datos base usando los métodos existentes
        AuthenticatedUser authenticatedUser = context.getLastAuthenticatedUser();
        // Without a user name, object_id becomes NOT_AVAILABLE and the handler drops the event.
        String uid = (authenticatedUser != null && authenticatedUser.getUserName() != null)
                        ? authenticatedUser.getUserName()
                        : NOT_AVAILABLE;

        Map<String, Object> requestInfo = extractRequestInfo(request);
        Map<String, Object> contextInfo = extractContextInfo(request, context);

        // 2. Construir el contenido del Trigger Object usando HashMap
        // HashMap acepta valores null sin lanzar excepciones, a diferencia de Map.of()
        Map<String, Object> trigger = new HashMap<>();
        trigger.put("action_type", "login");
        trigger.put("device_fingerprint", requestInfo.get("deviceFingerprint"));
        // The cast and unboxing cannot fail because extractRequestInfo always stores a primitive
        // boolean here.
        trigger.put("device_type", (Boolean) requestInfo.get("isFromMobile") ? "mobile" : "web");
        trigger.put("entity_id", contextInfo.get("serviceProviderId"));
        trigger.put("event_type", "action");
        trigger.put("user_agent", requestInfo.get("userAgent"));
        trigger.put("ip_address", requestInfo.get("ipAddress"));
        trigger.put("object_id", uid);
        trigger.put("session_data_key", requestInfo.get("sessionDataKey"));

        // 3. Formatear la fecha usando DateTimeFormatter
        String formattedDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .format(new Date().toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDateTime());
        // Local time in the JVM default zone with no offset, so the value depends on the server's
        // zone setting.
        trigger.put("updated_at", formattedDate);

        // 4. Empaquetar todo en GenericEventModel mediante el Builder Fluent
        return EventBuilder.of("user_login")
                .with("object_type", "events")
                .with("scenario_id", props.getProperty("aml.model.scenarioId"))
                .with("trigger_object", trigger)
                .build();
    }

    public Map<String, Object> extractRequestInfo(HttpServletRequest request) {
        String ipAddr = extractIpAddress(request);
        String userAgent = Optional.ofNullable(request.getHeader("User-Agent")).orElse(NOT_AVAILABLE);

        // "?1" is the client-hint form of true. Otherwise user-agent substrings decide;
        // NOT_AVAILABLE lowercases to "n/a" and matches none of them.
        boolean isFromMobile = "?1".equals(request.getHeader("sec-ch-ua-mobile"))
                || Optional.of(userAgent)
                        .map(String::toLowerCase)
                        .map(ua -> ua.contains("android") || ua.contains("iphone") || ua.contains("mobile"))
                        .orElse(false);

        // SHA-256 of "userAgent|ip" as 64 lowercase hex characters. The same browser coming from
        // another IP gets a different fingerprint.
        String deviceFingerprint = createDeviceHash(userAgent, ipAddr);
        String sessionDataKey = Optional.ofNullable(request.getParameter("sessionDataKey")).orElse(NOT_AVAILABLE);

        Map<String, Object> data = new HashMap<>();
        data.put("ipAddress", ipAddr);
        data.put("userAgent", userAgent);
        data.put("isFromMobile", isFromMobile);
        data.put("deviceFingerprint", deviceFingerprint);
        data.put("sessionDataKey", sessionDataKey);

        return data;
    }

    public Map<String, Object> extractContextInfo(HttpServletRequest request, AuthenticationContext context) {
        // Datos principales
        String spId = context.getRelyingParty();
        String spName = context.getServiceProviderName();

        String redirectUri = AuthDataExtractor.NOT_AVAILABLE; // Valor por defecto

        // 1. Obtener el array de parámetros directamente del request
        String[] redirs = request.getParameterValues("redirect_uri");

        // 2. Usar el primer valor solo si no es null ni está en blanco
        if (redirs != null && redirs.length > 0 && redirs[0] != null && !redirs[0].trim().isEmpty()) {
            // Only the first redirect_uri value is used, and any further values are ignored.
            redirectUri = redirs[0].trim();
        }

        // 3. Propiedades SSL y Claims
        Map<String, String> spClaimValues = Optional
                .ofNullable(context.getProperty("UNFILTERED_SP_CLAIM_VALUES"))
                .filter(Map.class::isInstance)
                .map(m -> (Map<String, String>) m)
                .orElse(Collections.emptyMap());

        // Only the claim names are kept, not their values.
        List<String> reqClaims = new ArrayList<>(spClaimValues.keySet());

        // Uses an empty string, not NOT_AVAILABLE, when there is no TLS session id.
        String sslSessionId = Optional
                .ofNullable(request.getAttribute("javax.servlet.request.ssl_session_id"))
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .orElse("");

        Map<String, Object> data = new HashMap<>();
        data.put("serviceProviderId", spId);
        data.put("serviceProviderName", spName);
        data.put("redirectUri", redirectUri);
        data.put("sslSessionId", sslSessionId);
        data.put("requestedClaims", reqClaims);

        return data;
    }

    // ============================================
    // Métodos auxiliares - Extracción IP
    // ============================================

    private String extractIpAddress(HttpServletRequest request) {
        // Verificar X-Forwarded-For solo si la petición llega de un proxy interno (load balancers)
        String xForwardedFor = request.getHeader("X-Forwarded-For");
        // X-Forwarded-For is honoured only when the direct peer is private or loopback; otherwise
        // the header is ignored and the peer address is used.
        if (xForwardedFor != null && !xForwardedFor.isEmpty() && isInternalProxy(request.getRemoteAddr())) {
            // Tomar, desde la derecha, la primera IP que no sea de un proxy interno (cliente original)
            String[] hops = xForwardedFor.split(",");
            for (int i = hops.length - 1; i >= 0; i--) {
                if (i == 0 || !isInternalProxy(hops[i].trim())) {
                    return hops[i].trim();
                }
            }
        }

        String addr = request.getRemoteAddr();
        return addr != null ? addr : NOT_AVAILABLE;
    }

    private static boolean isInternalProxy(String ip) {
        // Matches the whole string against IPv4 10/8, 127/8, 192.168/16, 172.16–172.31, and IPv6
        // loopback in both notations. An address carrying a port does not match.
        return ip != null && ip.matches("(10|127)\\..*|192\\.168\\..*|172\\.(1[6-9]|2\\d|3[01])\\..*|::1|0:0:0:0:0:0:0:1");
    }

    // ============================================
    // Métodos auxiliares - Huella del dispositivo
    // ============================================

    private String createDeviceHash(String... components) {
        // 1. Unimos todos los componentes con nuestro separador
        String input = String.join("|", components);

        try {
            // 2. Obtenemos la instancia del algoritmo de hashing SHA-256
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            // 3. Calculamos el hash (convirtiendo el String a Bytes usando UTF-8)
            byte[] hashedBytes = digest.digest(input.getBytes(StandardCharsets.UTF_8));

            // 4. Convertimos los bytes a su representación en Hexadecimal
            StringBuilder hexString = new StringBuilder();
            for (byte b : hashedBytes) {
                // %02x asegura que cada byte ocupe 2 caracteres hex (ej. 0a, ff, 1b)
                hexString.append(String.format("%02x", b));
            }

            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            // Retornamos un valor seguro de fallback.
            return "HASH_ERROR";
        }
    }

}
