// Stand-in for an obfuscated datatransport type (uploader, R.i_2): a type only.
package R;

public interface i_2 {
}
