package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.TinyOnnx;

/** The classifier's backend: the user's CPU/hardware choice, NNAPI's checks and the fallback to CPU. */
@RunWith(RobolectricTestRunner.class)
public class InferenceSessionManagerTest {
    final Context context = RuntimeEnvironment.getApplication();
    final byte[] classifier = TinyOnnx.channelMeanClassifier();

    @Test
    public void hardwareRequestedFallsBackToCpuHere() throws Exception {
        new AssistantPreferences(context).prefs.edit().putString("inference_mode", "gpu").commit();
        try (InferenceSessionManager manager = new InferenceSessionManager(context);
             OrtSession session = manager.createSession(OrtEnvironment.getEnvironment(), classifier)) {
            // The host has no NNAPI: the CPU session was benchmarked and kept, and the choice is not cached.
            assertEquals("CPU_FP32", manager.backendStatus.get("classifier"));
            assertTrue(manager.fallbackReasons.get("classifier"), manager.fallbackReasons.get("classifier")
                    .startsWith("manual_hardware_fallback_hardware_unavailable_"));
            assertTrue(manager.diagnostics.get("classifier").has("cpu_ms"));
            assertTrue(context.getSharedPreferences("inference_backend_v101", Context.MODE_PRIVATE).getAll().isEmpty());
        }
        try (InferenceSessionManager manager = new InferenceSessionManager(null);
             OrtSession session = manager.createSession(OrtEnvironment.getEnvironment(), classifier)) {
            assertEquals("CPU_FP32", manager.backendStatus.get("classifier"));
            assertTrue(manager.fallbackReasons.get("classifier").startsWith("hardware_unavailable_"));
        }
    }

    @Test
    public void hardwareKeptOnlyWhenAcceleratedExactAndFaster() {
        assertEquals("hardware_not_accelerated", ApiUtil.chooseBackendReason(0, 10, 1, 0, 1e-4));
        assertEquals("hardware_output_mismatch", ApiUtil.chooseBackendReason(3, 10, 1, 1e-3, 1e-4));
        assertEquals("hardware_output_mismatch", ApiUtil.chooseBackendReason(3, 10, 1, Double.NaN, 1e-4));
        assertEquals("hardware_faster", ApiUtil.chooseBackendReason(3, 10, 1, 0, 1e-4));
        assertEquals("cpu_faster", ApiUtil.chooseBackendReason(3, 1, 10, 0, 1e-4));
        assertEquals(0.5, InferenceSessionManager.maxAbsDifference(new float[] {1f, 2f}, new float[] {1.5f, 2f}), 1e-9);
        assertEquals(Double.MAX_VALUE, InferenceSessionManager.maxAbsDifference(new float[] {1f}, new float[] {Float.NaN}), 0);
        assertEquals(Double.MAX_VALUE, InferenceSessionManager.maxAbsDifference(new float[] {1f}, new float[] {1f, 2f}), 0);
    }
}
