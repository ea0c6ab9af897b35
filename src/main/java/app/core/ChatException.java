/*
 * An IOException that carries both a message and the underlying cause.
 */
package app.core;

import java.io.IOException;

public final class ChatException extends IOException {
    public ChatException(String message, Throwable cause) {
        super(message, cause);
    }
}
