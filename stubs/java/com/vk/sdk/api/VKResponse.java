/*
 * Stand-in for the VK SDK's VKResponse: the answer to a VKRequest.
 */
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {
    public VKRequest request;
    public JSONObject json;
    public String responseString;

    public VKResponse(VKRequest request, JSONObject json) {
        this.request = request;
        this.json = json;
        this.responseString = json == null ? null : json.toString();
    }
}
