/*
 * Drives the fall-alarm screens by reposting itself on a Handler. Kind 0 refreshes an
 * AlarmActivity every 250 ms, kind 1 runs a FallAlarmController tick every 500 ms, and any other
 * kind animates dots on a SplashActivity status line every 350 ms. Kinds 0 and 1 read the same
 * static FallAlarmController state (stage, deadlineMillis, reason, alarmActive, statusText), so
 * the screen and the sounds follow one countdown. At stage 0 the tick stops and the screen shows
 * the sending status. Stage 1 is the periodic check, and other stages use the alarm wording. At
 * the deadline, kind 1 escalates a check to the alarm or sends the SMS or the call.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import it.evmedex.turnigrgpg.AlarmActivity;
import it.evmedex.turnigrgpg.SplashActivity;

public final class AlarmUiRunnable implements Runnable {
    /**
     * Selects the branch of run(). target must be the type that branch casts to: AlarmActivity for
     * 0, FallAlarmController for 1, SplashActivity otherwise.
     */
    public final int kind;
    public final Object target;

    public AlarmUiRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // At stage 0 the screen stays only while the controller still reports an alarm or
                // the activity's active flag is set. Otherwise it closes, and the loop ends
                // because nothing is reposted.
                if (FallAlarmController.stage == 0) {
                    if (!FallAlarmController.alarmActive && !((AlarmActivity) target).active) {
                        ((AlarmActivity) target).finish();
                        return;
                    }
                    ((AlarmActivity) target).statusText.setText("📍 SMS e posizione");
                    ((AlarmActivity) target).countdownText.setText("…");
                    // The controller's status line fills the detail only while the activity's
                    // active flag is false; a null status shows as empty.
                    if (!((AlarmActivity) target).active) {
                        ((AlarmActivity) target).detailText.setText(FallAlarmController.statusText == null ? "" : FallAlarmController.statusText);
                    }
                    ((AlarmActivity) target).confirmButton.setVisibility(View.GONE);
                    ((AlarmActivity) target).sendNowButton.setVisibility(View.GONE);
                    ((AlarmActivity) target).rootLayout.setBackgroundColor(Color.rgb(154, 52, 18));
                    ((AlarmActivity) target).handler.postDelayed(this, 250L);
                    return;
                }

                // The buttons are restored only once after stage 0 hid
                // them, not on every refresh.
                if (((AlarmActivity) target).confirmButton.getVisibility() != View.VISIBLE) {
                    ((AlarmActivity) target).confirmButton.setVisibility(View.VISIBLE);
                    ((AlarmActivity) target).sendNowButton.setVisibility(View.VISIBLE);
                    ((AlarmActivity) target).confirmButton.setEnabled(true);
                    ((AlarmActivity) target).sendNowButton.setEnabled(true);
                }
                long nowMs = System.currentTimeMillis();
                // Rounds the remaining time up to whole seconds and never below zero: 1500 ms left
                // gives (1500+999)/1000 = 2, 1 ms gives 1, and -500 ms gives 0.
                long remainingSec = Math.max(0L, ((FallAlarmController.deadlineMillis - nowMs) + 999L) / 1000L);
                boolean checkStage = FallAlarmController.stage == 1;
                // Outside stage 1, the heading depends on whether the alarm came from an
                // unanswered check. That is detected by the exact reason string that kind 1 passes
                // to triggerPreAlarm.
                String heading = checkStage
                        ? "Controllo periodico\nTutto ok?"
                        : ("Nessuna risposta al controllo".equals(FallAlarmController.reason) ? "Controllo periodico\nStai bene?" : "Uomo a terra!\nStai bene?");
                ((AlarmActivity) target).statusText.setText(heading);
                ((AlarmActivity) target).countdownText.setText(String.valueOf(remainingSec));
                {
                    AlarmActivity a = (AlarmActivity) target;
                    String detail;
                    if (checkStage) {
                        detail = "Premi OK per confermare che va tutto bene";
                    } else {
                        boolean smsOn = FallAlarmController.isActionEnabled(a, "sms");
                        boolean appOn = FallAlarmController.isActionEnabled(a, "avviso");
                        boolean callOn = FallAlarmController.isActionEnabled(a, "call");
                        // With no action enabled the SMS is sent anyway
                        String smsAction = (smsOn || (!appOn && !callOn))
                                ? "parte un SMS di emergenza con la tua posizione ai numeri impostati"
                                : appOn ? "si apre l'SMS di emergenza già scritto con la tua posizione: tocca INVIA" : null;
                        String callAction = callOn ? "parte una chiamata automatica in vivavoce al numero di emergenza" : null;
                        StringBuilder sb = new StringBuilder("Se non premi, ");
                        // The phrases combine as SMS only, call only, or SMS then call joined by
                        // "; poi". Example: with only the call enabled, the SMS phrase is null, so
                        // the call phrase follows "Se non premi, " alone.
                        if (smsAction == null) {
                            smsAction = callAction;
                        } else if (callAction != null) {
                            smsAction = smsAction + "; poi " + callAction;
                        }
                        detail = sb.append(smsAction).toString();
                    }
                    a.detailText.setText(detail);
                }
                ((AlarmActivity) target).confirmButton.setText(checkStage ? "OK" : "STO BENE");
                ((AlarmActivity) target).rootLayout.setBackgroundColor(checkStage
                        ? Color.rgb(20, 60, 140)
                        : Color.rgb(remainingSec % 2L == 0L ? 170 : 110, 0, 0));
                ((AlarmActivity) target).handler.postDelayed(this, 250L);
                return;
            case 1:
                // Stage 0 ends the tick loop because nothing is reposted.
                if (FallAlarmController.stage == 0) {
                    return;
                }
                long now = System.currentTimeMillis();
                // Deadline reached: an unanswered periodic check escalates to the alarm instead of
                // sending anything.
                if (FallAlarmController.deadlineMillis - now <= 0L) {
                    if (FallAlarmController.stage == 1) {
                        ((FallAlarmController) target).triggerPreAlarm("Nessuna risposta al controllo");
                        return;
                    }
                    // Read into a local before resetAlarm runs, so the sending below uses the
                    // reason in force at the timeout.
                    String alarmReason = FallAlarmController.reason;
                    {
                        Context ctx = ((FallAlarmController) target).context;
                        boolean timeoutSmsOn = FallAlarmController.isActionEnabled(ctx, "sms");
                        boolean timeoutAppOn = FallAlarmController.isActionEnabled(ctx, "avviso");
                        boolean timeoutCallOn = FallAlarmController.isActionEnabled(ctx, "call");
                        // Timeout: unless only the call is enabled, keep the status window open while the SMS is sent
                        if ((timeoutSmsOn || timeoutAppOn || !timeoutCallOn) && FallAlarmController.getSmsNumbers(ctx).length > 0) {
                            // Removes any queued timeoutTask before reposting it 40 s out, so only
                            // one is pending. alarmActive and statusText are what the
                            // AlarmActivity refresh shows at stage 0.
                            FallAlarmController.mainHandler.removeCallbacks(FallAlarmController.timeoutTask);
                            FallAlarmController.alarmActive = true;
                            FallAlarmController.statusText = "Cerco la posizione e invio l'SMS…";
                            FallAlarmController.mainHandler.postDelayed(FallAlarmController.timeoutTask, 40000L);
                        }
                    }
                    ((FallAlarmController) target).resetAlarm(false);
                    {
                        Context ctx = ((FallAlarmController) target).context.getApplicationContext();
                        boolean timeoutSmsOn2 = FallAlarmController.isActionEnabled(ctx, "sms");
                        boolean timeoutAppOn2 = FallAlarmController.isActionEnabled(ctx, "avviso");
                        boolean timeoutCallOn2 = FallAlarmController.isActionEnabled(ctx, "call");
                        // With no action enabled the SMS path is forced, matching the on-screen
                        // and spoken texts.
                        if (!timeoutSmsOn2 && !timeoutAppOn2 && !timeoutCallOn2) {
                            timeoutSmsOn2 = true;
                        }
                        // A DelayedNotifier with kind 0 is built only when the call action is on,
                        // and it is handed to sendSmsAndLocation.
                        DelayedNotifier timeoutRetryNotifier = timeoutCallOn2 ? new DelayedNotifier(ctx, alarmReason, 0) : null;
                        // "sms" or "avviso" takes the SMS path, with the third argument true
                        // exactly when "sms" is off; only a call-only setting dials directly.
                        if (timeoutSmsOn2 || timeoutAppOn2) {
                            FallAlarmController.sendSmsAndLocation(ctx, alarmReason, !timeoutSmsOn2, timeoutRetryNotifier);
                        } else {
                            FallAlarmController.callEmergencyNumber(ctx, alarmReason);
                        }
                    }
                    return;
                }
                FallAlarmController controller = (FallAlarmController) target;
                boolean inCall = FallAlarmController.isInCall(controller.context);
                // A volume of 0 percent is treated like an ongoing call: no tones or spoken
                // prompt, and in the alarm stage vibration on every tick.
                if (FallAlarmController.getVolumePercent(controller.context) == 0) {
                    inCall = true;
                }
                long progressMs = System.currentTimeMillis();
                // Checked before the increment, so raiseVolume runs on ticks 0, 4, 8 and so on,
                // once every 2 s at the 500 ms period.
                if ((controller.sequence & 3) == 0) {
                    controller.raiseVolume();
                }
                // Speaks only when not in a call and nextPromptTime has passed.
                if (!inCall && progressMs >= controller.nextPromptTime) {
                    Context ctx = controller.context;
                    SpeechManager speech = SpeechManager.getInstance(ctx);
                    boolean promptSmsOn = FallAlarmController.isActionEnabled(ctx, "sms");
                    boolean promptAppOn = FallAlarmController.isActionEnabled(ctx, "avviso");
                    boolean promptCallOn = FallAlarmController.isActionEnabled(ctx, "call");
                    // Same action rules as the screen text: the SMS when "sms" is on or nothing is
                    // on, else the prefilled SMS for "avviso", then the call if enabled, joined by
                    // " e poi ".
                    String promptAction = (promptSmsOn || (!promptAppOn && !promptCallOn))
                            ? "parte l'SMS di emergenza"
                            : promptAppOn ? "si apre l'SMS di emergenza da inviare" : null;
                    String promptCall = promptCallOn ? "parte la chiamata di emergenza" : null;
                    if (promptAction == null) {
                        promptAction = promptCall;
                    } else if (promptCall != null) {
                        promptAction = promptAction + " e poi " + promptCall;
                    }
                    String actionSentence = promptAction + ".";
                    String prompt = FallAlarmController.stage == 1
                        ? "Controllo periodico. Va tutto bene? Premi OK."
                        : ("Nessuna risposta al controllo".equals(FallAlarmController.reason)
                            ? "Controllo periodico. Stai bene? Premi STO BENE, altrimenti "
                            : "Attenzione! Uomo a terra. Stai bene? Premi STO BENE, altrimenti ") + actionSentence;
                    // Only non-empty normalized text is queued, posted on SpeechManager's main
                    // handler.
                    String spoken = SpeechManager.normalizeText(prompt);
                    if (!spoken.isEmpty()) {
                        SpeechManager.mainHandler.post(new DelayedSpeakTask(speech, spoken, 1));
                    }
                    // Next spoken prompt after 15 s (periodic check) or 10 s; no tones for the first 4.5 s
                    controller.nextPromptTime = progressMs + (FallAlarmController.stage == 1 ? 15000L : 10000L);
                    controller.tonesMutedUntil = progressMs + 4500L;
                }
                // tonesMutedUntil keeps beeps from playing over the first 4.5 s after a spoken
                // prompt.
                boolean tonesMuted = progressMs < controller.tonesMutedUntil;
                // Alarm stage: a 420 ms tone on every tick, alternating 1400 and 950, with
                // vibration on even ticks or on every tick during a call.
                if (FallAlarmController.stage == 2) {
                    if (!inCall && !tonesMuted) {
                        int tone = controller.sequence % 2 == 0 ? 1400 : 950;
                        SpeechManager.playTone(tone, 420, 1.0f, true);
                    }
                    if (controller.sequence % 2 == 0 || inCall) {
                        FallAlarmController.vibrate(controller, new long[]{0L, 400L, 100L, 400L});
                    }
                } else {
                    // The check stage is gentler. It plays a 300 ms tone on even ticks, 1200 on
                    // multiples of 4 and 900 between, and vibrates every fourth tick (every 2 s).
                    if (!inCall && !tonesMuted && controller.sequence % 2 == 0) {
                        int tone = controller.sequence % 4 == 0 ? 1200 : 900;
                        SpeechManager.playTone(tone, 300, 1.0f, true);
                    }
                    if (controller.sequence % 4 == 0) {
                        FallAlarmController.vibrate(controller, new long[]{0L, 300L, 120L, 300L});
                    }
                }
                controller.sequence++;
                // Tested after the increment, so the ongoing notification refreshes on every
                // fourth tick (every 2 s), and the screen wake is taken every 20 ticks, that is
                // every 10 s.
                if ((controller.sequence & 3) == 0) {
                    controller.showOngoingNotification();
                }
                if (controller.sequence % 20 == 0) {
                    controller.acquireScreenWake();
                }
                controller.h.postDelayed(this, 500L);
                return;
            default:
                SplashActivity a = (SplashActivity) target;
                if (a.statusView != null && !a.navigated) {
                    // dotsFrame cycles through the four suffixes. Each suffix is three
                    // characters, so the text width stays constant. The loop stops once navigated
                    // is set or statusView is null.
                    a.statusView.setText("Controllo aggiornamenti" + new String[]{"   ", ".  ", ".. ", "..."}[a.dotsFrame++ % 4]);
                    a.handler.postDelayed(this, 350L);
                }
                return;
        }
    }
}
