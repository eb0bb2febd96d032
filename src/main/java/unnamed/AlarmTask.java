package unnamed;

import it.evmedex.turnigrgpg.AlarmActivity;

public final class AlarmTask implements Runnable {
    public final int action;
    public AlarmTask(int action) { this.action = action; }
    @Override
    public final void run() {
        switch (action) {
            case 0:
                FallAlarmController.alarmActive = false;
                AlarmActivity.dismiss();
                return;
            default:
                // Recording stays running while the queue still holds entries. The emptiness check
                // holds the AlarmSound class lock.
                synchronized (AlarmSound.class) { if (!AlarmSound.ringtones.isEmpty()) return; }
                AlarmSound.running = false;
                AlarmSound.setRunning(false);
        }
    }
}
