/*
 * Tries once per box to recover a grid candidate and remembers the outcome. The box needs edge
 * support in the primary images, then a grid-like descriptor and gridlines in the secondary
 * images. visited and results come from the caller, and a repeated box returns its first result
 * whatever confidence is passed later.
 */
package app.match;

import java.util.HashMap;
import java.util.HashSet;

public final class RegionRecovery {
    public final int mode;
    public final HashSet visited;
    public final HashMap results;
    public final ByteImage primaryA;
    public final ByteImage primaryB;
    public final ByteImage secondaryA;
    public final ByteImage secondaryB;

    public RegionRecovery(HashSet visited, HashMap results, ByteImage primaryA, ByteImage primaryB, ByteImage secondaryA, ByteImage secondaryB, int mode) {
        this.mode = mode;
        this.visited = visited;
        this.results = results;
        this.primaryA = primaryA;
        this.primaryB = primaryB;
        this.secondaryA = secondaryA;
        this.secondaryB = secondaryB;
    }

    public final Candidate recover(Box box, double confidence) {
        switch (this.mode) {
            default:
                break;
        }
        // visited, not results, decides cache hits, because failures are stored as null.
        if (this.visited.contains(box)) {
            return (Candidate)this.results.get(box);
        }
        this.visited.add(box);
        Candidate candidate = null;
        if (ModelState.hasEdgeSupport(this.primaryA, this.primaryB, box)) {
            double[] descriptor = ModelState.gradientDescriptor(this.secondaryA, this.secondaryB, box);
            Candidate result = candidate;
            if (ModelState.isGridDescriptor(descriptor)) {
                result = candidate;
                if (ModelState.hasGridLines(this.secondaryA, this.secondaryB, box)) {
                    // Recovered candidates take the descriptor score and the caller's confidence
                    // and are flagged recovered; merged stays false.
                    result = new Candidate(box, ModelState.descriptorScore(descriptor), "grid-region-recovery", descriptor);
                    result.confidence = confidence;
                    result.recovered = true;
                }
            }
            candidate = result;
        }
        // Failed lookups are cached as null as well.
        this.results.put(box, candidate);
        return candidate;
    }
}
