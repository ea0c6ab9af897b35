package app.core;

import java.io.IOException;

/** A device-key or model-key step that failed; the message is the error code. */
public final class ModelLoadException extends IOException {
    public ModelLoadException(String message) {
        super(message);
    }
}
