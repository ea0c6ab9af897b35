// Stand-in for an obfuscated Google Play services Task type (the pending text recognition that
// TextScanner keeps); nothing calls a member of it.
package app.frame;

public class FrameBuffer {
}
