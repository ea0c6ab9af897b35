// Stand-in for an obfuscated service-connection listener (services.ClientConnection): onBindingResult.
package services;

import price.feed.BindingResult;

public interface ClientConnection {
    void onBindingResult(BindingResult result);
}
