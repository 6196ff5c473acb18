/*
 * Holds the Marble decision reply, which Gson fills by field name, with trigger_object mapped to
 * triggerObject; a missing score stays null because it is a Double. Only the trigger object has a
 * getter, and toString prints all four fields.
 */
package cu.xetid.novabank.identity.aml.client.entity;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

// Decisión de Marble tal como la responde el servidor
public class DecisionResponse {

    private String id;
    private String outcome;
    private Double score;

    @SerializedName("trigger_object")
    private Map<String, Object> triggerObject;

    public Map<String, Object> getTriggerObject() {
        return triggerObject;
    }

    @Override
    public String toString() {
        return "DecisionResponse{id=" + id + ", outcome=" + outcome + ", score=" + score
                + ", trigger_object=" + triggerObject + "}";
    }
}
