// Stand-in for an obfuscated encoder field descriptor (descriptors.Descriptor): a type only.
package descriptors;

public final class Descriptor {
}
