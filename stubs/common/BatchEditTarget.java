// Stand-in for an obfuscated input-connection type (common.BatchEditTarget): the batch edit calls
// PriceFeedVerifier.deleteSurroundingText makes.
package common;

public interface BatchEditTarget {
    boolean beginBatchEdit();

    boolean endBatchEdit();
}
