/*
 * Base for JSON requests that always send an Accept header for JSON and, when a token is given, a
 * CSRF header from the token state and an authorization header. checkResponse and
 * getResponseMessage parse a raw response string with the inherited gson: the first returns true
 * only when the body parses and its code is 0, the second returns the message field or null.
 */
package fr.zennofen.mediaplayer.apis.core;

import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import fr.zennofen.mediaplayer.apis.core.volleyrequest.GsonObjectRequest;
import fr.zennofen.mediaplayer.apis.modules.config.TokenRequest;

import java.util.HashMap;

public abstract class EdiserRequest<Body> extends GsonObjectRequest<Body> {

    protected static final String API_BASE_URL = "http://api.partner-service.example/api/";

    protected TokenRequest.TokenResponse mToken;

    public EdiserRequest(String url, Body body, TokenRequest.TokenResponse token) {
        super(url, body);
        mHeaders = new HashMap<>();
        mHeaders.put("Accept", "application/json");
        // With type "Bearer" and token "abc" the header is "Bearer abc"; without a token only
        // Accept is sent and mToken stays null.
        if (token != null) {
            mToken = token;
            mHeaders.put("x-csrf-token", mToken.getState());
            mHeaders.put("authorization", mToken.getTokenType() + " " + mToken.getAccessToken());
        }
    }

    public boolean checkResponse(String response) throws JsonSyntaxException {
        final BaseV2Response baseV2Response = gson.fromJson(response, BaseV2Response.class);
        // Gson returns null for empty input, which gives false; a body lacking "code" leaves the
        // field at 0 and counts as success.
        return baseV2Response != null && baseV2Response.getCode() == 0;
    }

    public String getResponseMessage(String response) throws JsonSyntaxException {
        final MessageResponse messageResponse = gson.fromJson(response, MessageResponse.class);
        return messageResponse != null ? messageResponse.getMessage() : null;
    }

    private static class BaseV2Response {

        @Expose
        @SerializedName("code")
        protected int code;

        public int getCode() {
            return code;
        }

    }

    private static class MessageResponse {

        @Expose
        @SerializedName("message")
        private String message;

        public String getMessage() {
            return message;
        }
    }
}
