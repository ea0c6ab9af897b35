// Stand-in for an obfuscated library type (data.Source) that a ScreenFlowTracker constructor takes: a type only.
package data;

public interface Source {
}
