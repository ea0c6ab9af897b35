package app.core;

import static app.core.AccountJobsTest.find;
import static app.core.AccountJobsTest.latest;
import static app.core.AccountJobsTest.offMain;
import static app.core.AccountJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;

import com.cymetia.recognition.prototype.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ExecutionException;

import support.Host;

/** The recognition entitlement and the licensed model: both end in the app's own refusal here. */
@RunWith(RobolectricTestRunner.class)
public class LicensedRecognitionJobsTest {
    MainActivity activity;
    AuthManager auth;

    void startOn(int page) throws Exception {
        Host.backend();
        AuthManager.instance = null;
        DeviceKeyManager.instance = null;
        EntitlementManager.instance = null;
        ProtectedModelManager.instance = null;
        RuntimeEnvironment.getApplication().getSharedPreferences("assistant_ui", Context.MODE_PRIVATE).edit().putInt("page", page).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        auth = AuthManager.getInstance(activity);
        offMain(() -> {
            auth.registerAndLogin(AccountJobsTest.newPhone(), "secret-123");
            return null;
        });
        activity.view.setPage(page);
    }

    @Test
    public void loginAndStartEndsInTheEntitlementRefusal() throws Exception {
        startOn(0);
        String phone = auth.state.displayName;
        auth.resetSession();
        activity.view.setPage(0);
        find(activity.getWindow().getDecorView(), "登录并开始").performClick();
        AlertDialog login = latest();
        AccountJobsTest.fill(login, "登录手机号", phone);
        AccountJobsTest.fill(login, "登录密码", "secret-123");
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once signed in, the start goes on by itself to the entitlement check, which refuses.
        Host.waitUntil(() -> latest() != login && latest().isShowing(), 15000);
        assertTrue(auth.state.loggedIn);
        assertTrue(texts(latest().getWindow().getDecorView()).contains("未能取得有效识别授权，请检查账号授权和网络后重试。"));
        assertNull(EntitlementManager.getInstance(activity).session);
        assertTrue(!EntitlementManager.getInstance(activity).isSessionValid());
        // The refusal is the entitlement check's: /me lists no model_use entitlement.
        ExecutionException refused = assertThrows(ExecutionException.class, () -> offMain(() -> {
            EntitlementManager.getInstance(activity).refreshSession();
            return null;
        }));
        assertEquals("recognition_entitlement_required", refused.getCause().getMessage());
    }

    @Test
    public void theLicenceServersRefusalIsStoredAndShown() throws Exception {
        startOn(5);
        // Page 5's model management checks the entitlement first, which refuses here.
        AlertDialog before = latest();
        find(activity.getWindow().getDecorView(), "模型管理").performClick();
        Host.waitUntil(() -> latest() != before && latest().isShowing(), 20_000);
        assertTrue(texts(latest().getWindow().getDecorView()).contains("模型更新未完成，请检查账号授权和网络后重试。"));
        // Behind the entitlement check, the update asks the licence server, which refuses.
        ProtectedModelManager models = ProtectedModelManager.getInstance(activity);
        ExecutionException refused = assertThrows(ExecutionException.class, () -> offMain(models::updateModel));
        assertEquals("model_license_denied", ((ResponseException) refused.getCause()).message);
        assertTrue(models.denied);
        assertTrue(models.getStatusText().contains("模型状态：模型授权已被服务器拒绝，请重新检查授权"));
        assertTrue(models.getStatusText().contains("本机模型记录：未安装"));
        // The denial is kept: a new start of the app reads it back, and no installed model loads.
        ProtectedModelManager.instance = null;
        assertTrue(ProtectedModelManager.getInstance(activity).denied);
        assertTrue(!ProtectedModelManager.getInstance(activity).loadInstalledModel());
    }
}
