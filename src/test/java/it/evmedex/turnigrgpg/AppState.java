package it.evmedex.turnigrgpg;

import unnamed.FallAlarmController;
import unnamed.ScheduleHelper;
import unnamed.SpeechManager;
import unnamed.UpdateChecker;

/** The app's static state that outlives a test in Robolectric's JVM, put back as at a cold start. */
final class AppState {
    private AppState() {
    }

    static void reset() {
        ScheduleHelper.mainResumed = false;
        ScheduleHelper.cachedJson = null;
        ScheduleHelper.cachedData = null;
        GuardService.instance = null;
        GuardService.running = false;
        MainActivity.instance = null;
        MainActivity.active = false;
        SpeechManager.instance = null;
        FallAlarmController.instance = null;
        FallAlarmController.stage = 0;
        BodycamService.recording = false;
        // The splash has checked already: no update check over the network from the main screen.
        UpdateChecker.checkState = 2;
        UpdateChecker.latestUpdate = null;
    }
}
