/*
 * Stand-in for the Facebook SDK's GraphResponse: the answer to a GraphRequest.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final GraphRequest request;
    private final JSONObject json;
    private final String errorMessage;

    public GraphResponse(GraphRequest request, JSONObject json, String errorMessage) {
        this.request = request;
        this.json = json;
        this.errorMessage = errorMessage;
    }

    public GraphRequest getRequest() {
        return request;
    }

    public JSONObject getJSONObject() {
        return json;
    }

    /** Null on success (stand-in accessor). */
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "GraphResponse{json=" + json + ", error=" + errorMessage + "}";
    }
}
