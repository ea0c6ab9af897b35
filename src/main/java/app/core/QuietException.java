/*
 * Unchecked exception with no message or cause, and with suppression and stack-trace capture
 * disabled, so creating one records no stack.
 */
package app.core;

public final class QuietException extends RuntimeException {

    public QuietException() {
        super(null, null, false, false);
    }
}
