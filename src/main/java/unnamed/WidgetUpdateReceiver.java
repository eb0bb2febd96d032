/*
 * For any broadcast it receives, asks WidgetProvider to refresh every widget; the intent's action
 * and extras are not read.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.evmedex.turnigrgpg.WidgetProvider;

public final class WidgetUpdateReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        WidgetProvider.updateAll(context);
    }
}
