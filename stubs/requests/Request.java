// Stand-in for an obfuscated request type (requests.Request): a type only.
package requests;

public interface Request {
}
