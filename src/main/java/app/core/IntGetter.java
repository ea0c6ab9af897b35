package app.core;

import app.match.Candidate;
import app.match.Layout;
import app.match.Range;
import java.util.function.ToIntFunction;

/** 按 kind 从对象中取出对应的整数字段。 */
public final class IntGetter implements ToIntFunction {
    public final int kind;

    public IntGetter(int kind) {
        this.kind = kind;
    }

    @Override
    public int applyAsInt(Object o) {
        // Each kind fixes the expected type of o, and a mismatched object throws
        // ClassCastException. Several kinds read the same field. Kind 2 unboxes, so a null throws.
        // Any kind above 22 reads Range.end.
        switch (kind) {
            case 0: return ((CounterSet) o).sampleCount;
            case 1: return ((Candidate) o).region.y;
            case 2: return (Integer) o;
            case 3: return ((Candidate) o).region.y;
            case 4: return ((Candidate) o).region.x;
            case 5: return ((Candidate) o).region.x;
            case 6: return ((Candidate) o).region.y;
            case 7: return ((Candidate) o).region.x;
            case 8: return ((Candidate) o).region.y;
            case 9: return ((Candidate) o).region.x;
            case 10: return ((Candidate) o).region.right();
            case 11: return ((Candidate) o).region.bottom();
            case 12: return ((Candidate) o).region.y;
            case 13: return ((Candidate) o).region.x;
            case 14: return ((Range) o).start;
            case 15: return ((Range) o).end;
            case 16: return ((Layout) o).candidate.region.y;
            case 17: return ((Layout) o).candidate.region.x;
            case 18: return ((Range) o).start;
            case 19: return ((Range) o).end;
            case 20: return ((Range) o).start;
            case 21: return ((Range) o).end;
            case 22: return ((Range) o).start;
            default: return ((Range) o).end;
        }
    }
}
