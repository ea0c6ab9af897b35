/*
 * Holds a consent record made of a source, a timestamp and a consent value. The String constructor
 * accepts only three sources, and requires a consent time exactly when the source is an opt-in.
 * allowsCollection then refuses collection only for the opt-out source.
 */
package app.core;

import java.io.Serializable;
import java.util.List;

public final class ConsentPolicy {
    public final Serializable source;
    public final long timestamp;
    public final Object consent;

    /**
     * Stores its arguments as given, without any of the checks the other constructor makes.
     */
    public ConsentPolicy(int[] source, long timestamp, List consent) {
        this.source = source;
        this.timestamp = timestamp;
        this.consent = consent;
    }

    public ConsentPolicy(String source, long timestamp, Long consent) {
        // Any other source string is rejected here, and so is null, because equals on a literal
        // returns false for null.
        if (!"product_default".equals(source)
                && !"user_opt_in".equals(source)
                && !"user_opt_out".equals(source)) {
            throw new IllegalArgumentException("policy_source");
        }
        // Only an opt-in carries a consent time, and it may not be later than the timestamp
        if (timestamp < 0
                || ("user_opt_in".equals(source)
                        ? consent == null || consent < 0 || consent > timestamp
                        : consent != null)) {
            throw new IllegalArgumentException("policy_consent");
        }
        this.source = source;
        this.timestamp = timestamp;
        this.consent = consent;
    }

    public boolean allowsCollection() {
        // Both product_default and user_opt_in permit collection.
        return !"user_opt_out".equals((String) source);
    }
}
