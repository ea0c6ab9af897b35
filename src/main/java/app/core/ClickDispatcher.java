/*
 * Click listener that opens the player profile for its JSON payload through the owner panel's
 * avatar loader. All three variant branches make the same call with the same JSON, so the variant
 * value does not change what a click does.
 */
package app.core;

import android.view.View;

import org.json.JSONObject;

public final class ClickDispatcher implements View.OnClickListener {

    public final int variant;
    public final ChatRoomPanel owner;
    public final JSONObject json;

    public ClickDispatcher(ChatRoomPanel owner, JSONObject json, int variant) {
        this.variant = variant;
        this.owner = owner;
        this.json = json;
    }

    @Override
    public final void onClick(View v) {
        switch (variant) {
            case 0:
                owner.avatarLoader.showPlayerProfile(json);
                break;
            case 1:
                owner.avatarLoader.showPlayerProfile(json);
                break;
            default:
                owner.avatarLoader.showPlayerProfile(json);
        }
    }
}
