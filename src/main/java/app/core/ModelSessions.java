package app.core;

import ai.onnxruntime.OrtSession;

import java.util.List;

/**
 * The licensed model loaded into ONNX Runtime: the item detector (960x960 input), the 128x128
 * classifier, its class count and names, and the manager that chose the classifier's backend.
 */
public final class ModelSessions implements AutoCloseable {
    public final OrtSession detector;
    public final OrtSession classifier;
    public final int classCount;
    public final InferenceSessionManager manager;
    public List<String> labels;

    public ModelSessions(OrtSession detector, OrtSession classifier, int classCount, InferenceSessionManager manager) {
        this.detector = detector;
        this.classifier = classifier;
        this.classCount = classCount;
        this.manager = manager;
    }

    /** Class name of an index: the model's label, or class_<index> without one. */
    public final String labelOf(int index) {
        return labels != null && index < labels.size() ? labels.get(index) : "class_" + index;
    }

    @Override
    public final void close() {
        try {
            detector.close();
            classifier.close();
        } catch (Exception ignored) {
            // Closing a session only frees native memory; a failure leaves nothing to undo.
        } finally {
            manager.close();
        }
    }
}
