// Stand-in for an obfuscated encoder field-descriptor builder (builders.DescriptorBuilder): withProperty
// and build(), as CaptureStateNames calls them.
package builders;

import java.lang.annotation.Annotation;

import descriptors.Descriptor;

public final class DescriptorBuilder {
    public DescriptorBuilder withProperty(Annotation property) {
        return this;
    }

    public Descriptor build() {
        return new Descriptor();
    }
}
