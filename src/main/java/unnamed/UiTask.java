/*
 * Runs one of several small actions chosen by taskId, casting target to the type that action
 * expects. The cases share no state, and each does its work and returns. A target of the wrong
 * type for its id fails with ClassCastException. Any id outside 0 to 7 falls to the default case.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.media.Ringtone;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import it.evmedex.turnigrgpg.AlarmActivity;
import it.evmedex.turnigrgpg.BodycamService;
import it.evmedex.turnigrgpg.CieActivity;
import it.evmedex.turnigrgpg.SplashActivity;

public final class UiTask implements Runnable {
  public final int taskId;
  public final Object target;            // riferimento il cui tipo dipende dal taskId

  public UiTask(Object target, int taskId) {
    this.taskId = taskId;
    this.target = target;
  }

  @Override
  public final void run() {
      final Object self = this.target;
      switch(taskId) {
      case 0:
         ((AlarmActivity)self).finish();
         return;
      case 1:
         CaptureSessionCallback callback = (CaptureSessionCallback)self;
         SpeechManager.getInstance((BodycamService)callback.owner.service).stopSpeaking();
         return;
      case 2:
         // Stops only while this ringtone is still the active alarm ringtone, so a task that runs
         // late cannot stop a newer alarm.
         if(JsBridge.alarmRingtone == (Ringtone)self) {
            JsBridge.stopAlarm();
         }

         return;
      case 3: {
         CieActivity owner = (CieActivity)self;
         owner.statusView.setText("Identità verificata ✔");
         LinearLayout layout = new LinearLayout(owner);
         layout.setOrientation(LinearLayout.VERTICAL);
         layout.setPadding(40, 20, 40, 0);
         EditText password = new EditText(owner);
         password.setHint("Nuova password");
         password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
         layout.addView(password);
         EditText confirm = new EditText(owner);
         confirm.setHint("Ripeti password");
         confirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
         layout.addView(confirm);

         // Save gets no click listener here; the dialog, both fields and the activity are handed
         // to the show listener set next. Back presses and outside taps cannot cancel the dialog.
         AlertDialog dialog = (new AlertDialog.Builder(owner)).setTitle("Imposta la nuova password").setView(layout).setCancelable(false).setPositiveButton("Salva", null).setNegativeButton("Annulla", new DialogCancelListener(owner, 0)).create();
         dialog.setOnShowListener(new CieDialogShowListener(dialog, password, confirm, owner));
         dialog.show();
         return;
      }
      case 4:
         ShakeListener shakeListener = (ShakeListener)self;
         shakeListener.controller.notifyTrigger("scuoti");
         return;
      case 5: {
         FallAlarmController controller = (FallAlarmController)self;
         SharedPreferences prefs = controller.context.getSharedPreferences("grgpg", 0);
         long nextControl = prefs.getLong("ctrl_next", 0L);
         // Acts only when a control time is stored and now is at most one second before it. For
         // example, a ctrl_next of 10000 triggers from 9000 on.
         if(nextControl > 0L && System.currentTimeMillis() >= nextControl - 1000L) {
            controller.checkControlDue();
         }

         return;
      }
      case 6:
         AudioTrack track = (AudioTrack)self;
         // Frees the track's native resources; the track cannot be played afterwards.
         track.release();
         return;
      case 7:
         ((SplashActivity)self).openMainActivity();
         return;
      default:
         ((SplashStatusUpdater)self).showUpdateStatus(2);
      }
  }
}
