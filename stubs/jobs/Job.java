// Stand-in for an obfuscated chain-step interface (jobs.Job) that TintedImageTarget implements.
package jobs;

public interface Job {
    Object execute();
}
