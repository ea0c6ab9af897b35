// Stand-in for an obfuscated instance holder (O.c_2): the held object MultiPurposeHelper reads.
package O;

public final class c_2 {
    public Object a;
}
