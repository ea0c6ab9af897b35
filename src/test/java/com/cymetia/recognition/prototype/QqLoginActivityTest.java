package com.cymetia.recognition.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.core.AuthManager;
import app.core.DeviceKeyManager;
import app.core.MultiPurposeHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.Host;

/** QQ sign-in: the sign-in service here answers qq_login_unavailable, and the activity says so. */
@RunWith(RobolectricTestRunner.class)
public class QqLoginActivityTest {
    @Before
    public void start() {
        Host.backend();
        AuthManager.instance = null;
        DeviceKeyManager.instance = null;
    }

    static Button button(View root, String text) {
        if (root instanceof Button && text.contentEquals(((Button) root).getText())) return (Button) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button found = button(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void acceptingTheDisclosureReachesTheSignInServiceWhichIsNotOpen() throws Exception {
        QqLoginActivity activity = Robolectric.buildActivity(QqLoginActivity.class).setup().get();
        button(activity.getWindow().getDecorView(), "同意并继续 QQ 登录").performClick();
        Host.waitUntil(() -> "QQ 登录尚未开通，请等待服务配置完成。".contentEquals(activity.statusView.getText()), 15000);
        JSONObject consent = new MultiPurposeHelper(activity, "qq-consent").loadEncrypted();
        assertEquals("android-privacy-v1", consent.getString("version"));
        assertFalse(activity.exchangeStarted);
        assertFalse(AuthManager.getInstance(activity).state.loggedIn);
    }

    @Test
    public void theSystemOpensTheCallbackLinkWhichNoSignInStarted() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("cymetia://oauth/qq?code="
                + "A".repeat(43) + "&state=forged")).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertNotNull(handler);
        assertEquals(QqLoginActivity.class.getName(), handler.activityInfo.name);
        QqLoginActivity activity = Robolectric.buildActivity(QqLoginActivity.class, link).setup().get();
        Host.waitUntil(() -> "登录未完成，请返回助手后重试。".contentEquals(activity.statusView.getText()), 15000);
        // The code and state are not kept in the activity's intent.
        assertEquals(null, activity.getIntent().getData());
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cymetia://oauth/qq?code=x")));
        assertEquals("登录返回地址无效，请重新开始。", activity.statusView.getText().toString());
    }
}
