/*
 * Click listener whose kind picks the action: kind 0 finishes the activity as a CieActivity, and
 * any other kind calls openMainActivity on it as a SplashActivity, so the activity passed must
 * match the kind.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import it.evmedex.turnigrgpg.CieActivity;
import it.evmedex.turnigrgpg.SplashActivity;

public final class ActivityClickListener implements View.OnClickListener {
    public final int kind;
    public final Activity activity;

    public ActivityClickListener(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                ((CieActivity) this.activity).finish();
                return;
            default:
                ((SplashActivity) this.activity).openMainActivity();
                return;
        }
    }
}
