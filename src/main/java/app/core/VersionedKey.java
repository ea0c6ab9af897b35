package app.core;

/** 复合键，相等性与哈希都包含协议版本 m1.3.3。 */
public final class VersionedKey {
    public final String value;
    public final String name;
    public final Integer code;

    public VersionedKey(
            String value,
            String name,
            Integer code
    ) {
        this.value = value;
        this.name = name;
        this.code = code;
    }

    @Override
    public boolean equals(Object obj) {
        // Fields compare with Objects.equals, so a null field matches only null.
        if (obj instanceof VersionedKey) {
            VersionedKey that = (VersionedKey) obj;
            return "m1.3.3".equals("m1.3.3")
                    && java.util.Objects.equals(this.value, that.value)
                    && java.util.Objects.equals(this.name, that.name)
                    && java.util.Objects.equals(this.code, that.code);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The constant version tag is mixed into the hash. Equal keys still hash alike, because
        // the tag is the same for every key.
        return java.util.Objects.hash(
                "m1.3.3",
                this.value,
                this.name,
                this.code
        );
    }
}
