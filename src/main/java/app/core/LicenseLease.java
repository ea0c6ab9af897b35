package app.core;

import android.os.SystemClock;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

/**
 * A license lease that measures time since grant with elapsed realtime from baseElapsed, so moving
 * the wall clock back cannot extend it.
 */
public final class LicenseLease implements AutoCloseable {
    public final String accountId;
    public final long baseElapsed;
    public final long expiresAt;
    public final long lastCheck;
    public final ProtectedModelManager owner;
    public final FrameLease store;

    public LicenseLease(ProtectedModelManager owner, FrameLease store, String accountId, long expiresAt, long lastProofTime, long bootTime) {
        this.owner = owner;
        this.store = store;
        this.accountId = accountId;
        this.expiresAt = expiresAt;
        this.lastCheck = lastProofTime;
        this.baseElapsed = bootTime;
    }

    public final void refresh() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        this.verify();
        long wall = System.currentTimeMillis();
        long elapsed = SystemClock.elapsedRealtime();
        long lastWall = this.lastCheck;
        // The recorded time is the later of the wall clock and the last check plus elapsed time.
        // For example, lastCheck 1,000,000, 60,000 ms elapsed and wall 900,000 record 1,060,000.
        long proof = Math.max(wall, lastWall + (elapsed - this.baseElapsed));
        this.owner.recordClockWall(proof);
    }

    public final void verify() throws IOException {
        ApiUtil.check("model_server_authorization_denied", !this.owner.denied);
        AccountInfo session = this.owner.loadCredentials();
        // A negative value means elapsed realtime is below baseElapsed, and the lease is rejected.
        long elapsed = SystemClock.elapsedRealtime() - this.baseElapsed;
        ApiUtil.check("model_license_expired_or_identity_changed", elapsed >= 0L && session.accountId.equals(this.accountId) && Math.max(System.currentTimeMillis(), this.lastCheck + elapsed) < this.expiresAt);
        // The wall clock may trail the elapsed estimate by at most 5 s; a larger gap fails as a
        // rollback.
        ApiUtil.check("device_clock_rollback", System.currentTimeMillis() + 5000L >= this.lastCheck + elapsed);
    }

    @Override
    public final void close() {
        // Closing releases only the store, not the owner.
        this.store.close();
    }
}
