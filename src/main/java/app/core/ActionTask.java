/*
 * Runs one step of a two-stage callback for a request. Mode 0 checks that the request is still the
 * activity's current one and hands a mode 1 task on, either at once or through
 * pendingResumeAction. Mode 1 checks again and runs next.
 */
package app.core;

import com.cymetia.recognition.prototype.MainActivity;

public final class ActionTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final DocumentSession request;
    public final Runnable next;

    public ActionTask(MainActivity activity, DocumentSession request, Runnable next, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.request = request;
        this.next = next;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        DocumentSession request = this.request;
        Runnable next = this.next;
        switch (mode) {
            case 0: {
                if (activity.isCurrentRequest(request)) {
                    // Run now if resumed, otherwise defer until the activity resumes.
                    Runnable rebind = new ActionTask(activity, request, next, 1);
                    if (activity.resumed) rebind.run();
                    else activity.pendingResumeAction = rebind;
                }
                return;
            }
            default: {
                // The check repeats because a deferred task may run after another request has
                // replaced this one.
                if (activity.isCurrentRequest(request)) next.run();
                return;
            }
        }
    }

}
