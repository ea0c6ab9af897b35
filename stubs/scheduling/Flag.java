// Stand-in for the obfuscated datatransport scheduling flags (scheduling.Flag): the two PriceFeedVerifier uses.
package scheduling;

public enum Flag {
    NETWORK_UNMETERED,
    DEVICE_IDLE
}
