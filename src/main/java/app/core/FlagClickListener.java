/*
 * Click handler that expands the floating controls panel when mode is 0 and collapses it
 * otherwise.
 */
package app.core;

import android.view.View;

public final class FlagClickListener implements View.OnClickListener {

    public final int mode;

    public final FloatingControls target;

    public FlagClickListener(FloatingControls target, int mode) {

        super();

        this.mode = mode;

        this.target = target;

    }

    @Override
    public final void onClick(View view) {

        int token = this.mode;

        FloatingControls panel = this.target;

        switch (token) {

            // Every nonzero mode collapses, not just mode 1.
            default:

                panel.setExpanded(false);

                return;

            case 0:

                panel.setExpanded(true);

                return;

        }

    }

}
