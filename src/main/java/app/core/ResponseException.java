/*
 * An IOException that keeps a numeric code, subcode, message and JSON body together. The message
 * is also passed up, so getMessage returns it.
 */
package app.core;

import java.io.IOException;

import org.json.JSONObject;

public final class ResponseException extends IOException { public final int code; public final String message; 

public final int subcode; public final JSONObject body;

public ResponseException(int code, int subcode, String message, JSONObject body) { super(message); this.code = code; this.message = message; this.subcode = subcode; this.body = body; } }
