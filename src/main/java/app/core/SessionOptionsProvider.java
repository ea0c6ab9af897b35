package app.core;

import ai.onnxruntime.OrtSession;

/**
 * Builds an OrtSession from options that the caller has already configured.
 */
public interface SessionOptionsProvider {
    OrtSession createSession2(OrtSession.SessionOptions options);
}
