package support;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/** What a user's finger and eyes do in a test: find views by their text or description, click them, read dialogs. */
public final class Ui {
    private Ui() {
    }

    /** The first visible view whose text, hint or content description equals the label. */
    public static View find(View root, String label) {
        List<View> found = new ArrayList<>();
        collect(root, label, found);
        if (found.isEmpty()) throw new AssertionError("no view shows \"" + label + "\"");
        // A switch or radio button goes before the title beside it.
        for (View view : found) if (view instanceof android.widget.CompoundButton) return view;
        return found.get(0);
    }

    public static boolean shows(View root, String label) {
        List<View> found = new ArrayList<>();
        collect(root, label, found);
        return !found.isEmpty();
    }

    /** Clicks the view showing the label, or the nearest parent that takes clicks (a row around a text). */
    public static void click(View root, String label) {
        View view = find(root, label);
        if (view instanceof android.widget.CompoundButton) {
            view.performClick();
            return;
        }
        while (!view.hasOnClickListeners() && !view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        if (!view.performClick()) throw new AssertionError("\"" + label + "\" takes no click");
    }

    private static void collect(View view, String label, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (label.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())
                || view instanceof TextView && (label.contentEquals(((TextView) view).getText())
                || ((TextView) view).getHint() != null && label.contentEquals(((TextView) view).getHint())))
            found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), label, found);
    }

    /** The message of the latest alert dialog, or "" when none was shown. */
    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage());
    }

    /** Pumps the main looper until the latest dialog's message starts with the text. */
    public static void awaitMessage(String start) throws InterruptedException {
        try {
            Host.waitUntil(() -> dialogMessage().startsWith(start), 15000);
        } catch (AssertionError e) {
            throw new AssertionError("expected a message \"" + start + "\", the latest is \"" + dialogMessage() + "\"");
        }
    }

    public static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getTitle());
    }

    /** The document provider the picker returns: each content://test.documents/NAME is the file NAME under dir. */
    public static final class Documents extends ContentProvider {
        public static File dir;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "application/json";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }
}
