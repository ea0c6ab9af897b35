/*
 * Keeps an RSA-3072 key pair in the Android Keystore to unwrap 32-byte keys that were encrypted to
 * its public key, and keeps an installation id in encrypted prefs. ensureDeviceKey proves the key
 * works with a round trip: random bytes are encrypted with the exported public key and decrypted
 * through unwrapKey. If keystore OAEP fails, it switches once to a second alias whose key has no
 * padding, decodes OAEP in software, and persists that choice as rsa_raw_oaep_v2. loadKeyStore
 * reads the flag on first use, picks the alias and creates the key on demand. The cached
 * fingerprint and public key are cleared whenever the mode changes.
 */
package app.core;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import app.core.ModelLoadException;
import digest.HashState;
import encoding.OaepDecoder;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceKeyManager {
    public final String keyAlias;
    public final MultiPurposeHelper prefs;
    public boolean initialized;
    public String installationId;
    public volatile String certFingerprint;
    public volatile String publicKeyBase64;
    public boolean prefsLoaded;
    /**
     * Chooses raw-RSA mode and the ".oaep-v2" alias. It is read from prefs on the first
     * loadKeyStore and switched by ensureDeviceKey's fallback.
     */
    public boolean rawOaepV2;

    /**
     * Created lazily under the class lock, with the application context, so one instance serves
     * the whole process.
     */
    public static DeviceKeyManager instance;

    public DeviceKeyManager(Context context) {
        // Base alias; currentAlias adds a suffix in raw mode, so the keys of both modes can exist
        // side by side in the keystore.
        keyAlias = context.getPackageName() + ".model-device-rsa-v1";
        prefs = new MultiPurposeHelper(context, "device-identity");
    }

    public static synchronized DeviceKeyManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceKeyManager(context.getApplicationContext());
        }
        return instance;
    }

    public final synchronized void ensureDeviceKey() throws IOException {
        AccountCheck.verify();
        // AccountCheck.verify runs before the initialized check, so it repeats on every call, even
        // after setup has succeeded.
        if (initialized) return;
        try {
            runSelfTest();
            initialized = true;
        } catch (Exception first) {
            // Only one fallback is tried: if raw mode is already active, whether from prefs or an
            // earlier attempt, the failure is final.
            if (rawOaepV2) throw new IOException("device_key_oaep_sha256_unavailable", first);
            rawOaepV2 = true;
            // The cached key material belongs to the old alias and must be cleared, so the
            // self-test reads the new alias's key.
            certFingerprint = null;
            publicKeyBase64 = null;
            try {
                runSelfTest();
                JSONObject data = prefs.loadEncrypted();
                // When no record exists yet, one holding the installation id is built, so saving
                // the flag keeps the id.
                if (data == null) data = new JSONObject().put("installation_id", getInstallationId());
                data.put("rsa_raw_oaep_v2", true);
                prefs.saveEncrypted(data);
                initialized = true;
            } catch (Exception second) {
                // After a second failure the default mode is restored, so a later call repeats
                // both attempts from the start.
                rawOaepV2 = false;
                certFingerprint = null;
                publicKeyBase64 = null;
                throw new IOException("device_key_oaep_sha256_unavailable", second);
            }
        }
    }

    public final synchronized String getInstallationId() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (installationId != null) return installationId;
        JSONObject data = prefs.loadEncrypted();
        // First run: a random UUID is generated and persisted before it is read back below.
        if (data == null) {
            data = new JSONObject().put("installation_id", UUID.randomUUID().toString());
            prefs.saveEncrypted(data);
        }
        // Parsing with UUID.fromString rejects a stored value that is not a UUID, with an
        // IllegalArgumentException, and normalises its text form.
        installationId = UUID.fromString(data.getString("installation_id")).toString();
        return installationId;
    }

    public final String currentAlias() {
        return rawOaepV2 ? keyAlias + ".oaep-v2" : keyAlias;
    }

    public final String getFingerprint() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (certFingerprint != null) return certFingerprint;
        // autoCreate is true here, so asking for the fingerprint creates the key pair if it is
        // missing.
        KeyStore ks = loadKeyStore(true);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(ks.getCertificate(currentAlias()).getPublicKey().getEncoded());
        StringBuilder hex = new StringBuilder();
        // value & 0xff maps the signed byte to 0..255, so -1 prints as "ff". 32 digest bytes give
        // a 64-character lowercase string.
        for (byte value : hash) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        certFingerprint = hex.toString();
        return certFingerprint;
    }

    public final String getPublicKeyBase64() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (publicKeyBase64 == null) {
            KeyStore ks = loadKeyStore(true);
            publicKeyBase64 = Base64.encodeToString(ks.getCertificate(currentAlias()).getPublicKey().getEncoded(), Base64.NO_WRAP);
        }
        return publicKeyBase64;
    }

    public final synchronized KeyStore loadKeyStore(boolean autoCreate) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        AccountCheck.verify();
        // The mode flag is read from prefs only once per instance; after that, the in-memory value
        // set by ensureDeviceKey wins.
        if (!prefsLoaded) {
            JSONObject data = prefs.loadEncrypted();
            rawOaepV2 = data != null && data.optBoolean("rsa_raw_oaep_v2", false);
            prefsLoaded = true;
        }
        String alias = currentAlias();
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (!ks.containsAlias(alias)) {
            // unwrapKey passes false, so a missing key fails with device_key_missing instead of
            // generating a new key that could not decrypt data wrapped for the old one.
            if (!autoCreate) throw new IOException("device_key_missing");
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_DECRYPT)
                    .setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(3072, RSAKeyGenParameterSpec.F4))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setEncryptionPaddings(rawOaepV2 ? KeyProperties.ENCRYPTION_PADDING_NONE : KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .setRandomizedEncryptionRequired(true);
            // Only in OAEP mode on API 35 and later is the SHA-256 MGF1 digest set passed through
            // KeyGenHelper.
            if (!rawOaepV2 && Build.VERSION.SDK_INT >= 35) {
                KeyGenHelper.applyMgf1Digests(builder, new String[]{KeyProperties.DIGEST_SHA256});
            }
            kpg.initialize(builder.build());
            kpg.generateKeyPair();
        }
        return ks;
    }

    public final byte[] unwrapKey(byte[] wrapped) throws ModelLoadException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // 384 bytes is 3072 bits, one full RSA block for this key size.
        if (wrapped == null || wrapped.length != 384) throw new IOException("wrapped_key_size");
        PrivateKey privateKey = (PrivateKey) loadKeyStore(false).getKey(currentAlias(), null);
        byte[] plain;
        if (rawOaepV2) {
            if (wrapped.length != 384) throw new ModelLoadException("wrapped_key_size");
            Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            // Raw RSA decryption followed by OAEP decoding with constant-time checks
            OaepDecoder oaep = new OaepDecoder(new ApiClient(cipher), new HashState(), new HashState());
            // limit is negative only when two label hashes do not fit in 382 bytes; its sign bit
            // then marks the block as bad below.
            int limit = 382 - oaep.labelHash.length * 2;
            // The encoded message without its leading zero byte is 384 - 1 = 383 bytes.
            byte[] block = new byte[383];
            byte[] decrypted = null;
            byte[] stripped;
            try {
                decrypted = ((Cipher) oaep.engine.host).doFinal(wrapped, 0, wrapped.length);
                int offset;
                // Leading zeros are skipped but at least one byte is kept; the block is re-aligned
                // to the right below.
                for (offset = 0; offset < decrypted.length - 1 && decrypted[offset] == 0; offset++) {}
                stripped = Arrays.copyOfRange(decrypted, offset, decrypted.length);
            } catch (Exception e) {
                // Any raw decryption error becomes one generic error, and the finally block zeroes
                // the intermediate output either way.
                throw new ModelLoadException("wrapped_key_invalid");
            } finally {
                if (decrypted != null) Arrays.fill(decrypted, (byte) 0);
            }
            // bad is -1 (all bits set) if stripped is longer than 383 bytes, making 383 - length
            // negative, or if limit is negative; otherwise it is 0. Example: 383 bytes with a
            // positive limit gives (0 | limit) >> 31 = 0.
            int bad = (383 - stripped.length | limit) >> 31;
            int copied = Math.min(383, stripped.length);
            // Right-aligning restores the zeros removed above; for example, a 381-byte result is
            // copied to offset 2 with two zero bytes before it.
            System.arraycopy(stripped, 0, block, 383 - copied, copied);
            Arrays.fill(stripped, (byte) 0);
            oaep.digest.reset();
            byte[] labelHash = oaep.labelHash;
            // Unmask the seed, then the data block
            oaep.applyMask(block, labelHash.length, 383 - labelHash.length, block, 0, labelHash.length);
            oaep.applyMask(block, 0, labelHash.length, block, labelHash.length, 383 - labelHash.length);
            // Compares the expected label hash with the start of the unmasked data block, ORing
            // each difference into bad without stopping early.
            for (int k = 0; k != labelHash.length; k++) {
                bad |= labelHash[k] ^ block[labelHash.length + k];
            }
            // Find the first non-zero byte after the label hash without branching; it must be the 0x01 separator
            int start = -1;
            // start begins at -1. While it is still -1, a non-zero byte at k makes -(b) & -1
            // negative, so >> 31 gives -1, & k gives k, and start becomes k - 1. Once start is
            // non-negative, & start clears the sign and nothing more is added. Example: first
            // non-zero byte at 350 gives start 349.
            for (int k = labelHash.length * 2; k != 383; k++) {
                start += (-(block[k] & 0xff) & start) >> 31 & k;
            }
            // A single branch rejects any failure: no non-zero byte was found, an earlier check
            // failed, or the byte after start is not 0x01. With start at -1, block[0] is read,
            // which stays in bounds.
            if ((start >> 31 | bad | block[start + 1] ^ 1) != 0) {
                Arrays.fill(block, (byte) 0);
                throw new ModelLoadException("data wrong");
            }
            // The message follows the separator. Continuing the example, it starts at 351, and its
            // length is 383 - 351 = 32.
            start += 2;
            int length = 383 - start;
            plain = new byte[length];
            System.arraycopy(block, start, plain, 0, length);
            Arrays.fill(block, (byte) 0);
        } else {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            // In the default mode the keystore decodes OAEP with SHA-256, MGF1-SHA-256 and an
            // empty label.
            cipher.init(Cipher.DECRYPT_MODE, privateKey, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
            plain = cipher.doFinal(wrapped);
        }
        // Only 32-byte results are accepted; anything else is zeroed before the error is thrown.
        if (plain.length != 32) {
            Arrays.fill(plain, (byte) 0);
            throw new IOException("model_key_size");
        }
        return plain;
    }

    public final void runSelfTest() throws ModelLoadException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // 32 random bytes, the same size unwrapKey requires of its result.
        byte[] test = new byte[32];
        new SecureRandom().nextBytes(test);
        byte[] out = null;
        try {
            // Encryption uses the exported public key in software, with the same OAEP SHA-256
            // parameters the decrypt paths expect, so a match proves that the selected mode
            // round-trips.
            byte[] keyBytes = Base64.decode(getPublicKeyBase64(), Base64.NO_WRAP);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
            out = unwrapKey(cipher.doFinal(test));
            // MessageDigest.isEqual compares the arrays without stopping at the first difference.
            if (!MessageDigest.isEqual(test, out)) throw new IOException("device_key_self_test_failed");
            // Fills the fingerprint cache once the key is known to work.
            getFingerprint();
        } finally {
            Arrays.fill(test, (byte) 0);
            if (out != null) Arrays.fill(out, (byte) 0);
        }
    }
}
