// Stand-in for an obfuscated service-connection key (services.ServiceKey): a type only.
package services;

public class ServiceKey {
}
