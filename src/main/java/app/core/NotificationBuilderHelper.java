/*
 * Static helpers that each set one option on a platform notification builder: turning off an
 * action's authentication requirement, or choosing immediate foreground-service behavior.
 */
package app.core;

import android.app.Notification;

public abstract class NotificationBuilderHelper {
    public static void disableAuthRequirement(Notification.Action.Builder builder) {
        builder.setAuthenticationRequired(false);
    }

    public static void setForegroundBehavior(Notification.Builder builder) {
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }
}
