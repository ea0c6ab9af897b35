package app.match;

/**
 * A card candidate placed on the grid at a column and row.
 */
public final class Layout {
    public final Candidate candidate;
    public final int column;
    public final int row;

    public Layout(Candidate candidate, int column, int row) {
        this.candidate = candidate;
        this.column = column;
        this.row = row;
    }
}
