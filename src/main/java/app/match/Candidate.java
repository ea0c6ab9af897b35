/*
 * Mutable detection result: the region and source are fixed, but score, flags and descriptor can
 * be rewritten later, as CandidateDetector does.
 */
package app.match;

public final class Candidate {
    public final Box region;
    public double score;
    public final String source;
    public boolean recovered;
    public boolean merged;
    public double confidence;
    public double[] descriptor;

    public Candidate(Box region, double score, String source, double[] descriptor) {
        this.region = region;
        this.score = score;
        this.source = source;
        this.descriptor = descriptor;
    }
}
