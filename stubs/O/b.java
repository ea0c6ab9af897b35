// Stand-in for an obfuscated provider interface (O.b) that MultiPurposeHelper and ManufactureCatalog implement.
package O;

public interface b {
    Object get();
}
