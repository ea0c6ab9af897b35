/*
 * Builds and runs the assistant's whole activity UI in code: a fixed header, a content area that
 * is swapped out for each page, and a bottom tab bar. Pages are the integers 0 to 9. setPage and
 * handleBack move through a ScreenFlowTracker history and save the page and its path to
 * SharedPreferences. navigate then clears the content and rebuilds it for that page, reattaching
 * the long-lived market panel (page 4) and task panel (page 9). Per-page view fields are set by
 * the page that creates them and nulled on every navigate, so later refreshes touch only views
 * that exist. News fetches and update checks are queued on one background executor and guarded by
 * busy flags.
 */
package app.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.cymetia.recognition.prototype.CaptureService;
import com.cymetia.recognition.prototype.MainActivity;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance owns the activity's view tree. Many listener and task objects are built with
 * `this`, so its public mutable fields form the state they share.
 */
public final class MainScreen
{
/**
 * Palette used by every builder below. COLOR_ACCENT and COLOR_GOLD hold the same RGB but are
 * separate constants, so editing one leaves the other unchanged.
 */
public static final int COLOR_BG = Color.rgb(16, 17, 18);
public static final int COLOR_SURFACE = Color.rgb(27, 28, 29);
public static final int COLOR_SURFACE_HIGH = Color.rgb(35, 36, 37);
public static final int COLOR_BORDER = Color.rgb(48, 49, 51);
public static final int COLOR_TEXT = Color.rgb(240, 239, 234);
public static final int COLOR_TEXT_DIM = Color.rgb(160, 159, 152);
public static final int COLOR_ACCENT = Color.rgb(223, 189, 115);
public static final int COLOR_GOLD = Color.rgb(223, 189, 115);
/** Background of other players' chat messages (ChatRoomPanel). */
public static final int COLOR_BUBBLE = Color.rgb(38, 40, 42);

public final MainActivity activity;
public final ViewFactory controller;
/**
 * settings and prefs are two separate AssistantPreferences built from the same activity. settings
 * takes the Context constructor, so its flags and modes live in "capture_preferences" where the
 * capture service reads them; prefs ("assistant_ui"), through its prefs object, holds the page,
 * path, news cache, prompt records and draft.
 */
public final AssistantPreferences settings;
public final AssistantPreferences prefs;
public final ScreenFlowTracker pageHistory;
/**
 * get(now) returns a pending UpdateManifest2 or null, which drives every update badge. Its
 * waitStart/waitUntil window throttles automatic update checks in checkUpdate.
 */
public final TimedCache lock;
/**
 * A single thread, so news fetches and update checks run one after another rather than in
 * parallel.
 */
public final ExecutorService executor = Executors.newSingleThreadExecutor();
/**
 * Both controllers outlive page changes; navigate hides them when leaving their page and moves
 * their rootView into the fresh content layout when entering it.
 */
public final RecipeState overlayController;
public final SeasonTaskPanel scanController;
public final LinearLayout rootLayout;
public final FrameLayout contentHost;
public final LinearLayout tabBar;

/**
 * Once true, refresh, checkUpdate and fetchNews return at once.
 */
public boolean disposed;
/**
 * The page last built by navigate, which can differ from pageHistory.generation while setPage or
 * handleBack is still running.
 */
public int currentPage;
public boolean resumed;
/**
 * recognizing and preparing keep the last flags passed to refreshState, so navigate can refill a
 * rebuilt home page with the same state.
 */
public boolean recognizing;
public boolean preparing;
/**
 * While non-null, maybeShowNotices shows nothing, so at most one notice dialog from it is open at
 * a time.
 */
public AlertDialog currentDialog;
public String newsError = "";
public boolean fetchingNews;
public boolean autoUpdateEnabled;
public boolean checkingUpdate;
public boolean installingUpdate;
public TextView newsStatus;
/**
 * setNewsStatus skips a status identical to this one, so neither the label nor the toast repeats.
 */
public String lastStatus = "";
/**
 * The view fields from here down exist only while the page that created them is shown; navigate
 * resets them all to null and each user null-checks them.
 */
public TextView overlayStatus;
public TextView captureHint;
public TextView statusTitle;
public TextView statusHint;
public TextView statusSubhint;
public TextView priceStatusLine;
public View updateBadge;
public View settingsUpdateBadge;
public View aboutUpdateBadge;
public TextView updateVersion;
public TextView aboutVersion;
public TextView priceStatus;
public OverlayPreviewView samplePreview;
public Button startButton;
public ScrollView scrollView;
public LinearLayout contentLayout;

public MainScreen(MainActivity activity, ViewFactory controller)
{
// -1 marks "no throttle window", because checkUpdate throttles only when waitStart >= 0.
lock = new TimedCache();
lock.firstSeen = -1L;
this.activity = activity;
this.controller = controller;
settings = new AssistantPreferences((android.content.Context) activity);
prefs = new AssistantPreferences(activity);
SharedPreferences preferences = prefs.prefs;
// Clamps the saved page into 0..9; a stored 12 becomes 9 and -3 becomes 0.
int savedPage = Math.max(0, Math.min(9, preferences.getInt("page", 0)));
int[] path;
try
{
// A saved path longer than 16 entries is thrown away, matching the 16-entry cap that setPage
// keeps. Malformed JSON or a non-integer entry also gives an empty path through the catch.
JSONArray array = new JSONArray(preferences.getString("page_path", "[]"));
if (array.length() > 16) path = new int[0];
else
{
path = new int[array.length()];
for (int i = 0; i < path.length; i++) path[i] = array.getInt(i);
}
}
catch (Exception e)
{
path = new int[0];
}
// The tracker starts on the saved page with the restored back path; currentPage is copied from it
// before anything is built.
pageHistory = new ScreenFlowTracker(savedPage, path);
currentPage = pageHistory.generation;
rootLayout = makeVerticalLayout();
rootLayout.setBackgroundColor(COLOR_BG);
rootLayout.setOnApplyWindowInsetsListener(new InsetsPaddingListener(this));

LinearLayout header = makeHorizontalRow();
header.setPadding(dp(20), dp(4), dp(16), dp(4));

IconView logo = new IconView(activity, 0, COLOR_GOLD);
header.addView(logo, makeDpParams(22, 22));

TextView title = makeText("游戏识别助手", 15, true, COLOR_TEXT);
title.setPadding(dp(9), 0, dp(8), 0);
header.addView(title, new LinearLayout.LayoutParams(0,
LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

FrameLayout noticeBtn = new FrameLayout(activity);
noticeBtn.setContentDescription("公告");
noticeBtn.setFocusable(true);
IconView noticeIcon = new IconView(activity, 1,
COLOR_TEXT_DIM);
noticeBtn.addView(noticeIcon,
new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
noticeBtn.setOnClickListener(new ActionClickListener(
this,
1));
header.addView(noticeBtn, makeDpParams(44, 44));
rootLayout.addView(header);

contentHost = new FrameLayout(activity);
// Height 0 with weight 1 makes the content area take all the space between the header and the tab
// bar.
rootLayout.addView(contentHost, new LinearLayout.LayoutParams(
ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

tabBar = makeHorizontalRow();
tabBar.setPadding(dp(8), dp(6), dp(8), dp(5));
tabBar.setBackgroundColor(COLOR_SURFACE);
rootLayout.addView(tabBar);

// Both panels get a UiAction with code 25 as their callback; page 5 builds another action with the
// same code for its profile refresh.
overlayController = new RecipeState(activity, new UiAction(
this,
25));
scanController = new SeasonTaskPanel(activity, new UiAction(
this,
25));

// When this value equals pageHistory.generation, setPage pushes nothing. It only saves and calls
// navigate, which builds the first page, the tabs and the status texts.
setPage(Math.max(0, Math.min(9, prefs.prefs.getInt("page", 0))));
}

/**
 * radius is in dp. A stroke of 0 means no border; any other value draws a 1dp border in that
 * color, so a fully transparent border cannot be requested.
 */
public final GradientDrawable makeRoundBackground(int color, int radius, int stroke)
{
GradientDrawable drawable = new GradientDrawable();
drawable.setColor(color);
drawable.setCornerRadius(dp(radius));
if (stroke != 0)
drawable.setStroke(dp(1), stroke);
return drawable;
}

/**
 * A logged-out session opens the login dialog instead. The menu title is the session's display
 * name cast to String.
 */
public final void showAccountMenu()
{
AuthManager auth = AuthManager.getInstance(activity);
if (! auth.state.loggedIn) { showLoginDialog(); return; }
new AlertDialogBuilder(activity)
        .setTitle(auth.state.displayName)
        .setItems(new String[] {"修改密码", "注销登录"}, new DialogClickListener(
                1, this, auth))
        .setNegativeButton("关闭", null).show();
}

public final void showUpdateReady(UpdateManifest2 update)
{
// The install permission decides the message, the button label and the flag passed to
// InstallListener. Without it, the positive button asks for permission, and the text tells the
// user to come back and press install.
boolean canInstall = activity.getPackageManager().canRequestPackageInstalls();
new AlertDialogBuilder(activity)
        .setTitle("更新已就绪")
        .setMessage(canInstall
                ? "安装包已通过完整性和签名校验，安装后保留本机设置。"
                : "请允许助手安装更新。返回后在此窗口点击安装。")
        .setNegativeButton("稍后", null)
        .setPositiveButton(canInstall ? "安装" : "允许安装",
                new InstallListener(this, update, canInstall)).show();
}

/**
 * A page outside 0..9, or equal to the current one, changes no history but is still saved and
 * rebuilt, so setPage(current) works as a re-render. Example: current 5, setPage(6) makes history
 * [...,5] and current 6; handleBack later pops 5.
 */
public final void setPage(int page)
{
if (page >= 0 && page <= 9 && page != pageHistory.generation)
{
ArrayDeque<Integer> history = (ArrayDeque<Integer>) pageHistory.owner;
// 切到底部标签页时清空返回路径
if (ScreenFlowTracker.clearsQueue(page)) history.clear();
else
{
// Drops the oldest entry at 16, so the saved path never exceeds the length the constructor
// accepts.
if (history.size() == 16) history.removeFirst();
history.addLast(pageHistory.generation);
}
pageHistory.generation = page;
}
// Saves the page and path before building, so the next launch restores this position even if
// building fails.
prefs.savePage(
pageHistory.generation,
pageHistory.queuedValues());
navigate(pageHistory.generation);
}

public final void setNewsStatus(String status)
{
// Compares against the last shown status, not against the label's text. Navigating to a page does
// not reset lastStatus, so the same message is not shown again after a rebuild.
if (status.equals(lastStatus)) return;
lastStatus = status;
// Without a status label on the current page, a new one is appended at the end of contentLayout.
// This needs navigate to have run at least once.
if (newsStatus == null)
{
newsStatus = makeText(status, 12, false, COLOR_TEXT_DIM);
setPaddingDp(newsStatus, 0, 10, 0, 0);
contentLayout.addView(newsStatus);
}
else newsStatus.setText(status);
DialogShower.showToast(activity, 1, status);
}

public final LinearLayout.LayoutParams makeDpParams(int widthDp, int heightDp)
{
return new LinearLayout.LayoutParams(dp(widthDp), dp(heightDp));
}

/**
 * Colors follow each button's checked state at call time only, and every child is cast to
 * RadioButton. The method must run again after the selection changes for the colors to follow.
 */
public final void styleRadioGroup(RadioGroup group)
{
for (int i = 0; i < group.getChildCount(); i++)
{
RadioButton button = (RadioButton) group.getChildAt(i);
button.setTextColor(button.isChecked() ? COLOR_BG : COLOR_TEXT);
int fill = button.isChecked() ? COLOR_ACCENT : COLOR_SURFACE_HIGH;
button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x227FFFFF),
makeRoundBackground(fill, 10, 0), null));
}
}

public final void addSwitchRow(LinearLayout parent, String title, String key)
{
LinearLayout row = makeHorizontalRow();
// Only the "warehouse_enabled" row is 48dp tall; every other switch row gets 58dp.
row.setMinimumHeight(dp("warehouse_enabled".equals(key) ? 48 : 58));
LinearLayout text = makeVerticalLayout();
text.addView(makeText(title, 14, true, COLOR_TEXT));
row.addView(text, new LinearLayout.LayoutParams(0,
LinearLayout.LayoutParams.WRAP_CONTENT, 1));
Switch toggle = new Switch(activity);
toggle.setContentDescription(title);
// The initial state comes from settings.getFlag(key), and the listener receives the same key.
toggle.setChecked(settings.getFlag(key));
toggle.setMinimumWidth(dp(48));
toggle.setMinimumHeight(dp(48));
// ColorStateList takes the first matching state set, so the checked entry must come before the
// empty default set, or the default would always win.
toggle.setThumbTintList(new ColorStateList(
new int[][] {new int[] {android.R.attr.state_checked},
new int[0]},
new int[] {COLOR_ACCENT, COLOR_TEXT_DIM}));
toggle.setTrackTintList(new ColorStateList(
new int[][] {new int[] {android.R.attr.state_checked},
new int[0]},
new int[] {0xFF41694F, COLOR_BORDER}));
toggle.setOnCheckedChangeListener(
new CheckedChangeListener(0, this, key));
row.addView(toggle);
parent.addView(row);
}

/**
 * Size is in sp, the default unit of setTextSize. Font padding is removed, and 3dp of extra line
 * spacing is added on top of the normal line height.
 */
public final TextView makeText(String value, int size, boolean bold, int color)
{
TextView text = new TextView(activity);
text.setText(value);
text.setTextSize(size);
text.setTextColor(color);
text.setIncludeFontPadding(false);
text.setLineSpacing(dp(3), 1);
if (bold) text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
return text;
}

public final void addHeader(String title)
{
LinearLayout header = makeHorizontalRow();
// Pages 0, 4 and 5 get no back arrow; on every other page the arrow runs UiAction 3.
if (currentPage != 0 && currentPage != 4 && currentPage != 5)
{
Button back = makeButton("‹", false, new UiAction(this, 3));
back.setContentDescription("返回");
header.addView(back, makeDpParams(44, 44));
}
TextView label = makeText(title, 23, true, COLOR_TEXT);
setPaddingDp(label, 0, 0, 0, 0);
header.addView(label, new LinearLayout.LayoutParams(0,
LinearLayout.LayoutParams.WRAP_CONTENT, 1));
addWithTopMargin(header, 0);
}

/**
 * Visible only while lock holds an update at the current wall-clock time. Callers keep the view so
 * refreshUpdateBadges can show or hide it later.
 */
public final View makeBadge(String description)
{
View badge = new View(activity);
badge.setContentDescription(description);
badge.setBackground(makeRoundBackground(0xFFF15C67, 4, 0));
badge.setVisibility(lock.getValid(System.currentTimeMillis()) != null
? View.VISIBLE : View.GONE);
return badge;
}

/**
 * Returns the right-hand value label so callers can update it after building, as done for
 * captureHint, overlayStatus and aboutVersion.
 */
public final TextView addNavRow(LinearLayout parent, String title, String value, Runnable action)
{
LinearLayout row = makeHorizontalRow();
row.setMinimumHeight(dp(52));
row.addView(makeText(title, 13, true, COLOR_TEXT),
new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
TextView right = makeText(value, 11, false, COLOR_TEXT_DIM);
right.setGravity(Gravity.END);
row.addView(right);
row.addView(makeText("  ›", 20, false, COLOR_TEXT_DIM));
row.setOnClickListener(new RunnableClickListener(
action,
0));
row.setFocusable(true);
parent.addView(row);
return right;
}

/**
 * Every page section goes through here, full width with a dp top margin, into the current
 * contentLayout.
 */
public final void addWithTopMargin(View view, int topDp)
{
LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
ViewGroup.LayoutParams.MATCH_PARENT,
ViewGroup.LayoutParams.WRAP_CONTENT);
params.topMargin = dp(topDp);
contentLayout.addView(view, params);
}

/**
 * Lets both panels drop state that belongs to another account, then rebuilds the current page in
 * place. setPage pushes no history because the page equals the current one.
 */
public final void refresh()
{
if (disposed) return;
overlayController.resetIfAccountChanged();
scanController.bindUser();
setPage(currentPage);
}

public final void buildTabs()
{
// The bar is rebuilt from scratch on every navigate. updateBadge is cleared first so
// refreshUpdateBadges never touches a dot from an old bar.
tabBar.removeAllViews();
updateBadge = null;
String[] labels = {"识别", "行情", "任务", "我的"};
// Tab order maps labels to pages 0, 4, 9 and 5; the page number is also passed to IconView as the
// icon type.
int[] pages = {0, 4, 9, 5};
for (int i = 0; i < pages.length; i++)
{
int page = pages[i];
LinearLayout tab = makeVerticalLayout();
tab.setGravity(Gravity.CENTER);
tab.setPadding(0, dp(5), 0, dp(4));
// 子页面沿用返回路径中最早的标签页作为选中项
int navigationPage;
// A sub-page highlights the first tab page found when reading history from oldest to newest. With
// no tab page in history, pages 6 and up fall back to tab 0 and the rest to tab 5. Example:
// history [5, 2] and current 8 selects tab 5.
if (ScreenFlowTracker.clearsQueue(pageHistory.generation)) navigationPage = pageHistory.generation;
else
{
navigationPage = pageHistory.generation >= 6 ? 0 : 5;
for (int previous : (ArrayDeque<Integer>) pageHistory.owner)
{
if (ScreenFlowTracker.clearsQueue(previous))
{
navigationPage = previous;
break;
}
}
}
boolean selected = page == navigationPage;
GradientDrawable bg = makeRoundBackground(
selected ? 0xFF2A251C : COLOR_SURFACE,
13,
0);
tab.setBackground(new RippleDrawable(ColorStateList.valueOf(0x227FFFFF), bg, null));
tab.setContentDescription(labels[i]);
tab.setFocusable(true);
tab.setSelected(selected);

FrameLayout iconWrap = new FrameLayout(activity);
IconView icon = new IconView(activity, page,
selected ? COLOR_ACCENT : COLOR_TEXT_DIM);
iconWrap.addView(icon, new FrameLayout.LayoutParams(dp(22), dp(22),
Gravity.CENTER));
// Only the tab for page 5 carries the update dot, which is stored in updateBadge.
if (page == 5)
{
updateBadge = makeBadge("应用更新提示");
FrameLayout.LayoutParams dotParams = new FrameLayout.LayoutParams(
dp(7), dp(7), Gravity.TOP | Gravity.END);
iconWrap.addView(updateBadge, dotParams);
}
tab.addView(iconWrap, makeDpParams(30, 24));

TextView label = makeText(labels[i], 11, false,
selected ? COLOR_GOLD : COLOR_TEXT_DIM);
label.setGravity(Gravity.CENTER);
label.setPadding(0, dp(4), 0, 0);
tab.addView(label);
tab.setOnClickListener(new SwatchClickListener(this, page, 0));

LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
0, dp(58), 1);
params.setMargins(dp(4), 0, dp(4), 0);
tabBar.addView(tab, params);
}
// Sets the new dot's visibility again, along with the other badges and version texts.
refreshUpdateBadges();
}

public final Button makeButton(String label, boolean primary, Runnable action)
{
Button button = new Button(activity);
button.setText(label);
button.setAllCaps(false);
button.setTextSize(14);
button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
// A primary button is an accent fill with dark text; a secondary one is the raised surface with
// accent text.
button.setTextColor(primary ? COLOR_BG : COLOR_ACCENT);
button.setMinHeight(dp(50));
button.setPadding(dp(10), dp(12), dp(10), dp(12));
int fill = primary ? COLOR_ACCENT : COLOR_SURFACE_HIGH;
button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x227FFFFF),
makeRoundBackground(fill, 13, 0), null));
// Removing the state-list animator drops the default elevation change when pressed, so the flat
// drawable stays flat.
button.setStateListAnimator(null);
button.setOnClickListener(new RunnableClickListener(
action,
3));
return button;
}

public final LinearLayout makeCard()
{
LinearLayout card = makeVerticalLayout();
card.setPadding(dp(15), dp(13), dp(15), dp(14));
card.setBackground(makeRoundBackground(COLOR_SURFACE, 17, COLOR_BORDER));
return card;
}

public final void checkUpdate(boolean manual)
{
if (disposed) return;
// A check or install already running makes the call return; only a manual call reports this to the
// user.
if (checkingUpdate || installingUpdate)
{
if (manual) setNewsStatus("正在处理更新，请稍候。");
return;
}
// Automatic checks also need autoUpdateEnabled and must fall outside [waitStart, waitUntil) on the
// elapsed-time clock. Example: waitStart 1000, waitUntil 61000: now 30000 skips and now 70000
// proceeds. A now earlier than waitStart also proceeds.
if (! manual)
{
if (! autoUpdateEnabled) return;
long now = SystemClock.elapsedRealtime();
long waitStart = lock.firstSeen;
if (waitStart >= 0L && now >= waitStart && now < lock.lastSeen) return;
}
// The flag is set before the task is queued, so a second call made while the task is still pending
// returns early.
checkingUpdate = true;
if (manual) setNewsStatus("正在检查安卓更新…");
executor.execute(new LoadTask(
this,
manual));
}

public final LinearLayout makeVerticalLayout()
{
LinearLayout layout = new LinearLayout(activity);
layout.setOrientation(LinearLayout.VERTICAL);
return layout;
}

public final void copyToClipboard(String label, String value)
{
ClipboardManager manager = activity.getSystemService(
ClipboardManager.class);
// Copies a plain-text clip and always confirms with the same toast.
manager.setPrimaryClip(ClipData.newPlainText(label, value));
DialogShower.showToast(activity, 0, "已复制");
}

public final void showMessage(String title, String value)
{
new AlertDialogBuilder(activity).setTitle(title).setMessage(value)
.setPositiveButton("知道了", null).show();
}

/**
 * Adds a 1dp border-colored line with 10dp above and below.
 */
public final void addDivider(LinearLayout card)
{
View divider = new View(activity);
divider.setBackgroundColor(COLOR_BORDER);
LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
params.setMargins(0, dp(10), 0, dp(10));
card.addView(divider, params);
}

public final int dp(float value)
{
// Rounds to whole pixels; at density 2.75, dp(22) gives 60.5, which rounds to 61.
return Math.round(value * activity.getResources().getDisplayMetrics().density);
}

/**
 * Each menu row is a full card with an 8dp top margin. An empty subtitle leaves out the second
 * text line.
 */
public final void addMenuRow(String title, String subtitle, int iconType, Runnable action)
{
LinearLayout row = makeCard();
LinearLayout line = makeHorizontalRow();
IconView icon = new IconView(activity, iconType, COLOR_ACCENT);
icon.setPadding(dp(8), dp(8), dp(8), dp(8));
icon.setBackground(makeRoundBackground(COLOR_SURFACE_HIGH, 11, COLOR_BORDER));
line.addView(icon, makeDpParams(38, 38));
LinearLayout text = makeVerticalLayout();
text.setPadding(dp(12), 0, dp(10), 0);
text.addView(makeText(title, 13, true, COLOR_TEXT));
if (!subtitle.isEmpty())
{
TextView info = makeText(subtitle, 11, false, COLOR_TEXT_DIM);
setPaddingDp(info, 0, 5, 0, 0);
text.addView(info);
}
line.addView(text, new LinearLayout.LayoutParams(0,
LinearLayout.LayoutParams.WRAP_CONTENT, 1));
line.addView(makeText("›", 22, false, COLOR_TEXT_DIM));
row.addView(line);
row.setContentDescription(title);
row.setOnClickListener(
new RunnableClickListener(
action,
1));
row.setFocusable(true);
addWithTopMargin(row, 8);
}

public final void fetchNews()
{
if (fetchingNews || disposed) return;
// fetchingNews is set before the re-render, so buildNewsPage shows the fetching state and a
// disabled refresh button. The same flag stops navigate's auto-refresh from calling fetchNews
// again inside this call.
fetchingNews = true;
newsError = "";
// Only the news page is rebuilt; on any other page the fetch starts with no visible change.
if (currentPage == 1) setPage(1);
executor.execute(new UiAction(this, 22));
}

/**
 * Returns false only when the history is empty and the page is already 0, leaving that back press
 * to the caller. Every other case is consumed here.
 */
public final boolean handleBack()
{
/* 任务页内先退出详情或清除筛选。 */
if (currentPage == 9)
{
if (!scanController.selectedTaskId.isEmpty())
{
scanController.chatController.clearRoom();
scanController.selectedTaskId = "";
scanController.render();
return true;
}
if (!scanController.selectedGroupId.isEmpty())
{
scanController.selectedGroupId = "";
scanController.render();
return true;
}
}
ArrayDeque<Integer> history = (ArrayDeque<Integer>) pageHistory.owner;
// Pops the most recent page. With no history, pages 6, 7, 8 and tab pages fall back to 0, and any
// other page falls back to 5. Example: a launch restored on page 2 with an empty path goes back to
// 5.
if (!history.isEmpty()) pageHistory.generation = history.removeLast();
else
{
int page = pageHistory.generation;
if (page == 0) return false;
pageHistory.generation = page != 6 && page != 7 && page != 8
&& !ScreenFlowTracker.clearsQueue(page) ? 5 : 0;
}
// Saves like setPage but without pushing, so the popped entry is gone from the saved path too.
prefs.savePage(
pageHistory.generation,
pageHistory.queuedValues());
navigate(pageHistory.generation);
return true;
}

public final void maybeShowNotices()
{
// Runs only when the screen is resumed, focused, idle and free of other notice dialogs, and only
// while auto-update is enabled.
if (disposed || CaptureService.running
|| !autoUpdateEnabled
|| !resumed || preparing || recognizing || currentDialog != null
|| !activity.hasWindowFocus()) return;
JSONObject news = prefs.getNews();
JSONArray items = news == null ? null : news.optJSONArray("items");
// Notices are skipped while the last fetch failed, even if cached items exist.
if (newsError.isEmpty() && items != null)
{
for (int i = 0; i < items.length(); i++)
{
JSONObject item = items.optJSONObject(i);
// A missing "important" key falls back to "pinned". An item prompts only while unread and while
// its recorded prompted_<id> value is below its revision. Example: a record of 2 with revision 3
// prompts again; a record of 3 does not.
if (item != null && item.optBoolean("important",
item.optBoolean("pinned"))
&& prefs.isUnread(item)
&& prefs.prefs.getInt("prompted_" + item.optString("id"), 0)
< item.optInt("revision"))
{
currentDialog = new AlertDialogBuilder(activity)
        .setTitle("重要公告 · " + item.optString("title"))
        .setMessage(item.optString("content"))
        .setPositiveButton("知道了", new DialogClickListener(
                0, this, item))
        .setNegativeButton("稍后阅读", null).create();
currentDialog.setOnDismissListener(new DismissListener2(
        this, 0));
DialogShower.showDialog(currentDialog);
// The revision is recorded as soon as the dialog is shown, so choosing to read it later still
// counts as prompted for that revision.
prefs.prefs.edit()
        .putInt("prompted_" + item.optString("id"), item.optInt("revision"))
        .apply();
// At most one dialog per call: an important notice also suppresses the daily share dialog.
return;
}
}
}
// share_day holds the local ISO date of the last share prompt, so this dialog appears at most once
// per calendar day. The date is written when the dialog is shown, not when the user answers.
if (!LocalDate.now().toString().equals(prefs.prefs.getString("share_day", "")))
{
currentDialog = new AlertDialogBuilder(activity)
        .setTitle("谢谢你，让这个小助手被更多人看见")
        .setMessage("从开发到日常维护，游戏识别助手一直是 UP 主一个人在做，目前公益免费提供给大家使用。" +
                        "能帮大家在游戏里省一点心，就是我继续做下去的动力。\n\n" +
                        "如果你觉得还不错，欢迎分享给身边一起玩的朋友。" +
                        "每一次分享、每一条认真反馈，都是对我很大的支持。" +
                        "使用中遇到问题，或者想法和建议，也欢迎来群里聊聊，" +
                        "我们一起把它慢慢做好。\n\n" +
        "官网：www.helper-site.example\n反馈 QQ 群：123456789")
        .setPositiveButton("分享官网", new RegistrationDialogListener(
                this, 0))
        .setNegativeButton("今天先不了", null).create();
currentDialog.setOnDismissListener(new DismissListener2(
        this, 1));
DialogShower.showDialog(currentDialog);
prefs.prefs.edit().putString("share_day", LocalDate.now().toString()).apply();
}
}

public final TextView addRowWithBadge(LinearLayout parent, String title,
        String value, int icon, Runnable action, boolean badge)
{
// A divider goes before every row except the first, so the card never starts or ends with a line.
if (parent.getChildCount() > 0) addDivider(parent);
LinearLayout row = makeHorizontalRow();
row.setGravity(Gravity.CENTER_VERTICAL);
row.setMinimumHeight(dp(54));
FrameLayout iconHost = new FrameLayout(activity);
iconHost.addView(new IconView(activity, icon, COLOR_TEXT_DIM),
        new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER));
// Only the row built with badge=true stores its dot in settingsUpdateBadge; a later badge row
// replaces that reference.
if (badge)
{
settingsUpdateBadge = makeBadge("应用更新提示");
iconHost.addView(settingsUpdateBadge,
        new FrameLayout.LayoutParams(dp(6), dp(6), Gravity.TOP | Gravity.END));
}
row.addView(iconHost, makeDpParams(25, 28));
TextView name = makeText(title, 13, false, COLOR_TEXT);
setPaddingDp(name, 9, 0, 6, 0);
row.addView(name, new LinearLayout.LayoutParams(0,
        LinearLayout.LayoutParams.WRAP_CONTENT, 1));
// The returned value label is single-line and ends with an ellipsis, so long values never push the
// arrow off the row.
TextView state = makeText(value, 11, false, COLOR_TEXT_DIM);
state.setMaxLines(1);
state.setEllipsize(TextUtils.TruncateAt.END);
row.addView(state);
TextView arrow = makeText("›", 20, false, COLOR_TEXT_DIM);
setPaddingDp(arrow, 8, 0, 0, 0);
row.addView(arrow);
row.setContentDescription(title);
row.setFocusable(true);
row.setOnClickListener(new RunnableClickListener(
        action, 2));
parent.addView(row);
return state;
}

public final void buildNewsPage()
{
addHeader("公告");
// Three states: fetching, last fetch succeeded, or last fetch failed with the stored error text.
String status = fetchingNews ? "正在获取线上公告…"
: newsError.isEmpty() ? "线上公告 · 与 PC 端共用公告源"
: "连接未成功 · " + newsError;
// Stored in newsStatus, so later setNewsStatus calls update this label instead of appending
// another.
newsStatus = makeText(status, 12, false, COLOR_TEXT_DIM);
contentLayout.addView(newsStatus);
TextView hint = makeText("公告内容以原文适用平台为准，Windows 更新不表示安卓已更新。",
11, false, COLOR_TEXT_DIM);
setPaddingDp(hint, 0, 8, 0, 12);
contentLayout.addView(hint);
Button refresh = makeButton(fetchingNews ? "正在刷新…" : "刷新公告",
false, new UiAction(this, 23));
refresh.setEnabled(!fetchingNews);
addWithTopMargin(refresh, 8);

JSONObject news = prefs.getNews();
if (news == null)
{
addWithTopMargin(makeText("暂时没有公告，联网后点击刷新。", 14, false, COLOR_TEXT_DIM), 24);
return;
}
// After a failed fetch, cached news is still listed, with a line showing when the cache was
// written.
if (!newsError.isEmpty())
{
String fetched = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
.format(new Date(prefs.prefs.getLong("news_time", 0L)));
addWithTopMargin(
makeText("显示本机缓存 · " + fetched, 11, false, COLOR_TEXT_DIM),
8);
}
JSONArray items = news.optJSONArray("items");
if (items == null || items.length() == 0)
{
addWithTopMargin(makeText("暂无已发布公告", 14, false, COLOR_TEXT_DIM), 20);
return;
}
for (int i = 0; i < items.length(); i++)
{
JSONObject item = items.optJSONObject(i);
if (item == null) continue;
LinearLayout card = makeCard();
String date = item.optString("published_at");
// A published_at longer than 10 characters keeps only its first 10.
if (date.length() > 10) date = date.substring(0, 10);
// The meta line shows pinned, date and unread markers, for example "置顶  ·  <date>  ·  未读".
String meta = (item.optBoolean("pinned") ? "置顶  ·  " : "") + date
+ (prefs.isUnread(item) ? "  ·  未读" : "");
card.addView(makeText(meta, 10, false, COLOR_ACCENT));
TextView title = makeText(item.optString("title"), 18, true, COLOR_TEXT);
setPaddingDp(title, 0, 10, 0, 8);
card.addView(title);
TextView body = makeText(item.optString("content"), 12, false, COLOR_TEXT_DIM);
body.setMaxLines(3);
body.setEllipsize(TextUtils.TruncateAt.END);
card.addView(body);
TextView read = makeText("阅读全文  ›", 11, false, COLOR_ACCENT);
setPaddingDp(read, 0, 12, 0, 0);
card.addView(read);
card.setFocusable(true);
card.setOnClickListener(
new ClickActionHandler(
0,
this,
item));
addWithTopMargin(card, 14);
}
}

public final void setPaddingDp(View view, int left, int top, int right, int bottom)
{
view.setPadding(dp(left), dp(top), dp(right), dp(bottom));
}

public final void showLoginDialog()
{
// While capture has dialogs blocked, the login dialog does not open.
if (CaptureService.running) return;
LinearLayout form = makeVerticalLayout();
form.setPadding(dp(22), dp(10), dp(22), dp(12));
EditText phone = new EditText(activity);
phone.setHint("手机号");
phone.setContentDescription("登录手机号");
phone.setInputType(InputType.TYPE_CLASS_PHONE);
phone.setAutofillHints(View.AUTOFILL_HINT_PHONE);
phone.setSingleLine(true);
form.addView(phone);
EditText pass = new EditText(activity);
pass.setHint("密码");
pass.setSingleLine(true);
// The class and variation constants share no bits, so adding them gives the same value as OR-ing
// them.
pass.setInputType(InputType.TYPE_CLASS_TEXT
+ InputType.TYPE_TEXT_VARIATION_PASSWORD);
pass.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
pass.setContentDescription("登录密码");
form.addView(pass);
TextView status = makeText(
"使用已有账号的手机号和密码登录；登录后获取本账号的模型授权。",
12, false, COLOR_TEXT_DIM);
form.addView(status);
AlertDialog dialog = new AlertDialogBuilder(activity)
        .setTitle("手机号登录").setView(form)
        .setPositiveButton("登录", null)
        .setNeutralButton("注册账号", new RegistrationDialogListener(
                this, 1))
        .setNegativeButton("取消", new RegistrationDialogListener(
                this, 2)).create();
dialog.setOnCancelListener(new CancelListener(
        this, 0));
DialogShower.showDialog(dialog);
// 登录按钮单独处理，校验失败时对话框保持打开
dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
        new LoginClickListener(this, phone, status, pass, dialog));
}

public final void refreshState(boolean capture, boolean start)
{
boolean overlay = Settings.canDrawOverlays(activity);
// These flags are stored before anything else, so the refresh here and any later navigate read the
// new state.
recognizing = capture;
preparing = start;
if (priceStatus != null)
priceStatus.setText(PriceSyncManager.getInstance(activity).getStatusText());
overlayController.refreshView();
refreshUpdateBadges();
// Every state refresh may start an automatic update check; checkUpdate applies its own throttle.
if (autoUpdateEnabled) checkUpdate(false);
maybeShowNotices();
// "Resume" means capture is on but CaptureService is paused. Example: capture=true and paused=true
// shows "识别已关闭" and "▶  继续识别"; capture=false and start=true shows "正在准备".
boolean shouldResume = capture && CaptureService.paused;
// statusTitle is non-null only on page 0, which also creates statusHint, statusSubhint,
// priceStatusLine and startButton, so those need no separate checks.
if (statusTitle != null)
{
statusTitle.setText(shouldResume ? "识别已关闭" : capture ? "识别已开启"
: start ? "正在准备" : overlay ? "准备就绪" : "完成授权");
statusSubhint.setText(capture ? "● 本机识别运行中"
: start ? "● 正在准备识别" : "○ 开始时由系统确认屏幕共享");
statusHint.setText(shouldResume ? "点击继续识别"
: capture ? "返回游戏查看标注"
: start ? "按系统提示完成设置"
: overlay ? "允许共享屏幕后，返回游戏打开背包"
: "请先允许悬浮标注");
startButton.setText(shouldResume ? "▶  继续识别"
: capture ? "■  停止识别"
: start ? "取消开始" : "▶ 开始识别");
// The logged-out texts override only the idle state; a running or starting capture keeps its own
// texts.
if (! AuthManager.getInstance(activity).state.loggedIn && ! capture && ! start)
{
statusTitle.setText("登录后开始识别");
statusHint.setText("使用助手账号登录");
startButton.setText("登录并开始");
}
priceStatusLine.setText("开始时授权屏幕采集 / "
        + (overlay ? "悬浮权限已开启" : "悬浮权限待开启"));
}
if (captureHint != null) captureHint.setText("每次开始时由系统确认");
if (overlayStatus != null)
overlayStatus.setText(overlay ? "已允许" : "前往开启");
}

public final void refreshUpdateBadges()
{
// Uses wall-clock time, while checkUpdate's throttle uses the elapsed-time clock.
long now = System.currentTimeMillis();
UpdateManifest2 update = lock.getValid(now);
int visibility = update == null ? View.GONE : View.VISIBLE;
// Each target exists only on certain pages, so each one is null-checked independently.
if (updateBadge != null) updateBadge.setVisibility(visibility);
if (settingsUpdateBadge != null) settingsUpdateBadge.setVisibility(visibility);
if (aboutUpdateBadge != null) aboutUpdateBadge.setVisibility(visibility);
if (updateVersion != null) {
updateVersion.setText(update == null
        ? "m1.3.3"
        : "有新版本 " + AccountCheck.formatVersion(update.version));
}
if (aboutVersion != null) {
aboutVersion.setText((update == null
        ? "m1.3.3"
        : "有新版本 " + AccountCheck.formatVersion(update.version)) + " · 检查更新");
}
}

public final void navigate(int page)
{
// Leaving the market page hides the panel and closes its dialogs. The loop runs over a copy, so it
// is unaffected if dismissing changes openDialogs.
if (page != 4)
{
overlayController.visible = false;
Dialog activeDialog = overlayController.dialog;
if (activeDialog != null) activeDialog.dismiss();
for (AlertDialog open : new ArrayList<AlertDialog>(overlayController.openDialogs))
open.dismiss();
}
// Leaving the task page stops polling and clears the open detail and selection, so returning
// starts from the list.
if (page != 9)
{
scanController.active = false;
scanController.stop();
scanController.chatController.clearRoom();
scanController.selectedTaskId = "";
}
currentPage = page;
// The page is saved here too, so direct navigate calls also persist it.
prefs.prefs.edit().putInt("page", page).apply();
newsStatus = null;
overlayStatus = null;
captureHint = null;
priceStatusLine = null;
statusSubhint = null;
statusHint = null;
statusTitle = null;
aboutVersion = null;
updateVersion = null;
aboutUpdateBadge = null;
settingsUpdateBadge = null;
priceStatus = null;
samplePreview = null;
startButton = null;
// Each page gets a fresh ScrollView and contentLayout, which is why every cached view field was
// cleared above.
contentHost.removeAllViews();
scrollView = new ScrollView(activity);
scrollView.setFillViewport(true);
scrollView.setClipToPadding(false);
scrollView.setVerticalScrollBarEnabled(false);
contentLayout = makeVerticalLayout();
contentLayout.setPadding(dp(20), dp(16), dp(20), dp(24));
scrollView.addView(contentLayout, new FrameLayout.LayoutParams(
ViewGroup.LayoutParams.MATCH_PARENT,
ViewGroup.LayoutParams.WRAP_CONTENT));
// Content width is capped at 620dp and centered. Example: a 1080px screen at density 3 makes the
// cap 1860px, so the width stays 1080.
int width = Math.min(
activity.getResources().getDisplayMetrics().widthPixels, dp(620));
contentHost.addView(scrollView, new FrameLayout.LayoutParams(
width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

if (page == 9)
{
View taskView = scanController.container;
// The panel view is reused across visits, so it is detached from its old parent first; adding a
// view that still has a parent throws.
if (taskView.getParent() instanceof ViewGroup)
((ViewGroup) taskView.getParent()).removeView(taskView);
scanController.active = true;
scanController.bindUser();
scanController.render();
// Polling restarts only when the panel reports itself active.
if (scanController.active) scanController.start();
contentLayout.addView(taskView);
}
else if (page == 4)
{
View marketView = overlayController.root;
if (marketView.getParent() instanceof ViewGroup)
((ViewGroup) marketView.getParent()).removeView(marketView);
overlayController.visible = true;
overlayController.resetIfAccountChanged();
overlayController.rebuildPanel();
// Loads data only for a logged-in account with nothing loaded and no load running. Modes 2 and 1
// then reload the detail or the list without forcing.
if (overlayController.session.state.loggedIn && overlayController.recipeCache == null
&& !overlayController.refreshing)
overlayController.refreshPriceTools();
if (overlayController.tab == 2)
overlayController.loadTier(overlayController.selectedTier(), false);
if (overlayController.tab == 1) overlayController.fetchPriceIfDue(false);
contentLayout.addView(marketView);
}
else if (page == 0)
{
contentLayout.setContentDescription("识别首页");
LinearLayout home = makeVerticalLayout();
home.setGravity(Gravity.START);
setPaddingDp(home, 0, 12, 0, 22);
statusTitle = makeText("", 24, true, COLOR_TEXT);
statusTitle.setGravity(Gravity.START);
setPaddingDp(statusTitle, 0, 4, 0, 0);
home.addView(statusTitle);
statusHint = makeText("", 12, false, COLOR_TEXT_DIM);
statusHint.setGravity(Gravity.START);
setPaddingDp(statusHint, 0, 8, 0, 20);
home.addView(statusHint);
statusSubhint = makeText("", 11, false, COLOR_ACCENT);
// The sub-hint and price line start hidden; refreshState still writes their texts.
statusSubhint.setVisibility(View.GONE);
home.addView(statusSubhint);
startButton = makeButton("开始识别", true, new ActionRunnable(
controller, 5));
LinearLayout.LayoutParams startParams =
new LinearLayout.LayoutParams(
ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
startParams.setMargins(0, 0, 0, 0);
home.addView(startButton, startParams);
Button launchButton = makeButton("一键启动游戏", false,
new ActionRunnable(controller,
6));
LinearLayout.LayoutParams launchParams =
new LinearLayout.LayoutParams(
ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
launchParams.setMargins(0, dp(9), 0, 0);
home.addView(launchButton, launchParams);
priceStatusLine = makeText("", 11, false, COLOR_TEXT_DIM);
priceStatusLine.setGravity(Gravity.CENTER);
priceStatusLine.setVisibility(View.GONE);
home.addView(priceStatusLine);
addWithTopMargin(home, 0);

TextView sectionTitle = makeText("识别速度", 12, false, COLOR_TEXT_DIM);
setPaddingDp(sectionTitle, 0, 12, 0, 8);
addWithTopMargin(sectionTitle, 0);

RadioGroup speedGroup = new RadioGroup(activity);
speedGroup.setOrientation(LinearLayout.HORIZONTAL);
speedGroup.setContentDescription("识别速度");
for (CaptureSpeed speed : new CaptureSpeed[] {
        CaptureSpeed.FAST, CaptureSpeed.BALANCED, CaptureSpeed.SLOW })
{
RadioButton button = new RadioButton(activity);
button.setId(View.generateViewId());
button.setTag(speed);
button.setButtonDrawable(null);
button.setGravity(Gravity.CENTER);
button.setText(speed == CaptureSpeed.SLOW ? "慢速"
: speed == CaptureSpeed.BALANCED ? "标准" : "极速");
button.setContentDescription(speed.label + "，" + speed.description);
button.setTextSize(13);
button.setMinimumHeight(dp(48));
RadioGroup.LayoutParams buttonParams =
new RadioGroup.LayoutParams(
0, dp(48), 1);
buttonParams.setMargins(dp(2), 0, dp(2), 0);
speedGroup.addView(button, buttonParams);
// The saved mode is checked before the listener is attached, so the initial check does not fire
// it. styleRadioGroup then colors the checked button.
if (speed == settings.getRecognitionMode())
speedGroup.check(button.getId());
}
styleRadioGroup(speedGroup);
speedGroup.setOnCheckedChangeListener(
new ModeSelectionListener(
this, 1));
addWithTopMargin(speedGroup, 0);

LinearLayout speedInfoRow = makeHorizontalRow();
String[] speedInfo = {
"0.2 秒一轮\n耗电较高\n运算占用较高",
"0.6 秒一轮\n耗电适中\n运算占用适中",
"1.2 秒一轮\n耗电较低\n运算占用较低"
};
for (String detail : speedInfo)
{
TextView item = makeText(detail, 11, false, COLOR_TEXT_DIM);
item.setGravity(Gravity.CENTER);
item.setLineSpacing(dp(3), 1);
setPaddingDp(item, 2, 8, 2, 8);
speedInfoRow.addView(item, new LinearLayout.LayoutParams(
0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
}
addWithTopMargin(speedInfoRow, 0);
TextView speedNote = makeText(
"以上为目标采集间隔；识别完成时间、耗电和占用因设备与画面而异。",
10, false, COLOR_TEXT_DIM);
setPaddingDp(speedNote, 4, 0, 4, 12);
addWithTopMargin(speedNote, 0);

addSectionHeader("推理方式（用户可根据体感自行选择）");
LinearLayout modeCard = makeCard();
RadioGroup modeGroup = new RadioGroup(activity);
modeGroup.setOrientation(LinearLayout.HORIZONTAL);
modeGroup.setContentDescription("推理方式");
for (String mode : new String[] {"cpu", "gpu"})
{
RadioButton button = new RadioButton(activity);
button.setId(View.generateViewId());
button.setTag(mode);
button.setButtonDrawable(null);
button.setText(mode.toUpperCase(Locale.ROOT));
button.setContentDescription(button.getText());
button.setGravity(Gravity.CENTER);
button.setTextSize(14);
button.setMinimumHeight(dp(48));
RadioGroup.LayoutParams buttonParams =
new RadioGroup.LayoutParams(
0, dp(48), 1);
buttonParams.setMargins(dp(3), dp(10), dp(3), 0);
modeGroup.addView(button, buttonParams);
// The inference group follows the same order: check the saved "cpu" or "gpu" tag, style the group,
// then attach the listener.
if (mode.equals(settings.getInferenceMode())) modeGroup.check(button.getId());
}
styleRadioGroup(modeGroup);
modeGroup.setOnCheckedChangeListener(
new ModeSelectionListener(
this, 0));
modeCard.addView(modeGroup);
addWithTopMargin(modeCard, 0);

addMenuRow("约队资料", "昵称、头像、身份标签与游戏 ID", 2,
    new ScanAction(scanController, 0));
addMenuRow("标注样式", "名称、边框、字号", 2,
        new UiAction(this, 19));
addMenuRow("价格显示", "单格价、子弹整组价、颜色", 4,
        new UiAction(this, 20));
}
else if (page == 1) buildNewsPage();
else if (page == 2)
{
addHeader("权限与更新");
addSectionHeader("价格数据");
LinearLayout priceCard = makeCard();
priceStatus = makeText(PriceSyncManager.getInstance(activity).getStatusText(),
12, false, COLOR_TEXT_DIM);
priceStatus.setContentDescription("价格同步状态");
priceCard.addView(priceStatus);
TextView priceNote = makeText(
"打开助手时同步，使用中每 5 分钟自动检查。部分物资可能尚无新价格。",
10, false, COLOR_TEXT_DIM);
setPaddingDp(priceNote, 0, 8, 0, 12);
priceCard.addView(priceNote);
priceCard.addView(makeButton("更新价格", false,
new UiAction(this, 0)));
addWithTopMargin(priceCard, 0);

addSectionHeader("使用统计");
LinearLayout statsCard = makeCard();
Switch statsSwitch = new Switch(activity);
statsSwitch.setText("帮助改进识别稳定性");
statsSwitch.setTextColor(COLOR_TEXT);
SettingsRepository repository = SettingsRepository.getInstance(activity);
boolean statisticsEnabled;
// config is read under the repository's lock, and only the boolean leaves the block.
synchronized (repository.lock)
{
statisticsEnabled = repository.tracker.config.allowsCollection();
}
statsSwitch.setChecked(statisticsEnabled);
statsSwitch.setOnCheckedChangeListener(
    new CheckChangeListener2(
        this,
        0));
statsCard.addView(statsSwitch);
statsCard.addView(makeText(
"默认记录有效识别时段和版本，可随时关闭。账号在线心跳用于服务状态；不会上传截图、物品内容或游戏操作。",
11, false, COLOR_TEXT_DIM));
addWithTopMargin(statsCard, 0);

addSectionHeader("设置迁移");
LinearLayout migrationCard = makeCard();
addNavRow(migrationCard, "导出显示设置", "保存到文件", new ActionRunnable(
        controller, 0));
addDivider(migrationCard);
addNavRow(migrationCard, "导入显示设置", "从旧测试版迁移", new ActionRunnable(
        controller, 1));
addWithTopMargin(migrationCard, 0);

addSectionHeader("系统权限");
LinearLayout permissionCard = makeCard();
captureHint = addNavRow(permissionCard, "屏幕采集", "", new ActionRunnable(
        controller, 2));
addDivider(permissionCard);
overlayStatus = addNavRow(permissionCard, "悬浮窗权限", "", new ActionRunnable(
        controller, 3));
addWithTopMargin(permissionCard, 0);

addSectionHeader("关于应用");
LinearLayout aboutCard = makeCard();
aboutVersion = addNavRow(aboutCard, "当前版本",
    "m1.3.3 · 检查更新",
    new UiAction(this, 1));
// The about badge is inserted at index 0 of the row that holds aboutVersion, so it sits before the
// row title.
aboutUpdateBadge = makeBadge("版本更新提示");
LinearLayout.LayoutParams dotParams = makeDpParams(7, 7);
dotParams.rightMargin = dp(8);
((LinearLayout) aboutVersion.getParent()).addView(aboutUpdateBadge, 0, dotParams);
addDivider(aboutCard);
addNavRow(aboutCard, "隐私与数据", "查看", new UiAction(this, 2));
addWithTopMargin(aboutCard, 0);
}
else if (page == 5)
{
addHeader("我的");
UiAction profileRefresh = new UiAction(this, 25);
ProfileDialogController profile = scanController.profileStore;
LinearLayout profileCard = profile.layouts.createCard();
String userId = profile.accounts.state.accountId;
// 账号切换后丢弃上一账号的资料缓存
if (!userId.equals(profile.currentUserId))
{
profile.profile = null;
profile.currentUserId = userId;
}
// The card is first drawn with a loading status from whatever profile is cached. A logged-out
// account gets only this render and no load.
profile.statusText = "正在读取…";
profile.fillProfile(profileCard, profileRefresh, profile.profile);
if (profile.accounts.state.loggedIn)
{
// Any earlier load's token is cancelled before a new token is stored. Each task carries its own
// token and the user id read at this point.
RequestCanceller pending = profile.pendingTask;
if (pending != null) pending.cancel();
RequestCanceller token = profile.pendingTask = new RequestCanceller();
profile.worker.execute(new ProfileLoadTask(profile, userId, token, profileCard,
profileRefresh, 0));
}
addWithTopMargin(profileCard, 18);
// In this branch the local `settings` is the card and shadows the field. Cards come from a new
// ViewFactory, not from controller.
ViewFactory factory = new ViewFactory(activity);
LinearLayout settings = factory.createCard();
settings.setPadding(dp(13), 0, dp(13), 0);
addRowWithBadge(settings, "识别设置", "场景与悬浮球", 2,
    new UiAction(this, 4), false);
addRowWithBadge(settings, "标注样式", "名称、边框、字号", 2,
    new UiAction(this, 5), false);
addRowWithBadge(settings, "价格显示", "单格价、颜色与位置", 4,
    new UiAction(this, 6), false);
addRowWithBadge(settings, "模型管理", "检查模型更新", 0,
    new UiAction(this, 7), false);
updateVersion = addRowWithBadge(settings, "权限与更新", "m1.3.3", 2,
    new UiAction(this, 8), true);
addWithTopMargin(settings, 0);
LinearLayout general = factory.createCard();
general.setPadding(dp(13), 0, dp(13), 0);
JSONObject news = prefs.getNews();
JSONArray items = news == null ? null : news.optJSONArray("items");
boolean unread = false;
// One unread item is enough to set the row's hint; the scan stops there.
if (items != null){for (int i = 0; i < items.length(); i++){
JSONObject item = items.optJSONObject(i);
if (item != null && prefs.isUnread(item)){unread = true; break;}
}}
addRowWithBadge(general, "公告", unread ? "有未读消息" : "", 1,
    new UiAction(this, 9), false);
addRowWithBadge(general, "帮助与反馈", "", 3,
    new UiAction(this, 10), false);
addWithTopMargin(general, 14);
}
else if (page == 6)
{
addHeader("标注样式");
addSectionHeader("悬浮标注");
LinearLayout labelCard = makeCard();
addSwitchRow(labelCard, "显示悬浮标注",
        "overlay_enabled");
addDivider(labelCard);
addSwitchRow(labelCard, "显示物品名称",
        "label_names");
addDivider(labelCard);
addSwitchRow(labelCard, "显示物品边框",
        "label_boxes");
addDivider(labelCard);
TextView sizeLabel = makeText("标注字号  ·  " + settings.getLabelFontSize(), 14, true, COLOR_TEXT);
labelCard.addView(sizeLabel);
SeekBar sizeSlider = new SeekBar(activity);
sizeSlider.setMax(6);
// The slider's 0..6 range maps to font sizes 10..16 with an offset of 10. Example: size 13 gives
// progress 3.
sizeSlider.setProgress(settings.getLabelFontSize() - 10);
sizeSlider.setContentDescription("标注字号");
sizeSlider.setMinHeight(dp(48));
labelCard.addView(sizeSlider);
samplePreview = new OverlayPreviewView(this, activity);
labelCard.addView(samplePreview,
new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(115)));
// The listener gets the size label and the preview, so both follow the slider.
sizeSlider.setOnSeekBarChangeListener(
new SeekBarListener(this, sizeLabel, 
        samplePreview));
TextView previewLabel = makeText("样式预览", 11, false, COLOR_TEXT_DIM);
setPaddingDp(previewLabel, 0, 8, 0, 0);
labelCard.addView(previewLabel);
addWithTopMargin(labelCard, 0);
addMenuRow("价格显示", "单格价、子弹整组价、颜色与位置", 4,
    new UiAction(this, 21));
}
else if (page == 7)
{
addHeader("识别设置");
LinearLayout scanCard = makeCard();
addSwitchRow(scanCard, "仓库识别", "warehouse_enabled");
addDivider(scanCard);
addSwitchRow(scanCard, "悬浮球",
    "floating_window_enabled");
addDivider(scanCard);
addWithTopMargin(scanCard, 16);
}
else if (page != 8)
{
// With pages limited to 0..9 and the others handled above, only page 3 reaches this branch.
addHeader("帮助与反馈");
LinearLayout steps = makeCard();
steps.addView(makeText("三步，开始识别", 17, true, COLOR_TEXT));
String[] text = {
"01   允许悬浮窗，并在开始时授权屏幕采集",
"02   点击首页「开始识别」",
"03   返回游戏，打开背包或仓库"
};
for (String item : text)
{
TextView step = makeText(item, 12, false, COLOR_TEXT_DIM);
setPaddingDp(step, 0, 14, 0, 0);
steps.addView(step);
}
addWithTopMargin(steps, 0);

addSectionHeader("常见问题");
addMenuRow("后台被关闭或连接中断怎么办？", "查看按需设置说明", 3,
        new UiAction(this, 12));
addMenuRow("没有标注，或有物品没名字？", "检查场景、权限与显示设置", 3,
        new UiAction(this, 13));

addSectionHeader("分享助手");
addMenuRow("分享官网", "分享给 QQ 或微信好友", 1,
    new UiAction(this,
        14));

addSectionHeader("联系我们");
LinearLayout contactCard = makeCard();
addNavRow(contactCard, "反馈 QQ 群", "123456789  ·  复制",
        new UiAction(this, 15));
addDivider(contactCard);
addNavRow(contactCard, "微信", "helper_contact  ·  复制",
        new UiAction(this, 16));
addWithTopMargin(contactCard, 0);

addSectionHeader("问题反馈");
LinearLayout feedbackCard = makeCard();
feedbackCard.addView(makeText("描述你遇到的情况", 15, true, COLOR_TEXT));
EditText feedback = new EditText(activity);
feedback.setHint("例如：仓库滚动后，某件物品没有显示名称…");
feedback.setHintTextColor(COLOR_TEXT_DIM);
feedback.setTextColor(COLOR_TEXT);
feedback.setTextSize(13);
feedback.setGravity(Gravity.TOP);
feedback.setInputType(InputType.TYPE_CLASS_TEXT
+ InputType.TYPE_TEXT_FLAG_MULTI_LINE);
feedback.setMinLines(4);
feedback.setMaxLines(8);
// The draft is restored from prefs before the watcher is attached, so filling it in does not go
// through TextEditWatcher; input is capped at 4000 characters.
feedback.setText(prefs.prefs.getString("draft", ""));
feedback.setBackground(makeRoundBackground(COLOR_BG, 12, COLOR_BORDER));
feedback.setPadding(dp(12), dp(12), dp(12), dp(12));
feedback.setFilters(
        new InputFilter[] {new InputFilter.LengthFilter(
                4000)});
LinearLayout.LayoutParams feedbackParams = new LinearLayout.LayoutParams(
ViewGroup.LayoutParams.MATCH_PARENT,
ViewGroup.LayoutParams.WRAP_CONTENT);
feedbackParams.topMargin = dp(14);
feedbackCard.addView(feedback, feedbackParams);
feedback.addTextChangedListener(
new TextEditWatcher(
this,
0));
TextView draftHint = makeText("草稿自动保存在本机，登录助手账号后可主动提交。", 11, false,
COLOR_TEXT_DIM);
setPaddingDp(draftHint, 0, 12, 0, 12);
feedbackCard.addView(draftHint);
feedbackCard.addView(makeButton("提交反馈", true,
new UiAction(this, 17)));
feedbackCard.addView(makeButton("复制反馈内容", false,
new UiAction(this, 18)));
addWithTopMargin(feedbackCard, 0);
addWithTopMargin(makeButton("导出本机诊断信息", false,
new ActionRunnable(controller, 4)), 14);
}
else
{
// Page 8 ends up here. The card is built with PriceSettingsPanel's own dp and helpers rather than
// makeCard.
addHeader("价格显示");
PriceSettingsPanel priceSettings = new PriceSettingsPanel(activity,
settings,
new ActionRunnable(controller, 7));
LinearLayout priceCard = new LinearLayout(activity);
priceCard.setOrientation(LinearLayout.VERTICAL);
priceCard.setPadding(priceSettings.dp(15), priceSettings.dp(13), priceSettings.dp(15),
priceSettings.dp(14));
GradientDrawable cardBackground = new GradientDrawable();
cardBackground.setColor(COLOR_SURFACE);
cardBackground.setCornerRadius(priceSettings.dp(17));
cardBackground.setStroke(priceSettings.dp(1), COLOR_BORDER);
priceCard.setBackground(cardBackground);
priceSettings.labelPricesSwitch = priceSettings.addSwitch(priceCard, "显示价格",
"可独立于名称显示参考到手价", "label_prices");
priceSettings.addDivider(priceCard);
priceSettings.singleCellSwitch = priceSettings.addSwitch(priceCard, "显示单格价格",
"非弹药按整件到手价 ÷ 实际占格数显示",
"price_single_cell");
priceSettings.addDivider(priceCard);
priceSettings.ammoGroupSwitch = priceSettings.addSwitch(priceCard, "子弹整组价",
"按当前可信发数计算；数量未确认时显示单发价",
"price_ammo_group");
priceSettings.addDivider(priceCard);
priceCard.addView(priceSettings.createTextView("识别范围", 14, true, COLOR_TEXT));
priceSettings.scopeMaterialsSwitch = priceSettings.addSwitch(priceCard, "物资",
"控制物资名称、边框和价格的显示",
"scope_materials");
priceSettings.scopeMedicinesSwitch = priceSettings.addSwitch(priceCard, "药品",
"控制药品标注；维修包仍归入物资",
"scope_medicines");
priceSettings.scopeAttachmentsSwitch = priceSettings.addSwitch(priceCard, "配件",
"控制枪械配件标注的显示",
"scope_attachments");
priceSettings.addDivider(priceCard);
priceCard.addView(priceSettings.createTextView("价格颜色分级", 14, true, COLOR_TEXT));
// Four tiers. Each tier's color label is stored in colorLabels at its index, and its row opens
// SwatchClickListener mode 1 with that tier.
for (int tier = 0; tier < 4; tier++)
{
LinearLayout tierRow = priceSettings.createRow();
tierRow.setMinimumHeight(priceSettings.dp(56));
String[] tierNames = ColorScheme.LABELS;
tierRow.addView(priceSettings.createTextView(tierNames[tier], 13, true, COLOR_TEXT),
new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
TextView colorValue = priceSettings.createTextView("", 12, true,
priceSettings.settings.getPriceColor(tier));
TextView[] colorLabels = priceSettings.priceViews;
colorLabels[tier] = colorValue;
colorValue.setGravity(Gravity.END);
tierRow.addView(colorLabels[tier]);
tierRow.addView(priceSettings.createTextView("  调色 ›", 12, false, COLOR_TEXT_DIM));
tierRow.setContentDescription("价格颜色 " + tierNames[tier]);
tierRow.setFocusable(true);
tierRow.setOnClickListener(new SwatchClickListener(priceSettings, tier, 1));
priceCard.addView(tierRow);
}
priceSettings.addDivider(priceCard);
priceSettings.offsetXView = priceSettings.addPriceRow(priceCard, "水平偏移", "price_offset_x");
priceSettings.offsetYView = priceSettings.addPriceRow(priceCard, "垂直偏移", "price_offset_y");
TextView rangeNote = priceSettings.createTextView(
"范围 −30 至 +30 像素，只调整价格；接近边缘时限制在物品框内。",
10, false, COLOR_TEXT_DIM);
rangeNote.setPadding(0, priceSettings.dp(8), 0, priceSettings.dp(14));
priceCard.addView(rangeNote);
PriceSwatchView pricePreview = priceSettings.preview = new PriceSwatchView(priceSettings);
priceCard.addView(pricePreview, new LinearLayout.LayoutParams(
ViewGroup.LayoutParams.MATCH_PARENT, priceSettings.dp(100)));
TextView sampleNote = priceSettings.createTextView(
"颜色样式示例 · 按当前显示金额分级\n价格已扣除 13% 手续费；未确认占格数时保留整件价。",
10, false, COLOR_TEXT_DIM);
sampleNote.setPadding(0, priceSettings.dp(8), 0, priceSettings.dp(14));
priceCard.addView(sampleNote);
priceCard.addView(priceSettings.createButton("恢复默认价格设置", new UiTaskRunner(priceSettings, 1)));
// refresh runs last, after every switch, slider, color label and preview field of the panel has
// been assigned.
priceSettings.refresh();
addWithTopMargin(priceCard, 0);
}
// The tabs are rebuilt on every navigate so the highlight follows the new page. refreshState then
// fills this page's views from the stored flags.
buildTabs();
refreshState(recognizing, preparing);
// 公告缓存超过 5 分钟时自动刷新
if (page == 1 && !fetchingNews
&& (prefs.prefs.getLong("news_time", 0L) == 0L
|| System.currentTimeMillis() - prefs.prefs.getLong("news_time", 0L) > 300000L))
fetchNews();
}

public final LinearLayout makeHorizontalRow()
{
LinearLayout row = new LinearLayout(activity);
row.setGravity(Gravity.CENTER_VERTICAL);
return row;
}

/**
 * The password variation masks what is typed, whatever the hint says.
 */
public final EditText makeEditText(String hint, String description)
{
EditText input = new EditText(activity);
input.setHint(hint);
input.setContentDescription(description);
input.setSingleLine(true);
input.setInputType(InputType.TYPE_CLASS_TEXT
+ InputType.TYPE_TEXT_VARIATION_PASSWORD);
return input;
}

/**
 * Section titles get 25dp above and 12dp below and go straight into contentLayout with no extra
 * margin.
 */
public final void addSectionHeader(String title)
{
TextView header = makeText(title, 14, true, COLOR_TEXT);
setPaddingDp(header, 0, 25, 0, 12);
contentLayout.addView(header);
}
}
