/*
 * Collects a JSON API reply: named payload values go straight into one JsonObject, while error
 * state is kept aside as a generic text plus a set of declared per-field flags. isError derives
 * the overall status from both, and toJson then stamps that status onto the same object it
 * returns, adding the text and all flags only on error.
 */
package com.galnemex.agentcontroller.apilib;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import java.util.HashMap;

public class JsonApiResponse {
    private String genericErrorText = "";
    /**
     * Keys are the error field names declared at construction; each starts FALSE and can only be
     * flipped to TRUE, never back.
     */
    private HashMap<String, Boolean> errorFieldMap = new HashMap<String, Boolean>();
    private JsonObject responseObject = new JsonObject();

    public JsonApiResponse() {
        this(new String[0]);
    }

    public JsonApiResponse(String[] errorFieldNames) {
        for (String errorFieldName : errorFieldNames) {
            // A name such as "port" is rejected with IllegalArgumentException, while "portError"
            // is accepted.
            if (! errorFieldName.endsWith("Error")) {
                throw new IllegalArgumentException("Invalid errorFieldName, must ends with \"*Error\": " + errorFieldName);
            }
            
            this.errorFieldMap.put(errorFieldName, Boolean.FALSE);
        }
    }

    public void setGenericErrorText(String genericErrorText) {
        this.genericErrorText = genericErrorText;
    }

    public void setErrorFieldError(String fieldName) {
        // Only names passed to the constructor may be flagged; any other name throws rather than
        // adding a new key.
        if (! this.errorFieldMap.containsKey(fieldName)) {
            throw new RuntimeException("Undeclared error field \"" + fieldName + "\"");
        }

        this.errorFieldMap.put(fieldName, Boolean.TRUE);
    }

    public boolean isError() {
        boolean isError = false;

        // A non-empty generic text alone makes the reply an error; the field flags are scanned
        // only when it is empty.
        isError = this.genericErrorText.length() > 0;

        if (! isError) {
            for (Boolean isFieldError : this.errorFieldMap.values()) {
                if (isFieldError) {
                    isError = true;
                    break;
                }
            }
        }

        return isError;
    }

    public void addPayload(String name, String value) {
        this.responseObject.add(name, value);
    }

    public void addPayload(String name, int value) {
        this.responseObject.add(name, value);
    }

    public void addPayload(String name, long value) {
        this.responseObject.add(name, value);
    }

    public void addPayload(String name, boolean value) {
        this.responseObject.add(name, value);
    }

    public void addPayload(String name, float value) {
        this.responseObject.add(name, value);
    }

    public void addPayload(String name, JsonObject payloadObject) {
        this.responseObject.add(name, payloadObject);
    }

    public void addPayload(String name, JsonArray payloadArray) {
        this.responseObject.add(name, payloadArray);
    }

    public JsonObject toJson() {
        //
        // Check error status
        //
        boolean isError = this.isError();
        this.responseObject.add("isError", isError);

        // Non-error replies carry only the payload plus isError false; on error every declared
        // field appears, e.g. portError true next to nameError false, together with
        // genericErrorText, which may be empty.
        if (isError) {
            this.responseObject.add("genericErrorText", this.genericErrorText);
            for (String key : this.errorFieldMap.keySet()) {
                boolean value = this.errorFieldMap.get(key);
                this.responseObject.add(key, value);
            }
        }

        //
        // Done
        //
        return this.responseObject;
    }
}
