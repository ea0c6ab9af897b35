/*
 * The device stand-in's shadows, for @Config(shadows = ...) or a launcher's configuration.
 */
package device;

public final class DeviceShadows {
    public static final Class<?>[] ALL = {
            ShadowScreenProjectionManager.class,
            ShadowScreenProjection.class,
            ShadowScreenVirtualDisplay.class,
            ShadowScreenImageReader.class,
            ShadowScreenPowerManager.class,
    };

    private DeviceShadows() {}
}
