/*
 * Event whose read-only field map is a copy kept in the original order, so later changes to the
 * map passed in do not reach it.
 */
package cu.xetid.novabank.identity.aml.client.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

// Evento genérico para el AML: su tipo y sus campos
public class GenericEventModel {

    private final String type;
    private final Map<String, Object> fields;

    /**
     * Package-private, so outside this package events are created through EventBuilder.
     */
    GenericEventModel(String type, Map<String, Object> fields) {
        this.type = type;
        this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    public Object get(String key) {
        return fields.get(key);
    }
}
