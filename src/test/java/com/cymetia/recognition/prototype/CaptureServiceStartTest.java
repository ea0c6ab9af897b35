package com.cymetia.recognition.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import device.ShadowScreenImageReader;
import device.ShadowScreenPowerManager;
import device.ShadowScreenProjection;
import device.ShadowScreenProjectionManager;
import device.ShadowScreenVirtualDisplay;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import support.Host;

/** START as MainActivity sends it after the screen-capture consent: the service's own guard chain refuses. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowScreenImageReader.class, ShadowScreenPowerManager.class, ShadowScreenProjection.class,
        ShadowScreenProjectionManager.class, ShadowScreenVirtualDisplay.class})
public class CaptureServiceStartTest {
    @Test
    public void startAfterConsentEndsInTheGuardChainsRefusal() throws Exception {
        Host.backend();
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The entitlement and model checks of the start flow lie before this step; the consent is next.
        activity.requestScreenCapture();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult consent = shadow.getNextStartedActivityForResult();
        assertEquals(ShadowScreenProjectionManager.ACTION_CONSENT, consent.intent.getAction());
        shadow.receiveResult(consent.intent, Activity.RESULT_OK, new Intent("consent-granted"));
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(start);
        assertEquals("com.cymetia.recognition.prototype.START", start.getAction());

        ServiceController<CaptureService> controller = Robolectric.buildService(CaptureService.class, start).create();
        CaptureService service = controller.get();
        controller.startCommand(0, 1);
        Host.waitUntil(() -> shadowOf(service).isStoppedBySelf(), 20_000);
        assertTrue(CaptureService.statusText, CaptureService.statusText.startsWith("识别已结束："));
        System.out.println("START refusal: " + CaptureService.statusText);
        assertTrue(service.authBlocked);
        assertFalse(CaptureService.running);
        assertEquals(null, service.mediaProjection);
        controller.destroy();
    }
}
