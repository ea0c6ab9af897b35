/*
 * Keeps the state and builds the views of a price-tools panel with three sub-tabs: a market price
 * list, a ranking of crafting recipes for each station, and tiered loadout plans filtered by a
 * budget. rebuildPanel draws the header and tab row, then buildTabContent fills contentLayout for
 * the current tab, and each tab's render method redraws only listLayout from preferences stored
 * per account. Network jobs go through runAsync or loadHistory onto a shared two-thread executor,
 * each tagged with a RequestCanceller held in activeTasks so resetIfAccountChanged can cancel
 * them. refreshView redraws only when the price snapshot object changed or the time computed by
 * updateNextRefresh has passed.
 */
package app.core;

import static app.core.MainScreen.COLOR_ACCENT;
import static app.core.MainScreen.COLOR_BG;
import static app.core.MainScreen.COLOR_BORDER;
import static app.core.MainScreen.COLOR_SURFACE_HIGH;
import static app.core.MainScreen.COLOR_SURFACE;
import static app.core.MainScreen.COLOR_TEXT;
import static app.core.MainScreen.COLOR_TEXT_DIM;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cymetia.recognition.prototype.MainActivity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Panel state plus view factory helpers; the fields are public and are passed as this to the task,
 * listener and handler objects built below, which read and change them.
 */
public final class RecipeState {
    public final MainActivity activity;
    public final UiAction catalog;
    public final PriceSyncManager priceStore;
    public final AuthManager session;
    public final Object lock = new Object();
    public final LinearLayout root;
    /**
     * Two worker threads, so at most two background jobs run at once and later ones queue;
     * runAsync, loadHistory and the summary job in renderStationPlans all share this pool.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Concurrent key set of cancellation tokens for jobs in flight; resetIfAccountChanged cancels
     * every token in it and then clears it.
     */
    public final ConcurrentHashMap.KeySetView<RequestCanceller, Boolean> activeTasks = ConcurrentHashMap.newKeySet();
    /**
     * Starts empty and prefs starts null, so the constructor's call to resetIfAccountChanged
     * always performs a full reset.
     */
    public String currentUser = "";
    public AssistantPreferences prefs;
    public boolean visible;
    public boolean destroyed;
    /**
     * 0 is the market list, 1 the recipe ranking, 2 the loadout plans; the value read from
     * preferences is clamped to 0..2.
     */
    public int tab;
    public ManufactureCatalog rules;
    public Button refreshButton;
    public TextView noticeView;
    public TextView syncStatusView;
    public LinearLayout contentLayout;
    public LinearLayout listLayout;
    public LinearLayout categoryRow;
    public boolean refreshing;
    public String notice = "";
    /**
     * Quotes keyed by string; createCalculator copies them into each resolver, and their notAfter
     * times feed nextRefreshAt.
     */
    public final HashMap<String, Voucher> quotes = new HashMap<>();
    public boolean fetching;
    public long lastFetchTime;
    public RuleCatalog recipeCache;
    public PriceCatalog priceSnapshot;
    /**
     * Long.MAX_VALUE means no time-based redraw is due; refreshView compares the current time
     * against it.
     */
    public long nextRefreshAt = Long.MAX_VALUE;
    /**
     * Loaded plans keyed by tier value; loadingTiers holds the tiers whose request is still
     * running, so a tier is in at most one of the pending and loading states at a time as far as
     * loadTier is concerned.
     */
    public final HashMap<Integer, CacheResponse> planCache = new HashMap<>();
    public final HashSet<Integer> loadingTiers = new HashSet<>();
    public final HashSet<AlertDialog> openDialogs = new HashSet<>();
    public AlertDialog dialog;
    public int recipePage;
    public int listPage;
    /**
     * Carousel position for each plan group, keyed by group name, so the shown candidate survives
     * a redraw.
     */
    public final HashMap<String, Integer> candidateIndex = new HashMap<>();
    public boolean budgetExpanded;
    /**
     * requestSeq numbers history loads and pendingToken cancels the previous one; both are used
     * only by loadHistory here.
     */
    public long requestSeq;
    public RequestCanceller pendingToken;

    /**
     * The order matters: priceStore and session must be set and root created before
     * resetIfAccountChanged reads session.state and builds prefs.
     */
    public RecipeState(MainActivity activity, UiAction catalog) {
        this.activity = activity;
        this.catalog = catalog;
        priceStore = PriceSyncManager.getInstance(activity);
        session = AuthManager.getInstance(activity);
        root = createColumn();
        resetIfAccountChanged();
    }

    /**
     * Width 0 with weight 1 and wrap_content height, so children added with it share the row width
     * equally.
     */
    public static LinearLayout.LayoutParams weightParams() {
        return new LinearLayout.LayoutParams(0, -2, 1);
    }

    /**
     * Writes one line per resolved node and recurses through exchange children. A cash purchase
     * prints department, unlock level and refresh limit only when those are positive, then source
     * and check time; an exchange prints its batch terms, then its inputs indented two more
     * spaces, then any positive cash cost; a node with neither source is labelled as bought on the
     * trading house.
     */
    public static void appendCostBreakdown(StringBuilder out, ResolvedNode node, String indent) {
        out.append(indent).append(node.item.name).append(" × ").append(node.quantity).append("：").append(formatCoins(node.cost));
        if (node.market != null) {
            MarketItem item = node.market;
            out.append("（部门现金采购 · ").append(item.department);
            if (item.unlockLevel > 0) out.append(" Lv.").append(item.unlockLevel);
            if (item.limitPerRefresh > 0) {
                out.append(" · ").append(item.limitPerRefresh).append(" / ").append(formatHours(item.refreshSeconds));
            }
            out.append("）\n").append(indent).append("来源：").append(item.sourceUrl)
                    .append("\n").append(indent).append("核对时间：").append(formatTime(item.checkedAt));
        } else if (node.exchange != null) {
            ExchangeOffer offer = node.exchange;
            out.append("（部门兑换 · 每批 ").append(offer.quantity).append(" 件 · ").append(offer.department)
                    .append(" Lv.").append(offer.unlockLevel).append(" · ")
                    .append(offer.limitPerRefresh).append(" / ").append(formatHours(offer.refreshSeconds)).append("）\n")
                    .append(indent).append("以下为一批兑换成本，按产出数量均摊：\n");
            // Recursion depth follows the exchange tree; each level adds two spaces to the indent.
            for (ResolvedNode child : node.children) appendCostBreakdown(out, child, indent + "  ");
            // The cash line appears only when the cost is above zero; a zero cash cost prints
            // nothing.
            if (offer.cashCost.signum() > 0) out.append(indent).append("现金 ").append(formatCoins(offer.cashCost)).append('\n');
            out.append(indent).append("来源：").append(offer.sourceUrl).append("\n")
                    .append(indent).append("核对时间：").append(formatTime(offer.checkedAt));
        } else out.append("（交易行）");
        out.append('\n');
    }

    /**
     * A new formatter per call, since SimpleDateFormat instances are not thread-safe; output is
     * month-day hour:minute in the device time zone.
     */
    public static String formatTime(long ms) {
        return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(ms));
    }

    /**
     * Converts seconds to hours with one decimal, for example 5400 seconds gives "1.5 小时" and 900
     * gives "0.3 小时".
     */
    public static String formatHours(Integer seconds) {
        return String.format(Locale.CHINA, "%.1f 小时", seconds / 3600.0);
    }

    /**
     * Only ResponseException codes 401, 403, 404, 409, 429 and 503 get specific messages; any
     * other code and every other exception fall through to the generic network message.
     */
    public static String errorMessage(Exception error) {
        if (error instanceof ResponseException) {
            int code = ((ResponseException) error).code;
            if (code == 401) return "登录已失效，请重新登录。";
            if (code == 403) return "当前账号暂无此功能权限，请确认账号授权。";
            if (code == 429) return "请求较多，请稍后再试。";
            if (code == 409) return "历史数据已更新，请刷新后重新查看。";
            if (code == 404) return "该项数据暂未提供。";
            if (code == 503) return "服务器暂时没有可用数据，请稍后刷新。";
        }
        return "读取未完成，请检查网络后重试。";
    }

    /**
     * A stored tier is accepted only if it appears in JsonFields.loadoutTiers; any other stored
     * value, including a stale one, yields 0.
     */
    public final int selectedTier() {
        int stored = prefs.prefs.getInt("tier", 0);
        for (int value : JsonFields.loadoutTiers) if (value == stored) return stored;
        return 0;
    }

    public static String formatCoins(BigDecimal value) {
        return value == null ? "暂无可用数据" : formatAmount(value) + " 币";
    }

    /**
     * Rounds to one decimal with HALF_UP, then strips trailing zeros and prints without exponent:
     * 12.34 gives "12.3", 12.35 gives "12.4", 5.0 gives "5", and 1200 gives "1200" because
     * toPlainString undoes the 1.2E+3 form stripTrailingZeros produces.
     */
    public static String formatAmount(BigDecimal value) {
        return value == null
                ? "暂无可用数据"
                : value.setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /**
     * Loads the rules lazily and silently gives up if loading throws. Skips when destroyed, logged
     * out or a fetch is already running, and otherwise starts at most one lookup job, throttled to
     * once per five minutes unless force is set.
     */
    public final void fetchPriceIfDue(boolean force) {
        if (destroyed || !session.state.loggedIn || fetching) return;
        try {
            if (rules == null) rules = ManufactureCatalog.load(activity);
        } catch (Exception ignored) { return; }
        // Only the first two lookup entries are checked; an entry counts only if its catalog
        // record exists with the expected name, grade 4 and unit "件", and if neither matches
        // nothing is fetched.
        for (int i = 0; i < 2; i++) {
            String[] target = AccountCheck.LOOKUPS[i];
            ItemRecord item = ((RuleCatalog) rules.data).byId.get("yunmaku-object:" + target[0]);
            if (item == null || !item.name.equals(target[1]) || item.grade != 4 || !item.unit.equals("件")) continue;
            long elapsed = SystemClock.elapsedRealtime();
            // elapsedRealtime is monotonic, so wall-clock changes do not affect the throttle; 0
            // means never fetched. Example: last fetch at 1,000,000 ms and now 1,200,000 ms gives
            // 200,000 < 300,000, so it returns.
            if (!force && lastFetchTime != 0 && elapsed - lastFetchTime < 300000) return;
            lastFetchTime = elapsed;
            // Set before the job is queued so a second call returns early; resetIfAccountChanged
            // also clears it.
            fetching = true;
            runAsync(new CraftingLookupTask(this), new ResultHandler(this, 4),
                    new ResultHandler(this, 5));
            return;
        }
    }

    /**
     * Captures the current snapshot reference so refreshView can detect a replaced snapshot by
     * identity, then picks the earliest future moment among item expiries, five minutes before
     * each item's loadedAt, and quote end times. Example: now 1000, an item expiring at 5000 with
     * loadedAt 400,000 gives candidates 5000 and 100,000, so nextRefreshAt becomes 5000.
     */
    public final void updateNextRefresh(long nowMs) {
        priceSnapshot = priceStore.snapshot;
        nextRefreshAt = Long.MAX_VALUE;
        for (CacheEntry2 item : priceSnapshot.items) {
            if (item.expiresAt > nowMs) nextRefreshAt = Math.min(nextRefreshAt, item.expiresAt);
            long cutoff = item.loadedAt - 300000;
            if (cutoff > nowMs) nextRefreshAt = Math.min(nextRefreshAt, cutoff);
        }
        for (Voucher quote : quotes.values()) if (quote.notAfter > nowMs) {
            nextRefreshAt = Math.min(nextRefreshAt, quote.notAfter);
        }
    }

    /**
     * Clears the root and nulls every view reference first, so render and header methods called
     * before the rebuild finishes bail out on null instead of touching detached views.
     */
    public final void rebuildPanel() {
        if (destroyed) return;
        root.removeAllViews();
        categoryRow = null;
        listLayout = null;
        contentLayout = null;
        noticeView = null;
        syncStatusView = null;

        LinearLayout titleRow = newRow();
        TextView title = createLabel("价格工具", 23, true, COLOR_TEXT);
        titleRow.addView(title, weightParams());
        refreshButton = createButton("刷新", false, new ScheduledAction(this, 2));
        // Disabled while refreshPriceTools has a request running; updateHeader keeps this in step
        // later.
        refreshButton.setEnabled(!refreshing);
        titleRow.addView(refreshButton);
        addWithTopMargin(root, titleRow, 12);

        LinearLayout tabRow = newRow();
        tabRow.setContentDescription("行情子分页");
        String[] names = new String[]{"行情", "配方", "卡战备"};
        for (int i = 0; i < names.length; i++) {
            Button button = createButton(names[i], i == tab, new TabChangeTask(this, i, 1));
            button.setContentDescription("子分页" + names[i]);
            button.setTextSize(13);
            button.setSelected(i == tab);
            // Each tab button gets a 48dp height, equal weight and 2dp side margins.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(48), 1);
            params.setMargins(dp(2), 0, dp(2), 0);
            tabRow.addView(button, params);
        }
        addWithTopMargin(root, tabRow, 12);

        // Logged out, the panel stops here with contentLayout still null, which refreshView checks
        // before redrawing.
        if (!session.state.loggedIn) {
            root.addView(createHint("登录后查看行情与方案"));
            root.addView(createButton("登录账号", true, catalog));
            return;
        }

        noticeView = createHint(notice);
        addWithTopMargin(root, noticeView, 8);
        syncStatusView = createHint(priceStore.getStatusText());
        syncStatusView.setMaxLines(2);
        syncStatusView.setTextSize(11);
        syncStatusView.setContentDescription("价格同步状态");
        addWithTopMargin(root, syncStatusView, 6);
        // Fills the notice text and visibility right after the notice and status views exist.
        updateHeader();

        contentLayout = createColumn();
        addWithTopMargin(root, contentLayout, 12);
        buildTabContent();
    }

    /**
     * Rebuilds contentLayout for the current tab and first nulls listLayout and categoryRow, so
     * the render methods never draw into views of the previous tab. Every path ends by recomputing
     * nextRefreshAt, including the rule-load failure path which does it before returning.
     */
    public final void buildTabContent() {
        contentLayout.removeAllViews();
        listLayout = null;
        categoryRow = null;

        if (tab == 0) {
            // Initial text comes from the "search" preference, the same key renderItemList filters
            // on.
            EditText search = createEditText("搜索物资名称", prefs.prefs.getString("search", ""), false);
            search.setContentDescription("搜索物资名称");
            contentLayout.addView(search);

            LinearLayout controls = newRow();
            HorizontalScrollView scroll = new HorizontalScrollView(activity);
            scroll.setHorizontalScrollBarEnabled(false);
            categoryRow = newRow();
            scroll.addView(categoryRow);
            addWithTopMargin(contentLayout, scroll, 8);
            rebuildCategoryButtons();

            // The stored sort index is clamped to the three options 0..2.
            controls.addView(createSpinner(Arrays.asList("默认排序", "价格升序", "价格降序"),
                    Math.max(0, Math.min(2, prefs.prefs.getInt("sort", 0))),
                    new ValueConsumer(this, 5)), weightParams());
            CheckBox favoriteOnly = createCheckBox("仅看收藏", prefs.prefs.getBoolean("favorites_only", false));
            favoriteOnly.setOnCheckedChangeListener(new CheckChangeListener2(this, 1));
            controls.addView(favoriteOnly);
            addWithTopMargin(contentLayout, controls, 6);
            listLayout = createColumn();
            contentLayout.addView(listLayout);
            ResultHandler hide = new ResultHandler(this, 3);
            search.addTextChangedListener(new TextEditWatcher(hide, 1));
            renderItemList();
        } else if (tab == 1) {
            // Rules load on first visit to this tab; a load failure shows a hint and stops without
            // building any controls.
            if (rules == null) {
                try { rules = ManufactureCatalog.load(activity); } catch (Exception ignored) {
                    contentLayout.addView(createHint("制造规则暂不可用，请重新打开应用。"));
                    updateNextRefresh(System.currentTimeMillis());
                    return;
                }
            }
            LinearLayout controls = newRow();
            // Facility level defaults to 3 and is shown as index level minus one, clamped to 0..2,
            // so a stored 3 selects the third entry.
            controls.addView(createSpinner(Arrays.asList("工位等级 1", "工位等级 2", "工位等级 3"),
                    Math.max(0, Math.min(2, prefs.prefs.getInt("facility", 3) - 1)), new ValueConsumer(this, 1)),
                    weightParams());
            controls.addView(createSpinner(Arrays.asList("每小时净收益", "每批净收益"),
                    prefs.prefs.getBoolean("by_batch", false) ? 1 : 0,
                    new ValueConsumer(this, 2)), weightParams());
            addWithTopMargin(contentLayout, controls, 10);

            LinearLayout craftControls = newRow();
            // The stored index is clamped to 0..3 and later maps through {0, 4, 8, 24} in
            // renderStationPlans, where 0 means no duration limit.
            craftControls.addView(createSpinner(Arrays.asList("时长不限", "4 小时内", "8 小时内", "24 小时内"),
                    Math.max(0, Math.min(3, prefs.prefs.getInt("hours", 0))), new ValueConsumer(this, 3)),
                    weightParams());
            craftControls.addView(createButton("重置", false, new ScheduledAction(this, 0)),
                    weightParams());
            addWithTopMargin(contentLayout, craftControls, 8);

            addWithTopMargin(contentLayout, createLabel("四个工位 · 最优配方", 16, true, COLOR_TEXT), 14);
            contentLayout.addView(createHint("已收录 " + ((RuleCatalog) rules.data).recipes.size() + " 个配方 · 与 PC 同一套规则"));
            listLayout = createColumn();
            contentLayout.addView(listLayout);
            renderStationPlans();
            addWithTopMargin(contentLayout, createHint("在可计算配方中排序 · 未知额外费用标为未含"), 12);
        } else {
            LinearLayout controls = newRow();
            // One button per tier, labelled with tierDurationMs divided by 10000 using integer
            // division followed by "万"; for example a result of 300,000 shows "30万".
            for (int value : JsonFields.loadoutTiers) {
                Button button = createButton(JsonFields.tierDurationMs(value) / 10000L + "万", value == selectedTier(),
                        new TabChangeTask(this, value, 0));
                button.setTextSize(13);
                button.setPadding(0, dp(10), 0, dp(10));
                controls.addView(button, weightParams());
            }
            contentLayout.addView(controls);

            // Three cases: loading shows only a hint, not loaded shows a hint plus a load button,
            // and loaded shows the freshness line and the plan controls.
            CacheResponse cache = planCache.get(selectedTier());
            if (cache == null) {
                contentLayout.addView(createHint(loadingTiers.contains(selectedTier()) ? "正在读取方案…" : "当前档位暂无方案"));
                if (!loadingTiers.contains(selectedTier())) contentLayout.addView(createButton("读取方案", false, new ScheduledAction(this, 1)));
            } else {
                // Freshness is judged against the wall clock at build time, and the upstream time
                // is shown next to it.
                contentLayout.addView(createHint((cache.isFresh(System.currentTimeMillis()) ? "缓存有效" : "缓存已过期，仅供参考") + " · " + formatTime(cache.upstreamAt)));
                List<CandidateList> groups = cache.groups;
                if (groups.isEmpty()) contentLayout.addView(createHint("当前档位暂无方案。"));
                else {
                    ArrayList<String> groupLabels = new ArrayList<>();
                    groupLabels.add("全部偏好");
                    for (CandidateList group : groups) groupLabels.add(group.name);
                    // Index 0 stands for all groups and index i for the group at i - 1, clamped to
                    // the label list.
                    contentLayout.addView(createSpinner(groupLabels,
                            Math.max(0, Math.min(groupLabels.size() - 1, prefs.prefs.getInt("group128", 0))),
                            new ValueConsumer(this, 4)));

                    LinearLayout advanced = createColumn();
                    EditText budget = createEditText("不限", prefs.prefs.getString("budget", ""), true);
                    budget.setContentDescription("卡战备预算上限");
                    advanced.addView(createHint("预算上限 · 哈夫币"));
                    advanced.addView(budget);
                    // The budget section stays open if it was toggled open or a budget is already
                    // stored.
                    advanced.setVisibility(budgetExpanded || !prefs.prefs.getString("budget", "").isEmpty()
                            ? View.VISIBLE : View.GONE);
                    Button toggle = createButton("高级条件", false, new TaskRunner(5, this, advanced));
                    addWithTopMargin(contentLayout, toggle, 4);
                    contentLayout.addView(advanced);

                    listLayout = createColumn();
                    contentLayout.addView(listLayout);
                    ResultHandler hide = new ResultHandler(this, 2);
                    budget.addTextChangedListener(new TextEditWatcher(hide, 1));
                    renderBudgetRecipes();
                }
            }
        }
        updateNextRefresh(System.currentTimeMillis());
    }

    /**
     * Captures the current user and registers a cancellation token before queuing, so the job
     * carries the account it started under and resetIfAccountChanged can cancel it even before it
     * begins.
     */
    public final void runAsync(ChatApi request, Consumer onSuccess, Consumer onFailure) {
        String user = currentUser;
        RequestCanceller token = new RequestCanceller();
        activeTasks.add(token);
        ViewTask task = new ViewTask(this, request, user, token, onSuccess, onFailure);
        executor.execute(task);
    }

    public final LinearLayout newRow() {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    /**
     * Pads the content 16dp sideways, 12dp top and 20dp bottom before wrapping it in a vertical
     * scroll view.
     */
    public final ScrollView wrapScroll(LinearLayout layout) {
        ScrollView scroll = new ScrollView(activity);
        layout.setPadding(dp(16), dp(12), dp(16), dp(20));
        scroll.addView(layout);
        return scroll;
    }

    public final GradientDrawable roundedBackground(int color) {
        GradientDrawable out = new GradientDrawable();
        out.setColor(color);
        out.setCornerRadius(dp(11));
        return out;
    }

    /**
     * Each dialog is recorded in openDialogs so resetIfAccountChanged can dismiss it on an account
     * change.
     */
    public final void showDialog(String title, LinearLayout content) {
        AlertDialog modal = new AlertDialogBuilder(activity).setTitle(title)
                .setView(wrapScroll(content)).setPositiveButton("关闭", null).create();
        openDialogs.add(modal);
        modal.setOnDismissListener(new DialogDismissListener(this, modal));
        DialogShower.showDialog(modal);
    }

    /**
     * The labels list must not be empty, because its first label chooses the accessibility
     * description and prompt; a first label matching none of the known ones gets "选择区间". The
     * selection is clamped to the list, and the starting index is placed in a one-element array
     * shared with SelectionListener so the listener can read and change it.
     */
    public final Spinner createSpinner(List<String> labels, int selected, IntConsumer listener) {
        Spinner spinner = new Spinner(activity, Spinner.MODE_DIALOG);
        ArrayAdapter<String> adapter = new SpinnerAdapter(this, activity, labels, 0);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        int index = Math.max(0, Math.min(labels.size() - 1, selected));
        spinner.setSelection(index);
        spinner.setMinimumHeight(dp(48));
        String purpose = labels.get(0).startsWith("工位等级") ? "工位等级"
                : labels.get(0).startsWith("每小时净收益") ? "推荐依据"
                : labels.get(0).equals("时长不限") ? "制造时长"
                : labels.get(0).equals("默认排序") ? "行情排序"
                : labels.get(0).equals("全部偏好") ? "配装偏好" : "选择区间";
        spinner.setContentDescription(purpose);
        spinner.setPrompt(purpose);
        final int[] ignored = new int[]{index};
        spinner.setOnItemSelectedListener(new SelectionListener(ignored, listener));
        return spinner;
    }

    public final TextView createLabel(String text, int sp, boolean bold, int color) {
        TextView out = new TextView(activity);
        out.setText(text);
        out.setTextSize(sp);
        out.setTextColor(color);
        // Adds 3dp of extra spacing between lines while keeping the normal line height multiplier.
        out.setLineSpacing(dp(3), 1);
        if (bold) out.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return out;
    }

    /**
     * Always refreshes the header, then redraws the market or recipe list only when the snapshot
     * object was replaced or the time in nextRefreshAt has come. On the recipe tab it also tries a
     * throttled price lookup; the loadout tab is never redrawn from here.
     */
    public final void refreshView() {
        if (!visible || destroyed) return;
        updateHeader();
        if (contentLayout == null || !session.state.loggedIn) return;
        long now = System.currentTimeMillis();
        if (tab == 1) fetchPriceIfDue(false);
        // Reference comparison with the snapshot captured by updateNextRefresh; a new snapshot
        // object forces a redraw even before nextRefreshAt.
        if (priceSnapshot == priceStore.snapshot && now < nextRefreshAt) return;
        if (tab == 0) renderItemList();
        else if (tab == 1) renderStationPlans();
        updateNextRefresh(now);
    }

    public final void updateHeader() {
        if (syncStatusView != null) syncStatusView.setText(priceStore.getStatusText());
        if (refreshButton != null) refreshButton.setEnabled(!refreshing);
        if (noticeView != null) {
            // The text is always set, but an empty notice or one starting with either of these two
            // prefixes is hidden.
            boolean visible = !(notice.isEmpty() || notice.startsWith("规则已更新") || notice.startsWith("方案已读取"));
            noticeView.setText(notice);
            noticeView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Full parent width (-1) and wrap_content height (-2), with the top margin converted from dp.
     */
    public final void addWithTopMargin(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }

    /**
     * Does nothing when preferences exist and the account id is unchanged. Otherwise it cancels
     * every running job, dismisses the tracked dialogs, switches preferences to the account or to
     * "guest" when logged out, and clears caches, flags and pages so no data from the previous
     * account remains.
     */
    public final void resetIfAccountChanged() {
        AuthState state = session.state;
        if (prefs != null && currentUser.equals(state.accountId)) return;
        for (RequestCanceller token : activeTasks) token.cancel();
        activeTasks.clear();
        Dialog current = dialog;
        if (current != null) current.dismiss();
        currentUser = state.accountId;
        // Iterates over a copy so the loop stays valid even if dismissing a dialog changes
        // openDialogs.
        for (AlertDialog modal : new ArrayList<>(openDialogs)) modal.dismiss();
        prefs = new AssistantPreferences(activity, state.loggedIn ? state.accountId : "guest");
        tab = Math.max(0, Math.min(2, prefs.prefs.getInt("tab", 0)));
        quotes.clear();
        fetching = false;
        lastFetchTime = 0;
        recipeCache = null; planCache.clear(); candidateIndex.clear(); loadingTiers.clear();
        refreshing = false; recipePage = 0; listPage = 0; notice = "";
    }

    public final Button createButton(String text, boolean selected, Runnable action) {
        Button out = new Button(activity);
        out.setText(text);
        out.setAllCaps(false);
        // A selected button swaps colors: background text color on an accent fill, instead of
        // accent text on the raised surface.
        out.setTextColor(selected ? COLOR_BG : COLOR_ACCENT);
        out.setTextSize(13);
        out.setMinHeight(dp(48));
        out.setPadding(dp(10), dp(8), dp(10), dp(8));
        out.setBackground(roundedBackground(selected ? COLOR_ACCENT : COLOR_SURFACE_HIGH));
        out.setOnClickListener(new RunnableClickListener(action, 5));
        return out;
    }

    public final LinearLayout createCard() {
        LinearLayout layout = createColumn();
        layout.setPadding(dp(14), dp(14), dp(14), dp(14));
        layout.setBackground(roundedBackground(COLOR_SURFACE));
        return layout;
    }

    public final CheckBox createCheckBox(String text, boolean checked) {
        CheckBox box = new CheckBox(activity);
        box.setText(text);
        box.setTextColor(COLOR_TEXT);
        box.setChecked(checked);
        box.setMinHeight(dp(48));
        box.setButtonTintList(ColorStateList.valueOf(COLOR_ACCENT));
        return box;
    }

    public final LinearLayout createColumn() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * True only if the panel is alive and the given user equals both the user remembered here and
     * the account the session currently reports, letting a job check that its account is still
     * active.
     */
    public final boolean isCurrentUser(String user) {
        return !destroyed && user.equals(currentUser) && user.equals(session.state.accountId);
    }

    /**
     * Scales by screen density and rounds; with density 2.75, 16dp becomes 44 pixels.
     */
    public final int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * The quote map is copied into a new HashMap, so later additions or removals in quotes do not
     * change a resolver already built.
     */
    public final RecipeResolver createCalculator(long nowMs) {
        return new RecipeResolver(rules, priceStore.snapshot, new HashMap<>(quotes), nowMs);
    }

    public final EditText createEditText(String hint, String value, boolean decimal) {
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setTextColor(COLOR_TEXT);
        input.setHintTextColor(COLOR_TEXT_DIM);
        input.setTextSize(14);
        input.setHint(hint);
        input.setMinHeight(dp(50));
        input.setPadding(dp(12), dp(8), dp(12), dp(8));
        input.setBackground(roundedBackground(COLOR_SURFACE_HIGH));
        // Decimal fields allow 14 characters and a numeric keyboard with a decimal point; text
        // fields allow 200 characters.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(decimal ? 14 : 200)});
        if (decimal) input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setText(value);
        return input;
    }

    /**
     * Cancels the previous history load, numbers this one with a higher requestSeq so an older
     * reply can be told apart by its requestId, and shows a loading hint in parent until the job
     * replaces it.
     */
    public final void loadHistory(CacheEntry2 item, String requestedDate, LinearLayout parent) {
        RequestCanceller previous = pendingToken;
        if (previous != null) previous.cancel();
        final long requestId = ++requestSeq;
        String user = currentUser;
        RequestCanceller token = new RequestCanceller();
        pendingToken = token;
        activeTasks.add(token);
        parent.removeAllViews();
        parent.addView(createHint("正在读取真实历史采样…"));
        AsyncLoadTask task = new AsyncLoadTask(this, user, item, requestedDate, token, requestId, parent);
        executor.execute(task);
    }

    /**
     * Skips when destroyed, logged out or already loading; force only bypasses the cached plan,
     * never a load in flight. The tier is marked loading before the rebuild so the loadout tab
     * shows the loading hint instead of the load button.
     */
    public final void loadTier(int tier, boolean force) {
        if (destroyed || !session.state.loggedIn || loadingTiers.contains(tier)
                || (!force && planCache.containsKey(tier))) return;
        loadingTiers.add(tier);
        if (visible && tab == 2) buildTabContent();
        runAsync(new TierFetchTask(tier), new TierCallback(this, tier, 0), new TierCallback(this, tier, 1));
    }

    /**
     * Shows at most two plan groups per page, each as a card with a candidate carousel, cost
     * metrics and materials. Nothing is drawn when the tier has no cached plan or no groups.
     */
    public final void renderBudgetRecipes() {
        if (listLayout == null || tab != 2) return;
        listLayout.removeAllViews();
        CacheResponse cache = planCache.get(selectedTier());
        if (cache == null || cache.groups.isEmpty()) return;

        BigDecimal budget = null;
        // An empty budget means no limit; a value that fails to parse, is negative or exceeds
        // 100,000,000,000 shows an error hint and stops, for example "abc" or "-5".
        String raw = prefs.prefs.getString("budget", "").trim();
        try {
            if (!raw.isEmpty()) {
                budget = new BigDecimal(raw);
                if (budget.signum() < 0
                        || budget.compareTo(new BigDecimal("100000000000")) > 0) throw new NumberFormatException();
            }
        } catch (Exception ignored) { listLayout.addView(createHint("请输入有效预算。")); return; }

        // Upper bound is the group count rather than count minus one because index i selects the
        // group at i - 1; with three groups, a stored 3 picks the third.
        int groupSelection = Math.max(0, Math.min(cache.groups.size(), prefs.prefs.getInt("group128", 0)));
        List<CandidateList> groups = new ArrayList<>();
        if (groupSelection == 0) groups.addAll(cache.groups);
        else groups.add(cache.groups.get(groupSelection - 1));
        // Two groups per page rounded up: 5 groups give (5 + 1) / 2 = 3 pages, and no groups still
        // give one page.
        int pageCount = Math.max(1, (groups.size() + 1) / 2);
        recipePage = Math.max(0, Math.min(recipePage, pageCount - 1));
        HashMap<String, Integer> owned = prefs.getOwnedMap();

        for (CandidateList group : groups.subList(Math.min(groups.size(), recipePage * 2),
                Math.min(groups.size(), recipePage * 2 + 2))) {
            List<PlanSummary> candidates = new ArrayList<>();
            for (PlanSummary candidate : group.candidates) {
                // Cost is computed against the owned map, so items marked as owned lower a
                // candidate's cost before it is compared with the budget.
                if (budget != null && candidate.computeCost(owned).compareTo(budget) > 0) continue;
                candidates.add(candidate);
            }
            // Candidates are ordered by the key ResultMapper computes from the owned map.
            candidates.sort(Comparator.comparing(new ResultMapper(owned, 1)));

            LinearLayout card = createCard();
            card.addView(createLabel(group.name, 15, true, COLOR_TEXT));
            if (candidates.isEmpty()) {
                card.addView(createHint("没有符合预算的候选"));
                addWithTopMargin(listLayout, card, 12);
                continue;
            }
            // The stored position is clamped to the current candidate count and written back; with
            // 5 candidates a stored 7 becomes 4.
            int index = Math.max(0, Math.min(candidates.size() - 1, candidateIndex.getOrDefault(group.name, 0)));
            candidateIndex.put(group.name, index);
            PlanSummary candidate = candidates.get(index);

            LinearLayout carousel = newRow();
            carousel.addView(createLabel(candidate.name, 12, false, COLOR_TEXT_DIM), weightParams());
            Button previous = createButton("‹", false, new CounterTask(this, group, index, 0));
            previous.setEnabled(index > 0);
            previous.setContentDescription(group.name + "上一个候选");
            carousel.addView(previous, new LinearLayout.LayoutParams(dp(44), dp(44)));
            carousel.addView(createLabel((index + 1) + " / " + candidates.size(), 11, false, COLOR_TEXT_DIM));
            Button next = createButton("›", false, new CounterTask(this, group, index, 1));
            next.setEnabled(index + 1 < candidates.size());
            next.setContentDescription(group.name + "下一个候选");
            carousel.addView(next, new LinearLayout.LayoutParams(dp(44), dp(44)));
            card.addView(carousel);

            LinearLayout metrics = newRow();
            // The first metric's label depends on whether the plan has non-market items; the third
            // value is readiness minus the tier's threshold, so a negative number means the plan
            // falls short.
            String[] labels = new String[]{candidate.hasNonMarketItems() ? "整套参考价" : "预计增购", "估算战备", "超出门槛"};
            BigDecimal[] values = new BigDecimal[]{candidate.computeCost(owned), candidate.totalReadiness,
                    candidate.totalReadiness.subtract(BigDecimal.valueOf(JsonFields.tierDurationMs(selectedTier())))};
            for (int i = 0; i < labels.length; i++) {
                LinearLayout metric = createColumn();
                TextView label = createLabel(labels[i], 11, false, COLOR_TEXT_DIM);
                TextView value = createLabel(formatAmount(values[i]), 13, true, i == 1 ? COLOR_ACCENT : COLOR_TEXT);
                label.setGravity(Gravity.CENTER); value.setGravity(Gravity.CENTER);
                metric.addView(label); addWithTopMargin(metric, value, 5);
                metrics.addView(metric, weightParams());
            }
            addWithTopMargin(card, metrics, 8);

            // Totals quantities per item id across the plan, so the owned checkbox is checked only
            // when the owned count covers every use: entries of 1 and 2 for one id need 3, and
            // owning 2 leaves it unchecked.
            HashMap<String, Integer> requiredByItem = new HashMap<>();
            for (PriceRecord material : candidate.items) requiredByItem.put(material.id,
                    requiredByItem.getOrDefault(material.id, 0) + material.quantity);
            Set<String> renderedMaterials = new HashSet<>();
            for (PriceRecord material : candidate.items) {
                LinearLayout materialRow = newRow();
                LinearLayout text = createColumn();
                text.addView(createLabel(material.name + " ×" + material.quantity, 13, false, COLOR_TEXT));
                text.addView(createLabel(material.slot, 11, false, COLOR_TEXT_DIM));
                materialRow.addView(text, weightParams());
                materialRow.addView(createLabel(formatAmount(material.price), 12, false, COLOR_TEXT_DIM));
                addWithTopMargin(card, materialRow, 12);
                // Set.add returns false for an id already seen, so each market item gets a single
                // checkbox even if it appears in several slots.
                if ("market".equals(material.acquisition) && renderedMaterials.add(material.id)) {
                    CheckBox ownedCheckbox = createCheckBox("已拥有", owned.getOrDefault(material.id, 0) >= requiredByItem.get(material.id));
                    ownedCheckbox.setContentDescription("已拥有 " + material.name);
                    ownedCheckbox.setOnCheckedChangeListener(new OwnedToggleListener(this, material, requiredByItem));
                    card.addView(ownedCheckbox);
                } else if (!"market".equals(material.acquisition)) {
                    card.addView(createHint("exchange".equals(material.acquisition)
                            ? "兑换条件待核对" : "获取条件待核对"));
                }
            }
            card.setOnClickListener(new ActionClickListener2(this, candidate, cache, 1));
            card.setFocusable(true);
            addWithTopMargin(listLayout, card, 12);
        }
        if (groups.isEmpty()) listLayout.addView(createHint("当前分组暂无方案。"));
        addPager(listLayout, recipePage, pageCount, new ValueConsumer(this, 6));
    }

    /**
     * Filters the snapshot by a case-insensitive substring of the title, by favorites when that
     * option is on, and by category through recipeCache; when a category is chosen, entries with
     * no matching rule are dropped. A nonzero sort uses ItemOrderComparator, while 0 keeps
     * snapshot order.
     */
    public final void renderItemList() {
        if (listLayout == null || tab != 0) return;
        listLayout.removeAllViews();
        Set<String> favorites = new HashSet<>(prefs.prefs.getStringSet("favorites", Collections.emptySet()));
        String search = prefs.prefs.getString("search", "").trim().toLowerCase(Locale.ROOT);
        String category = prefs.prefs.getString("category", "");
        List<CacheEntry2> filtered = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (CacheEntry2 entry : priceStore.snapshot.items) {
            if (!entry.title.toLowerCase(Locale.ROOT).contains(search)) continue;
            if (prefs.prefs.getBoolean("favorites_only", false) && !favorites.contains(entry.key)) continue;
            ItemRecord item = recipeCache == null ? null : recipeCache.findRule(entry);
            if (!category.isEmpty() && (item == null || !category.equals(item.category))) continue;
            filtered.add(entry);
        }
        int sort = prefs.prefs.getInt("sort", 0);
        if (sort != 0) filtered.sort(new ItemOrderComparator(sort, now));
        // Eight items per page rounded up: 17 items give (17 + 7) / 8 = 3 pages, and an empty list
        // still gives one page.
        int pageCount = Math.max(1, (filtered.size() + 7) / 8);
        // Only the upper end is clamped here, so a page left over from a longer list moves to the
        // last page.
        listPage = Math.min(listPage, pageCount - 1);
        LinearLayout header = newRow();
        header.addView(createHint("物资"), weightParams());
        header.addView(createHint("当前单价"));
        listLayout.addView(header);
        // Separate empty messages: one when the snapshot has no named prices at all, another when
        // filters removed every item.
        if (filtered.isEmpty()) listLayout.addView(createHint(priceStore.snapshot.itemsByName.size() == 0 ? "暂无可用价格，联网后点击刷新。" : "没有符合条件的物资。"));
        LinearLayout block = createCard();
        block.setPadding(dp(10), 0, dp(6), 0);
        for (CacheEntry2 item : filtered.subList(Math.min(filtered.size(), listPage * 8),
                Math.min(filtered.size(), listPage * 8 + 8))) {
            ItemRecord data = recipeCache == null ? null : recipeCache.findRule(item);
            LinearLayout row = createCard();
            row = newRow();
            LinearLayout info = createColumn();
            info.addView(createLabel(item.title, 13, true, COLOR_TEXT));
            StringBuilder meta = new StringBuilder();
            String kind;
            if (data == null) {
                kind = "未分类";
            } else {
                kind = data.category;
                // Known category codes get display labels; any other code is shown as it stands,
                // and an item with no rule shows "未分类".
                switch (kind) {
                    case "protect":
                        kind = "防具";
                        break;
                    case "acc":
                        kind = "配件";
                        break;
                    case "gun":
                        kind = "武器";
                        break;
                    case "ammo":
                        kind = "弹药";
                        break;
                    case "props":
                        kind = "道具";
                        break;
                    case "material":
                        kind = "材料";
                        break;
                    default:
                        break;
                }
            }
            meta.append(kind).append(" · ").append(data == null ? "件" : data.unit);
            addWithTopMargin(info, createLabel(meta.toString(), 11, false, COLOR_TEXT_DIM), 4);
            row.addView(info, weightParams());
            // A stale entry shows "已过期" in dim text instead of its value.
            boolean fresh = item.isFreshAt(now);
            TextView price = createLabel(fresh ? formatAmount(BigDecimal.valueOf(item.version)) : "已过期", 14, true, fresh ? COLOR_TEXT : COLOR_TEXT_DIM);
            price.setGravity(Gravity.END);
            row.addView(price);
            Button star = createButton(favorites.contains(item.key) ? "★" : "☆", false, new TaskRunner(4, this, item));
            star.setMinWidth(0); star.setPadding(0, 0, 0, 0);
            star.setContentDescription(favorites.contains(item.key) ? "取消收藏 " + item.title : "收藏 " + item.title);
            row.addView(star, new LinearLayout.LayoutParams(dp(44), dp(48)));
            row.setMinimumHeight(dp(68));
            row.setOnClickListener(new ClickActionHandler(2, this, item));
            row.setFocusable(true);
            block.addView(row);
            View divider = new View(activity); divider.setBackgroundColor(COLOR_BORDER);
            block.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
        }
        addWithTopMargin(listLayout, block, 2);
        listLayout.addView(createHint(filtered.size() + " 个物资 · 哈夫币"));
        addPager(listLayout, listPage, pageCount, new ValueConsumer(this, 0));
    }

    public final TextView createHint(String text) {
        TextView view = createLabel(text, 12, false, COLOR_TEXT_DIM);
        view.setPadding(0, dp(7), 0, dp(7));
        return view;
    }

    /**
     * Previous is disabled on the first page and next on the last; StepTask passes the listener 0
     * or 1 to choose the direction.
     */
    public final void addPager(LinearLayout parent, int page, int pageCount, IntConsumer listener) {
        LinearLayout pager = newRow();
        Button previous = createButton("上一页", false, new StepTask(listener, 0));
        previous.setEnabled(page > 0);
        pager.addView(previous, weightParams());
        TextView indicator = createHint((page + 1) + " / " + pageCount);
        indicator.setGravity(Gravity.CENTER);
        pager.addView(indicator, weightParams());
        Button next = createButton("下一页", false, new StepTask(listener, 1));
        next.setEnabled(page + 1 < pageCount);
        pager.addView(next, weightParams());
        addWithTopMargin(parent, pager, 14);
    }

    /**
     * Builds one button per category, with "" (all) first and the rest sorted and deduplicated by
     * the TreeSet. A stored category no longer present is reset to "", so when recipeCache is null
     * any stored category is cleared.
     */
    public final void rebuildCategoryButtons() {
        if (categoryRow == null) return;
        categoryRow.removeAllViews();
        ArrayList<String> categories = new ArrayList<>();
        categories.add("");
        TreeSet<String> sorted = new TreeSet<>();
        if (recipeCache != null) for (ItemRecord item : recipeCache.byId.values()) sorted.add(item.category);
        categories.addAll(sorted);
        if (!categories.contains(prefs.prefs.getString("category", ""))) prefs.setString("category", "");
        for (String item : categories) {
            String label;
            if (item.isEmpty()) {
                label = "全部";
            } else {
                switch (item) {
                    case "protect":
                        label = "防具";
                        break;
                    case "acc":
                        label = "配件";
                        break;
                    case "gun":
                        label = "武器";
                        break;
                    case "ammo":
                        label = "弹药";
                        break;
                    case "props":
                        label = "道具";
                        break;
                    case "material":
                        label = "材料";
                        break;
                    default:
                        // Unknown category codes are shown as they stand.
                        label = item;
                        break;
                }
            }
            boolean selected = item.equals(prefs.prefs.getString("category", ""));
            Button button = createButton(label, selected, new PanelTask(this, item, 0));
            button.setContentDescription("分类 " + label);
            button.setSelected(selected);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(44));
            params.setMargins(0, 0, dp(6), 0);
            categoryRow.addView(button, params);
        }
    }

    /**
     * Resolves the recipe at the stored facility level and each material separately with a fresh
     * visited set, listing materials that have no price by name. Profit lines appear only when the
     * whole recipe resolves, and the extra fee line states when that fee is missing.
     */
    public final void showRecipeDetail(Recipe recipe) {
        RecipeResolver calculator = createCalculator(System.currentTimeMillis());
        OrderSettlement result = calculator.resolveRecipe(recipe, prefs.prefs.getInt("facility", 3));
        StringBuilder message = new StringBuilder(JsonFields.categoryLabel(recipe.station) + "\n\n材料成本\n");
        for (OrderItem material : recipe.materials) {
            String id = material.itemId;
            int quantity = material.quantity;
            ResolvedNode material2 = calculator.resolveNode(id, quantity, new HashSet<>());
            if (material2 == null) {
                message.append(((RuleCatalog) rules.data).resolveName(id)).append(" × ").append(quantity).append("：暂无有效价格\n");
                continue;
            }
            appendCostBreakdown(message, material2, "");
        }
        if (result != null) {
            // The settlement's quantity holds the crafting duration in seconds, which is why it
            // goes through formatHours.
            message.append("\n制造时长：").append(formatHours(result.quantity))
                    .append("\n材料合计：").append(formatCoins(result.itemTotal))
                    .append("\n产出售价：").append(formatCoins(result.grossAmount))
                    .append("\n出售手续费：").append(formatCoins(result.saleFee))
                    .append("\n每批参考收益：").append(formatCoins(result.balance));
            if (result.listing != null) {
                Voucher sourceTool = result.listing;
                message.append("\n\n补充参考报价\n").append(sourceTool.signature)
                        .append("\n报价时间：").append(formatTime(sourceTool.notBefore))
                        .append("\n有效至：").append(formatTime(sourceTool.notAfter));
            }
        } else message.append("\n当前等级或报价不完整，暂不可计算。");
        message.append("\n额外制造费用：").append(recipe.additionalFee == null ? "未提供，收益未含此费用" : formatCoins(recipe.additionalFee));
        if (!recipe.evidenceText.isEmpty()) message.append("\n\n规则来源\n").append(recipe.evidenceText);
        String title = ((RuleCatalog) rules.data).resolveName(recipe.outputId);
        String details = message.toString();
        LinearLayout content = createColumn();
        TextView text = createLabel(details, 14, false, COLOR_TEXT);
        text.setTextIsSelectable(true);
        content.addView(text);
        showDialog(title, content);
    }

    /**
     * Resolves every recipe at the stored facility level, keeps those within the duration limit,
     * then draws one card per station with its best settlement. A card without a best result
     * explains why: no recipes, none usable at this level and duration, or none calculable.
     */
    public final void renderStationPlans() {
        if (listLayout == null || tab != 1 || rules == null) return;
        listLayout.removeAllViews();
        long now = System.currentTimeMillis();
        int facility = prefs.prefs.getInt("facility", 3);
        int[] limits = new int[]{0, 4, 8, 24};
        int maxHours = limits[Math.max(0, Math.min(limits.length - 1, prefs.prefs.getInt("hours", 0)))];
        boolean byBatch = prefs.prefs.getBoolean("by_batch", false);
        RuleCatalog recipeData = (RuleCatalog) rules.data;
        RecipeResolver calculator = createCalculator(now);
        List<OrderSettlement> calculated = new ArrayList<>();
        for (Recipe recipe : ((RuleCatalog) calculator.snapshot.data).recipes) {
            OrderSettlement result = calculator.resolveRecipe(recipe, facility);
            // The limit is multiplied as a long; 8 hours allows up to 28,800 seconds.
            if (result != null && (maxHours == 0 || result.quantity <= maxHours * 3600L)) {
                calculated.add(result);
            }
        }
        for (String station : JsonFields.loadoutKinds) {
            List<Recipe> stationRecipes = JsonFields.searchListings(recipeData, station, "");
            List<Recipe> availableRecipes = new ArrayList<>();
            for (Recipe recipe : (List<Recipe>) JsonFields.searchListings(recipeData, station, "")) {
                // A recipe counts as usable when the facility meets its required level and has a
                // positive duration at that level within the limit.
                Integer seconds = recipe.durationsByLevel.get(facility);
                if (recipe.requiredLevel <= facility && seconds != null && seconds > 0
                        && (maxHours == 0 || seconds <= maxHours * 3600L)) availableRecipes.add(recipe);
            }
            List<Recipe> firstStationRecipes = Collections.unmodifiableList(availableRecipes);
            OrderSettlement best = RecipeResolver.selectBest(calculated, station, byBatch);
            LinearLayout card = createCard();
            card.setContentDescription("制造工位 " + JsonFields.categoryLabel(station));
            card.addView(createLabel(JsonFields.categoryLabel(station), 16, true, COLOR_TEXT));
            if (best == null) {
                card.addView(createHint(stationRecipes.isEmpty() ? "暂无配方资料"
                        : firstStationRecipes.isEmpty() ? "当前等级或时长没有可用配方"
                        : "暂无可计算方案 · 缺少有效报价或规则"));
            } else {
                OrderSettlement result = best;
                // A best result with balance zero or below is reported as unprofitable, one that
                // needs review as a reference, and any other as verified.
                card.addView(createHint(result.balance.signum() <= 0 ? "当前可计算配方均不盈利"
                        : result.needsReview() ? "参考最优配方" : "已核验推荐"));
                addWithTopMargin(card, createLabel(result.seller.name + " × " + result.session.outputQuantity, 16, true, COLOR_TEXT), 10);
                card.addView(createHint("工位实际等级 " + facility + " · " + formatHours(result.quantity)));
                // Per-hour profit is balance × 3600 / duration rounded to two decimals, then shown
                // at one decimal; a balance of 1200 over 7200 seconds gives 600.00 and displays
                // "600 币".
                addWithTopMargin(card, createLabel((byBatch ? "每批" : "每小时") + (result.needsReview() ? "参考收益 " : "净收益 ")
                        + formatCoins(byBatch ? result.balance : result.balance.multiply(BigDecimal.valueOf(3600))
                        .divide(BigDecimal.valueOf(result.quantity), 2, RoundingMode.HALF_UP)), 20, true, COLOR_ACCENT), 10);
                // Proceeds shown are gross sale value minus the sale fee.
                card.addView(createHint("材料 " + formatCoins(result.itemTotal) + " · 产出到手 "
                        + formatCoins(result.grossAmount.subtract(result.saleFee))));
                if (result.session.additionalFee == null) card.addView(createHint("未含额外制造费用"));
                if (result.listing != null) card.addView(createHint("产出使用补充参考报价"));
                card.addView(createHint("查看材料与费用明细 ›"));
                card.setOnClickListener(new ClickActionHandler(4, this, result));
            }
            if (!stationRecipes.isEmpty()) {
                card.addView(createButton("查看全部配方（" + stationRecipes.size() + "）", false,
                        new PanelTask(this, station, 2)));
            }
            addWithTopMargin(listLayout, card, 10);
        }
        // Summarize the station plans as JSON and hand the text to a background task.
        try {
            // Any failure while building the JSON is swallowed, so the summary never blocks the
            // rendered cards.
            JSONObject summary = new JSONObject()
                    .put("observed_ms", now)
                    .put("rules_version", ((RuleCatalog) rules.data).rulesVersion)
                    .put("price_revision", priceStore.snapshot.revision)
                    .put("recipe_count", ((RuleCatalog) rules.data).recipes.size())
                    .put("facility_level", facility)
                    .put("max_hours", maxHours)
                    .put("by_batch", byBatch)
                    .put("calculable_count", calculated.size());
            JSONArray stations = new JSONArray();
            for (String kind : JsonFields.loadoutKinds) {
                OrderSettlement best = RecipeResolver.selectBest(calculated, kind, byBatch);
                JSONObject stationJson = new JSONObject().put("station", kind)
                        .put("calculable_count", calculated.stream()
                                .filter(new FilterPredicate(kind, 0)).count());
                if (best != null) {
                    JSONArray materials = new JSONArray();
                    for (ResolvedNode node : best.items) {
                        // Department cash purchases are tagged "cash", exchanges "exchange", and
                        // nodes with neither source "market", matching the trading-house case in
                        // appendCostBreakdown.
                        String access = node.market != null ? "cash"
                                : node.exchange != null ? "exchange" : "market";
                        materials.put(new JSONObject()
                                .put("name", node.item.name)
                                .put("quantity", node.quantity)
                                .put("acquisition", access)
                                .put("cost", node.cost));
                    }
                    stationJson.put("id", best.session.recipeId)
                            .put("output", best.seller.name)
                            .put("output_quantity", best.session.outputQuantity)
                            .put("duration_seconds", best.quantity)
                            .put("reference_estimate", best.needsReview())
                            .put("extra_fee_unknown", best.session.additionalFee == null)
                            .put("net_estimate", best.balance)
                            .put("material_cost", best.itemTotal)
                            .put("gross", best.grossAmount)
                            .put("sale_fee", best.saleFee)
                            .put("materials", materials);
                }
                stations.put(stationJson);
            }
            summary.put("stations", stations);
            // Pretty-printed with two-space indentation before being handed to PanelTask on the
            // executor.
            String block = summary.toString(2);
            executor.execute(new PanelTask(this, block, 1));
        } catch (Exception ignored) {}
    }

    /**
     * Skips when destroyed, already refreshing or logged out; the flag and notice are set before
     * queuing, and the header is updated only while visible so the refresh button shows as
     * disabled.
     */
    public final void refreshPriceTools() {
        if (destroyed || refreshing || !session.state.loggedIn) return;
        refreshing = true;
        notice = "正在读取价格工具数据…";
        if (visible) updateHeader();
        runAsync(new ApiClient2(), new ResultHandler(this, 0),
                new ResultHandler(this, 1));
    }
}
