/*
 * Accepts names that start with the last path element of prefix, so a prefix of /a/quote_ accepts
 * quote_1.
 */
package app.core;

import java.io.File;
import java.io.FilenameFilter;

public final class PrefixFileFilter implements FilenameFilter { public final String prefix; public PrefixFileFilter(String prefix) { this.prefix = prefix; } public boolean accept(File dir, String name) { return name.startsWith(new File(prefix).getName()); } }
