/*
 * An immutable pair of a revision number and an accepted flag. A negative revision throws
 * IllegalArgumentException.
 */
package app.core;

public final class Revision {
    public final boolean accepted;
    public final long revision;

    public Revision(long revision, boolean accepted) {
        if (revision < 0) {
            throw new IllegalArgumentException("negative_revision");
        }
        this.accepted = accepted;
        this.revision = revision;
    }
}
