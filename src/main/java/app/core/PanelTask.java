/*
 * Runs one of three RecipeState actions chosen by kind, each using text. Kind 0 stores text as the
 * selected category, resets to the first list page and redraws the category buttons and item list.
 * Kind 1 writes text as a UTF-8 JSON state file in the app's external diagnostics folder. Any
 * other kind opens a dialog that lists the recipes of category text, with a search box and pager.
 */
package app.core;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public final class PanelTask implements Runnable {

    public final String text;

    public final int kind;

    public final RecipeState owner;

    public PanelTask(RecipeState owner, String text, int kind) {

        super();

        this.kind = kind;

        this.owner = owner;

        this.text = text;

    }

    @Override
    public final void run() {

        int token = this.kind;

        String text = this.text;

        RecipeState panel = this.owner;

        switch (token) {

            case 0:

                panel.prefs.setString("category", text);

                // Resetting before rendering makes the new category start on its first page.
                panel.listPage = 0;

                panel.rebuildCategoryButtons();

                panel.renderItemList();

                return;

            case 1:

                Object lock = panel.lock;

                // The write holds panel.lock, so writers that share the lock cannot interleave.
                // Any failure is swallowed, which can leave the file partial or unchanged.
                synchronized (lock) {

                    try {

                        File directory = panel.activity.getExternalFilesDir("diagnostics");

                        // getExternalFilesDir returns null when external storage is unavailable,
                        // and then nothing is written.
                        if (directory != null) {

                            directory.mkdirs();

                            File file = new File(directory, "price-tools-data-state.json");

                            FileOutputStream stream = new FileOutputStream(file);

                            try (FileOutputStream out = stream) {

                                out.write(text.getBytes (
                                        StandardCharsets.UTF_8));

                            }

                        }

                    } catch (Exception ignored) {

                    }

                }

                return;

            default:

                RuleCatalog catalog = (RuleCatalog)panel.rules.data;

                LinearLayout content = panel.createColumn();

                EditText search = panel.createEditText("搜索产物或材料", "", false);

                search.setContentDescription("搜索制造配方");

                panel.addWithTopMargin(content, search, 10);

                LinearLayout results = panel.createColumn();

                content.addView(results);

                // One-element array holding the current page index. It is shared by ViewTask,
                // PageUpdater, both pager buttons and the reset consumer, so a change made by any
                // of them is seen by the others.
                int[] page = new int[] {0};

                ViewTask filter = new ViewTask(
                        panel, results, catalog, text, search, page);

                ViewGroup pager = panel.newRow();

                // The buttons start with no-op actions; the real click listeners are attached
                // below, once the PageUpdater that they drive exists.
                Button previous = panel.createButton("上一页", false, new NoOpTask());

                Button next = panel.createButton("下一页", false, new NoOpTask());

                TextView label = panel.createHint("");

                pager.addView(previous, RecipeState.weightParams());

                pager.addView(label, RecipeState.weightParams());

                pager.addView(next, RecipeState.weightParams());

                PageUpdater update = new PageUpdater(
                        filter, catalog, text, search, previous, page, next, label);

                previous.setOnClickListener(new PageClickListener(page, update, 0));

                next.setOnClickListener(new PageClickListener(page, update, 1));

                panel.addWithTopMargin(content, pager, 10);

                FlagResetConsumer reset = new FlagResetConsumer(page, update);

                search.addTextChangedListener(new TextEditWatcher(reset, 1));

                // Runs the updater once so the first page and pager state are filled in before the
                // dialog opens.
                update.run();

                String title = JsonFields.categoryLabel(text).concat(" · 全部配方");

                panel.showDialog(title, content);

        }

    }

}
