// Stand-in for an obfuscated service client (clients.ServiceClient): a type only.
package clients;

public interface ServiceClient {
}
