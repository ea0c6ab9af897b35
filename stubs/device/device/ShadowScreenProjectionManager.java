/*
 * Robolectric shadow standing in for the system's MediaProjectionManager: the consent intent is a
 * plain intent, and an accepted consent (RESULT_OK with data) gives a projection of the device's
 * screen (ShadowScreenProjection).
 */
package device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MediaProjectionManager.class)
public class ShadowScreenProjectionManager {
    public static final String ACTION_CONSENT = "device.MEDIA_PROJECTION_CONSENT";

    @RealObject
    private MediaProjectionManager realManager;
    public MediaProjection lastProjection;

    @Implementation
    protected Intent createScreenCaptureIntent() {
        return new Intent(ACTION_CONSENT);
    }

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        if (resultCode != Activity.RESULT_OK || resultData == null) return null;
        Context context = ReflectionHelpers.getField(realManager, "mContext");
        lastProjection = ReflectionHelpers.callConstructor(MediaProjection.class,
                ClassParameter.from(Context.class, context),
                ClassParameter.from(IMediaProjection.class, null));
        return lastProjection;
    }
}
