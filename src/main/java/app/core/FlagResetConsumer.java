package app.core;

import java.util.function.Consumer;

/** Clears the shared flag and then runs the follow-up action. */
public final class FlagResetConsumer implements Consumer {
    public final int[] flag;
    public final PageUpdater after;

    public FlagResetConsumer(int[] flag, PageUpdater after) {
        this.flag = flag;
        this.after = after;
    }

    @Override
    public final void accept(Object ignored) {
        flag[0] = 0;
        after.run();
    }
}
