/*
 * Picks and builds the ONNX Runtime session that runs the classifier model, on either the CPU or
 * Android's NNAPI. createSession follows the stored inference mode: it can force the CPU, reuse a
 * cached choice for this device and model, or run a fresh benchmark. The benchmark times both
 * backends on a fixed 1x3x128x128 input, counts NNAPI events in a profiling trace and compares the
 * two outputs before it keeps hardware. Each option set whose session was created stays in
 * sessionOptions until close(), while the sessions themselves go to the caller. backendStatus,
 * fallbackReasons and diagnostics record the outcome under the "classifier" key.
 */
package app.core;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;
import ai.onnxruntime.providers.NNAPIFlags;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Closing releases only the option sets held in sessionOptions, so a caller must close each
 * session it received.
 */
public final class InferenceSessionManager implements AutoCloseable {
    /**
     * Largest per-element absolute difference between CPU and NNAPI outputs that still lets the
     * hardware result count as matching.
     */
    private static final double MAX_HARDWARE_ABS_DIFFERENCE = 0.0001;
    /**
     * Start of the profiling file name; createSession appends a random UUID for each call and
     * deletes the matching files when it is done.
     */
    private static final String STALE_NNAPI_PROFILE_PREFIX = "backend-probe-";
    /**
     * backendStatus, fallbackReasons and diagnostics are keyed by channel name, and only
     * "classifier" is written here. sessionOptions owns option sets until close(), and the latency
     * totals change only through the synchronized recordLatency.
     */
    public final Context context; public final String backendPreference; public final LinkedHashMap<String,String> backendStatus=new LinkedHashMap<>(); public final LinkedHashMap<String,String> fallbackReasons=new LinkedHashMap<>(); public final LinkedHashMap<String,JSONObject> diagnostics=new LinkedHashMap<>(); public final ArrayList<OrtSession.SessionOptions> sessionOptions=new ArrayList<>(); public long totalLatency; public long peakLatency; public long sampleCount;
    /**
     * Without a context there are no preferences to read, so the mode defaults to "auto".
     */
    public InferenceSessionManager(Context context){this.context=context;backendPreference=context==null?"auto":new AssistantPreferences(context).getInferenceMode();}
    /**
     * Returns Double.MAX_VALUE for null arrays, unequal lengths or any NaN or infinite element, so
     * such outputs can never fall within the tolerance. For example, {1,2} against {1,2.5} gives
     * 0.5.
     */
    public static double maxAbsDifference(float[] left,float[] right){if(left==null||right==null||left.length!=right.length)return Double.MAX_VALUE;double value=0.0;for(int i=0;i<left.length;i++){if(!Float.isFinite(left[i])||!Float.isFinite(right[i]))return Double.MAX_VALUE;value=Math.max(value,Math.abs(left[i]-right[i]));}return value;}
    /**
     * The 196,608-byte direct buffer holds 49,152 floats, which is 1*3*128*128, filled with the
     * repeating ramp (i%251)/250 in 0..1 so both backends see identical input. Of four runs, the
     * first is an untimed warm-up, the other three times are sorted and the middle one is
     * returned. The last run's output becomes the samples that maxAbsDifference compares.
     */
    public static Measurement benchmark(OrtSession session)throws OrtException{FloatBuffer data=ByteBuffer.allocateDirect(196_608).order(ByteOrder.nativeOrder()).asFloatBuffer();for(int i=0;i<data.capacity();i++)data.put(((i%251)/250.0f));data.rewind();double[]times=new double[3];float[] samples=null;OrtEnvironment env=OrtEnvironment.getEnvironment();try (OnnxTensor tensor=OnnxTensor.createTensor(env,data,new long[]{1,3,128,128})){for(int i=0;i<4;i++){long started=System.nanoTime();try(OrtSession.Result result =session.run(java.util.Collections.singletonMap("images",tensor))){if(i>0)times[i-1]=(System.nanoTime()-started)/1_000_000.0;if(i==3){FloatBuffer output=((OnnxTensor)result.get(0)).getFloatBuffer();samples=new float[output.remaining()];output.get(samples);}}}}java.util.Arrays.sort(times);Measurement measurement=new Measurement();measurement.value=times[1];measurement.samples=samples;return measurement;}
    /**
     * Fixes the symbolic dimensions: batch is 1, height and width are 128 for "classifier" and 960
     * for any other channel name.
     */
    public static void configureDims(String channelName,OrtSession.SessionOptions options)throws OrtException{options.setSymbolicDimensionValue("batch",1);options.setSymbolicDimensionValue("height","classifier".equals(channelName)?128:960);options.setSymbolicDimensionValue("width","classifier".equals(channelName)?128:960);}
    /**
     * Options join sessionOptions only once the session exists. If creation fails they are closed
     * here and the exception is rethrown, so they are neither leaked nor closed twice.
     */
    public final OrtSession createCpuSession(SessionOptionsProvider provider)throws OrtException{OrtSession.SessionOptions options=createSessionOptions(false);try{options.setIntraOpNumThreads(1);configureDims("classifier",options);OrtSession session=provider.createSession(options);sessionOptions.add(options);backendStatus.put("classifier","CPU_FP32");refreshStatus();return session;}catch(OrtException|RuntimeException exception){options.close();throw exception;}}
    /**
     * With no context there is nowhere to cache a decision, so NNAPI is tried directly without
     * profiling or checks, and the code falls back to CPU if NNAPI creation throws.
     */
    public final OrtSession createSession(OrtEnvironment environment,byte[] model)throws OrtException,NoSuchAlgorithmException,JSONException{SessionOptionsProvider cpuProvider=(options)->environment.createSession(model,options);if(context==null)synchronized(this){try{return createNnapiSession(cpuProvider,null);}catch(OrtException|UnsupportedOperationException exception){fallbackReasons.put("classifier","hardware_unavailable_"+exception.getClass().getSimpleName());return createCpuSession(cpuProvider);}}
        // Manual "cpu" skips all probing. The cache key hashes a fixed tag, the device build
        // fingerprint, the channel and the model's SHA-256, so a different model or system build
        // forces a new benchmark.
        if("cpu".equals(backendPreference)){fallbackReasons.put("classifier","manual_cpu");return createCpuSession(cpuProvider);}final boolean requestedHardware="gpu".equals(backendPreference);android.content.SharedPreferences preferences=context.getSharedPreferences("inference_backend_v101",Context.MODE_PRIVATE);String cacheKey=sha256Hex(("ort-1.20-v101-tune2|"+Build.FINGERPRINT+"|classifier|"+sha256Hex(model)).getBytes(StandardCharsets.UTF_8));String decision=preferences.getString(cacheKey,"");
        // Cached decisions apply only in auto mode. A cached "hardware" choice that now fails to
        // open is erased, and the code falls through to benchmarking.
        if(!requestedHardware&&"cpu".equals(decision)){fallbackReasons.put("classifier","cached_cpu_faster_or_hardware_unavailable");return createCpuSession(cpuProvider);}if(!requestedHardware&&"hardware".equals(decision))try{fallbackReasons.put("classifier","cached_hardware_faster");OrtSession session=createNnapiSession(cpuProvider,null);backendStatus.put("classifier","NNAPI_ACCELERATED_FP32");refreshStatus();return session;}catch(OrtException|UnsupportedOperationException exception){preferences.edit().remove(cacheKey).apply();}
        // The CPU session is created and timed first, and its output is the reference for the
        // hardware comparison; cpu_ms is recorded before hardware is tried.
        String profilePrefix=new File(context.getCacheDir(),STALE_NNAPI_PROFILE_PREFIX+java.util.UUID.randomUUID()).getAbsolutePath();OrtSession cpuSession=null;OrtSession hardwareSession=null;try{cpuSession=createCpuSession(cpuProvider);Measurement cpu=benchmark(cpuSession);JSONObject diagnostic=new JSONObject().put("cpu_ms",cpu.value);diagnostics.put("classifier",diagnostic);
        // Any failure while creating, timing or profiling NNAPI becomes a hardware_unavailable_
        // reason instead of an error. In manual GPU mode, hardware is accepted whenever at least
        // one NNAPI event ran and the outputs match within tolerance, whatever the speed.
        String reason;try{hardwareSession=createNnapiSession(cpuProvider,profilePrefix);Measurement nnapi=benchmark(hardwareSession);int kernelEvents=countNnapiEvents(hardwareSession.endProfiling());double difference=maxAbsDifference(cpu.samples,nnapi.samples);reason=ApiUtil.chooseBackendReason(kernelEvents,cpu.value,nnapi.value,difference,MAX_HARDWARE_ABS_DIFFERENCE);if(requestedHardware&&kernelEvents>0&&difference<=MAX_HARDWARE_ABS_DIFFERENCE)reason="manual_hardware_validated";diagnostic.put("hardware_ms",nnapi.value).put("accelerated_kernel_events",kernelEvents).put("max_abs_difference",difference);}catch(Exception exception){reason="hardware_unavailable_"+exception.getClass().getSimpleName();}
        // Only "hardware_faster" or a validated manual request keeps NNAPI, and the choice is
        // cached only in auto mode. Nulling the locals hands the selected session to the caller,
        // so the finally block closes only the unused one.
        boolean keepHardware="hardware_faster".equals(reason)||"manual_hardware_validated".equals(reason);fallbackReasons.put("classifier",requestedHardware&&!keepHardware?"manual_hardware_fallback_"+reason:reason);if(!requestedHardware)preferences.edit().putString(cacheKey,keepHardware?"hardware":"cpu").apply();OrtSession selected=keepHardware?hardwareSession:cpuSession;if(keepHardware){cpuSession.close();cpuSession=null;hardwareSession=null;backendStatus.put("classifier","NNAPI_ACCELERATED_FP32");}
        else{if(hardwareSession!=null)hardwareSession.close();hardwareSession=null;cpuSession=null;backendStatus.put("classifier","CPU_FP32");}refreshStatus();return selected;}finally{if(cpuSession!=null)cpuSession.close();if(hardwareSession!=null)hardwareSession.close();
            // Runs on every exit, success or failure: it closes any session not handed out and
            // deletes the files that PrefixFileFilter accepts for this call's profile prefix.
            File cacheDirectory=new File(profilePrefix).getParentFile();File[] files=cacheDirectory.listFiles(new PrefixFileFilter(profilePrefix));if(files!=null)for(File file:files)file.delete();}}
    /**
     * CPU_DISABLED stops NNAPI from using its own CPU implementation. The status stays "requested
     * unverified" unless createSession later confirms the hardware, and profiling is enabled only
     * when a prefix is given.
     */
    public final OrtSession createNnapiSession(SessionOptionsProvider provider,String profilePrefix)throws OrtException{OrtSession.SessionOptions options=createSessionOptions(true);try{configureDims("classifier",options);options.addNnapi(EnumSet.of(NNAPIFlags.CPU_DISABLED));if(profilePrefix!=null)options.enableProfiling(profilePrefix);OrtSession session=provider.createSession(options);sessionOptions.add(options);backendStatus.put("classifier","NNAPI_REQUESTED_UNVERIFIED_FP32");return session;}catch(OrtException|RuntimeException exception){options.close();throw exception;}}
    /**
     * Counts trace events whose args.provider is NnapiExecutionProvider. A file over 8 MiB throws
     * before it is read, the profile is deleted in every case, and a count of zero blocks manual
     * validation in createSession.
     */
    public static int countNnapiEvents(String profilePath)throws IOException,JSONException{File profileFile=new File(profilePath);try{if(profileFile.length()>8_388_608)throw new IllegalStateException("profile_too_large");String profile=new String(java.nio.file.Files.readAllBytes(profileFile.toPath()),StandardCharsets.UTF_8);JSONArray events=new JSONArray(profile);int nnapiEvents=0;for(int i=0;i<events.length();i++){JSONObject args=events.getJSONObject(i).optJSONObject("args");if(args!=null&&"NnapiExecutionProvider".equals(args.optString("provider")))nnapiEvents++;}return nnapiEvents;}finally{profileFile.delete();}}
    /**
     * Every session runs single-threaded and sequentially with spinning turned off. NNAPI sessions
     * get BASIC_OPT and CPU sessions ALL_OPT, and the caller owns the returned options and must
     * close them.
     */
    public static OrtSession.SessionOptions createSessionOptions(boolean nnapi)throws OrtException{OrtSession.SessionOptions options=new OrtSession.SessionOptions();options.setIntraOpNumThreads(1);options.setInterOpNumThreads(1);options.setExecutionMode(OrtSession.SessionOptions.ExecutionMode.SEQUENTIAL);options.setOptimizationLevel(nnapi?OrtSession.SessionOptions.OptLevel.BASIC_OPT:OrtSession.SessionOptions.OptLevel.ALL_OPT);options.addConfigEntry("session.intra_op.allow_spinning","0");options.addConfigEntry("session.inter_op.allow_spinning","0");return options;}
    /**
     * Masking with 255 keeps a negative byte to two hex digits, so byte -1 becomes "ff", and the
     * result is 64 lowercase hex characters.
     */
    public static String sha256Hex(byte[] bytes)throws NoSuchAlgorithmException{MessageDigest digest=MessageDigest.getInstance("SHA-256");StringBuilder text=new StringBuilder();for(byte value:digest.digest(bytes))text.append(String.format(Locale.ROOT,"%02x",value&255));return text.toString();}
    /**
     * A negative duration adds zero to the total but still counts as a sample.
     */
    public final synchronized void recordLatency(long nanos){totalLatency+=Math.max(0,nanos);sampleCount++;}
    public final void refreshStatus(){if(backendStatus.values().stream().anyMatch(value->value.startsWith("GPU_FLOAT16_")))return;if("cpu".equals(backendPreference))return;if("gpu".equals(backendPreference))return;}
    /**
     * Synchronized with recordLatency; a second call finds the list empty and does nothing.
     */
    @Override public final synchronized void close(){for(OrtSession.SessionOptions options:sessionOptions)options.close();sessionOptions.clear();}
}
