/*
 * Handles a button of an SOS dialog. With id 0 it opens the dialer prefilled with a fixed number,
 * or shows a long toast if no dialer can be started. With any other id it just closes the
 * activity.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import it.evmedex.turnigrgpg.SosActivity;

public final class SosDialogClickListener implements DialogInterface.OnClickListener {
    public final int id;
    public final SosActivity activity;

    public SosDialogClickListener(SosActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SosActivity activity = this.activity;
        switch (id) {
            case 0:
                String num = "112";
                try {
                    Uri uri = Uri.parse("tel:" + num);
                    // ACTION_DIAL only fills in the number; the user still has to place the call,
                    // so no call permission is needed.
                    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(activity, "Telefono non disponibile: chiama il 112", Toast.LENGTH_LONG).show();
                }
                activity.finish();
                break;
            default:
                activity.finish();
                break;
        }
    }
}
