/*
 * Delivers a result or an error to a callback, but only if the user who started the request is
 * still the current user and the token was not cancelled, so late responses are dropped.
 */
package app.core;

import java.util.function.Consumer;

public final class GuardedConsumerTask implements Runnable {
    public final RecipeState owner; public final String user;
    public final RequestCanceller token; public final Consumer callback;
    public final Object value; public final int kind;

    public GuardedConsumerTask(RecipeState owner, String user, RequestCanceller token, Consumer callback,
                               Object value, int kind) {
        this.owner = owner; this.user = user; this.token = token; this.callback = callback;
        this.value = value; this.kind = kind;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        switch (kind) {
            case 0:
                if (owner.isCurrentUser(user) && !token.cancelled)
                    callback.accept(value);
                break;
            default:
                // Any kind other than 0 needs value to be an Exception, otherwise this cast throws
                // ClassCastException before the guard is checked.
                Exception error = (Exception) value;
                if (owner.isCurrentUser(user) && !token.cancelled)
                    callback.accept(error);
                break;
        }
    }
}
