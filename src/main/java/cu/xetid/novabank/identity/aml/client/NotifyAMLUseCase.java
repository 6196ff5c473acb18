/*
 * Sends events to the Marble AML server over HTTP. A Builder collects the API key, the base URL
 * and two endpoint paths. sendDecision posts an event to the decision endpoint and parses the
 * reply into a DecisionResponse. ingest posts to the ingest endpoint plus the event type. Both go
 * through post, which serializes only the event's fields as JSON, adds the X-API-Key header and
 * turns any non-2xx status into an IOException. The Gson and HttpClient instances are static and
 * shared by every client.
 */
package cu.xetid.novabank.identity.aml.client;

import com.google.gson.Gson;

import cu.xetid.novabank.identity.aml.client.entity.DecisionResponse;
import cu.xetid.novabank.identity.aml.client.entity.GenericEventModel;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

// Cliente del servidor AML (Marble): decisiones e ingestión de eventos
public class NotifyAMLUseCase {

    private static final Gson GSON = new Gson();
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private final String apiKey;
    private final String baseUrl;
    private final String decisionEndpoint;
    private final String ingestEndpoint;

    private NotifyAMLUseCase(Builder builder) {
        this.apiKey = builder.apiKey;
        this.baseUrl = builder.baseUrl;
        this.decisionEndpoint = builder.decisionEndpoint;
        this.ingestEndpoint = builder.ingestEndpoint;
    }

    public static Builder builder() {
        return new Builder();
    }

    public DecisionResponse sendDecision(GenericEventModel event) throws IOException, InterruptedException {
        return GSON.fromJson(post(decisionEndpoint, event), DecisionResponse.class);
    }

    // Marble: /ingestion/{object_type}
    public void ingest(GenericEventModel event) throws IOException, InterruptedException {
        // The type only goes into the path, not the body: with an ingest endpoint of /ingestion
        // and type events, the request goes to /ingestion/events.
        post(ingestEndpoint + "/" + event.getType(), event);
    }

    private String post(String endpoint, GenericEventModel event) throws IOException, InterruptedException {
        // baseUrl and endpoint are joined by plain concatenation, so any slash between them must
        // come from the configured values, and an unset field turns into the text null inside the
        // URI.
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + endpoint))
                .header("Content-Type", "application/json")
                .header("X-API-Key", apiKey)
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(event.getFields())))
                .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        // Integer division keeps the hundreds digit, so 200 and 204 give 2 and pass, while 302 and
        // 500 give 3 and 5 and throw.
        if (response.statusCode() / 100 != 2) {
            throw new IOException("El servidor AML respondio " + response.statusCode() + " en " + endpoint);
        }
        return response.body();
    }

    /**
     * Setters can be called in any order, and build does not check that any field was set.
     */
    public static class Builder {
        private String apiKey;
        private String baseUrl;
        private String decisionEndpoint;
        private String ingestEndpoint;

        public Builder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder decisionEndpoint(String decisionEndpoint) {
            this.decisionEndpoint = decisionEndpoint;
            return this;
        }

        public Builder ingestEndpoint(String ingestEndpoint) {
            this.ingestEndpoint = ingestEndpoint;
            return this;
        }

        public NotifyAMLUseCase build() {
            return new NotifyAMLUseCase(this);
        }
    }
}
