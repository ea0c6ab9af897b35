package app.crypto;

/** A protected-model package whose decryption or authentication failed; the message is the error code. */
public class CryptoException extends Exception {
    public CryptoException(String message) {
        super(message);
    }
}
