/*
 * Callback that builds an ONNX Runtime session from the supplied options.
 */
package app.core;

import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

public interface SessionOptionsProvider {
    OrtSession createSession(OrtSession.SessionOptions options) throws OrtException;
}
