// Stand-in for an obfuscated message type (tasks.RegisterTask) whose default instance PriceFeedVerifier
// serialises with zbl(): the default instance has no fields set, so its bytes are empty.
package tasks;

public final class RegisterTask {
    private static final RegisterTask DEFAULT = new RegisterTask();

    public static RegisterTask getDefault() {
        return DEFAULT;
    }

    public byte[] zbl() {
        return new byte[0];
    }
}
