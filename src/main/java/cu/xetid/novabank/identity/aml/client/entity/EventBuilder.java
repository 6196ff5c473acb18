/*
 * Builds a GenericEventModel from a type and fields kept in insertion order; a key repeated
 * through with or withPayload overwrites the earlier value but keeps its first position.
 */
package cu.xetid.novabank.identity.aml.client.entity;

import java.util.LinkedHashMap;
import java.util.Map;

// Builder fluent de GenericEventModel
public class EventBuilder {

    private final String type;
    private final Map<String, Object> fields = new LinkedHashMap<>();

    private EventBuilder(String type) {
        this.type = type;
    }

    public static EventBuilder of(String type) {
        return new EventBuilder(type);
    }

    public EventBuilder with(String key, Object value) {
        fields.put(key, value);
        return this;
    }

    // Toma cada entrada del payload como un campo del evento
    public EventBuilder withPayload(Map<String, ?> payload) {
        fields.putAll(payload);
        return this;
    }

    /**
     * The event copies the map, so further calls on this builder do not change events it already
     * built.
     */
    public GenericEventModel build() {
        return new GenericEventModel(type, fields);
    }
}
