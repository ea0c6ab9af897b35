// Stand-in for an obfuscated encoder field-descriptor builder (builders.DescriptorBuilder): collects
// property annotations by their type and builds a Descriptor.
package builders;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.Map;

import descriptors.Descriptor;

public final class DescriptorBuilder {
    private final String name;
    private final Map<Class<? extends Annotation>, Annotation> properties = new HashMap<>();

    public DescriptorBuilder(String name) {
        this.name = name;
    }

    public DescriptorBuilder withProperty(Annotation property) {
        properties.put(property.annotationType(), property);
        return this;
    }

    public Descriptor build() {
        return new Descriptor(name, new HashMap<>(properties));
    }
}
