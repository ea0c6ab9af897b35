// Stand-in for an obfuscated library type (part.Part) whose array a ScreenFlowTracker constructor takes: a type only.
package part;

public interface Part {
}
