// Stand-in for the datatransport event priority (transport.Priority): exactly the three values
// PriceFeedVerifier configures.
package transport;

public enum Priority {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}
