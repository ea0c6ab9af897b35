// Stand-in for an obfuscated encoder field descriptor (descriptors.Descriptor): a name and its property annotations.
package descriptors;

import java.lang.annotation.Annotation;
import java.util.Map;

public final class Descriptor {
    public final String name;
    public final Map<Class<? extends Annotation>, Annotation> properties;

    public Descriptor(String name, Map<Class<? extends Annotation>, Annotation> properties) {
        this.name = name;
        this.properties = properties;
    }
}
