/*
 * Builds the JSON error body {"code": ..., "message": ...} that the routes send with a failing
 * status.
 */
package nl.sellavik.models;

import io.vertx.core.json.JsonObject;

/** Builds an error JSON body. */
public class ErrorResponse {
    private final String code;
    private final String message;

    public ErrorResponse(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public JsonObject getErrorResponse() {
        return new JsonObject().put("code", code).put("message", message);
    }
}
