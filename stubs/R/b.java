// Stand-in for an obfuscated datatransport type (scheduler config, R.b): a type only.
// Package R is only named fully qualified by MultiPurposeHelper and ManufactureCatalog (package
// app.core), which don't import the app's generated com.cymetia.recognition.prototype.R.
package R;

public interface b {
}
