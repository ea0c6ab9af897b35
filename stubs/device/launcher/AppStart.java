package launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidkeystore.AndroidKeyStoreProvider;
import com.cymetia.recognition.prototype.MainActivity;
import device.ShadowScreenImageReader;
import device.ShadowScreenPowerManager;
import device.ShadowScreenProjection;
import device.ShadowScreenProjectionManager;
import device.ShadowScreenVirtualDisplay;
import replacement.ReplacementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: does the host's part and no more. It starts the replacement server, installs the
 * device's keystore stand-in, launches MainActivity as the launcher would (on the page named by
 * -Dpage, default the saved one), saves a PNG of the screen under target/screens/ and prints the
 * texts the screen shows. Run it with: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = {ShadowScreenImageReader.class, ShadowScreenPowerManager.class,
        ShadowScreenProjection.class, ShadowScreenProjectionManager.class, ShadowScreenVirtualDisplay.class})
public class AppStart {
    @Test
    public void start() throws Exception {
        ReplacementServer.ensureStarted();
        AndroidKeyStoreProvider.install();
        String page = System.getProperty("page", "");
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        if (!page.isEmpty()) app.getSharedPreferences("assistant_ui", Context.MODE_PRIVATE).edit().putInt("page", Integer.parseInt(page)).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1233, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2673, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1233, 2673);
        Bitmap screen = Bitmap.createBitmap(1233, 2673, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File out = new File("target/screens/page-" + (page.isEmpty() ? "start" : page) + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("screen saved: " + out.getAbsolutePath());
        System.out.println("the screen shows:" + texts);
        controller.pause().stop().destroy();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append("\n  ").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
