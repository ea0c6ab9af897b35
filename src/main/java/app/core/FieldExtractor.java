/*
 * Maps a selector number to one numeric field of a RankedEntry, MatchResult, Point, MatchGroup or
 * TemplateMatch, so one class can serve as the key extractor for several different sorts. The
 * subject is cast to the type that the selector expects, so passing a mismatched object throws
 * ClassCastException.
 */
package app.core;

import java.util.function.ToDoubleFunction;

import org.opencv.core.Point;

import app.match.MatchGroup;
import app.match.MatchResult;
import app.match.TemplateMatch;

/** Extracts a numeric sort key from a detection or point; the selector picks which one. */
public final class FieldExtractor implements ToDoubleFunction {
    /**
     * Several selectors read the same field: 2, 3, 6 and 9 read the box area; 4 and 10 read
     * distance; 5 and 7 read the MatchResult score; 8 and 13 read Point.y; 11 and 14 read Point.x;
     * 15, 16 and any other value read the TemplateMatch score.
     */
    public final int selector;

    public FieldExtractor(int selector) {
        this.selector = selector;
    }

    @Override
    public final double applyAsDouble(Object subject) {
        switch (selector) {
            case 0:
                return ((RankedEntry) subject).rank;
            case 1:
                return ((RankedEntry) subject).score;
            case 2:
                return ((MatchResult) subject).box.area();
            case 3:
                return ((MatchResult) subject).box.area();
            case 4:
                return ((MatchResult) subject).distance;
            case 5:
                return ((MatchResult) subject).score;
            case 6:
                return ((MatchResult) subject).box.area();
            case 7:
                return ((MatchResult) subject).score;
            case 8:
                return ((Point) subject).y;
            case 9:
                return ((MatchResult) subject).box.area();
            case 10:
                return ((MatchResult) subject).distance;
            case 11:
                return ((Point) subject).x;
            case 12:
                // Reads the distance of the group's best member rather than a value stored on the
                // group itself.
                return ((MatchGroup) subject).best.distance;
            case 13:
                return ((Point) subject).y;
            case 14:
                return ((Point) subject).x;
            case 15:
                return ((TemplateMatch) subject).score;
            case 16:
                return ((TemplateMatch) subject).score;
            default:
                return ((TemplateMatch) subject).score;
        }
    }
}
