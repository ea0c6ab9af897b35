// Stand-in for an obfuscated library provider of the work scheduler (SchedulerProvider, named without
// a package by MentionMessage): get(). It is library code, not the app's own.
package app.core;

public interface SchedulerProvider {
    Object get();
}
