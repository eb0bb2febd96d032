/*
 * Renders the home-screen widget from the guard service state, the stored login flag and the shift
 * schedule. render wraps renderFull and falls back to a static layout if anything throws.
 * renderFull picks one of three states: logged out, service running, or service stopped. While
 * running, it shows time left in the current shift or the earliest upcoming one. updateAll
 * re-renders every placed instance and is used on enable and restore.
 */
package it.evmedex.turnigrgpg;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

import unnamed.Shift;
import unnamed.ScheduleHelper;

public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) { render(ctx, mgr, ids); }

    @Override
    public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr, int id, Bundle opts) {
        // Size or option changes re-render only the affected instance.
        render(ctx, mgr, new int[]{id});
    }

    @Override
    public void onEnabled(Context ctx) { updateAll(ctx); }

    @Override
    public void onRestored(Context ctx, int[] oldIds, int[] newIds) { updateAll(ctx); }

    private static void renderFull(Context ctx, AppWidgetManager mgr, int[] ids) {
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget);

        boolean on = GuardService.running;
        SpannableStringBuilder status = new SpannableStringBuilder("● ");
        // The colour span covers only index 0, the bullet: green when GuardService.running is
        // true, red otherwise.
        status.setSpan(new ForegroundColorSpan(Color.parseColor(on ? "#2ECC71" : "#E74C3C")), 0, 1, 0);

        SharedPreferences prefs = ctx.getSharedPreferences("grgpg", Context.MODE_PRIVATE);
        boolean logged = prefs.getBoolean("logged", false);

        SpannableStringBuilder info;
        String loc = null;
        // Logged-out takes priority over the service state; in that case no location is shown.
        if (!logged) {

            status.append("SPENTO");
            info = sp("Avvisi audio esclusi", "\u00B7 tocca e Accedi", Color.parseColor("#DDDDEE"));
        } else if (on) {
            Shift s = ScheduleHelper.getCurrentSlot(ctx);
            int colBright = Color.parseColor("#FFD54A");
            if (s != null) {
                // Remaining time is clamped at zero and floored to whole minutes; 5,430,000 ms
                // left gives 90 min, shown as "Fine tra 1h 30m".
                long min = Math.max(0L, s.endMillis - System.currentTimeMillis()) / 60000;
                status.append("ATTIVO \u00B7 in servizio");
                loc = s.location;
                info = sp(String.format(Locale.ITALY, "Fine tra %dh %02dm", min / 60, min % 60),
                        "(" + s.startTime + " – " + s.endTime + ")", colBright);
            } else {
                status.append("ATTIVO \u00B7 fuori servizio");
                Shift best = null;
                long now = System.currentTimeMillis();
                JSONObject data = ScheduleHelper.loadData(ctx);
                // Scans the slots returned for indices 0 through 7 and keeps the one with the
                // earliest start strictly after now; slots already started are ignored.
                for (int i = 0; i <= 7; i++) {
                    for (Shift x : (ArrayList<Shift>) ScheduleHelper.getSlotsForDay(data, i))
                        if (x.startMillis > now && (best == null || x.startMillis < best.startMillis)) best = x;
                }
                loc = best != null ? best.location : null;
                // The end time is appended after an en dash only when it is non-blank after
                // trimming.
                info = best == null ? sp("Nessun turno in programma", null, colBright)
                        : sp("Prossimo turno", dayLabel(best.startMillis) + " " + best.startTime
                        + (best.endTime == null || best.endTime.trim().isEmpty() ? "" : "\u2013" + best.endTime.trim()), colBright);
            }
        } else {
            status.append("SPENTO");
            info = sp("Tocca per riattivare", null, Color.parseColor("#DDDDEE"));
        }

        views.setTextViewText(R.id.w_status, status);
        views.setTextViewText(R.id.w_info, info);
        // The location row is hidden (GONE) when there is no location, so it takes no space in the
        // layout.
        boolean hasLoc = loc != null && !loc.isEmpty();
        views.setTextViewText(R.id.w_loc, hasLoc ? "\uD83D\uDCCD " + loc : "");
        views.setViewVisibility(R.id.w_loc, hasLoc ? View.VISIBLE : View.GONE);

        clicks(ctx, views);
        mgr.updateAppWidget(ids, views);
    }

    private static void clicks(Context ctx, RemoteViews views) {
        // The two PendingIntents use different request codes; FLAG_UPDATE_CURRENT refreshes an
        // existing intent, and FLAG_IMMUTABLE is required on recent Android versions.
        views.setOnClickPendingIntent(R.id.w_root,
                PendingIntent.getActivity(ctx, 1,
                        new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        views.setOnClickPendingIntent(R.id.w_sos,
                PendingIntent.getActivity(ctx, 2,
                        new Intent(ctx, SosActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static void render(Context ctx, AppWidgetManager mgr, int[] ids) {
        try {
            renderFull(ctx, mgr, ids);
        } catch (Throwable ignored) {
            try {

                RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget);
                views.setTextViewText(R.id.w_status, "● TURNI SQUADRA");
                views.setTextViewText(R.id.w_info, "Tocca per aprire l'app");
                views.setViewVisibility(R.id.w_loc, View.GONE);
                clicks(ctx, views);
                mgr.updateAppWidget(ids, views);
            } catch (Throwable ignored2) { }
        }
    }

    private static SpannableStringBuilder sp(String head, String tail, int color) {
        SpannableStringBuilder b = new SpannableStringBuilder(head);
        // The head is bold and takes the given colour; the optional tail follows after a space, in
        // a light grey at 85% size.
        b.setSpan(new StyleSpan(Typeface.BOLD), 0, head.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (tail != null) {
            int i = b.length();
            b.append(" ").append(tail);
            b.setSpan(new ForegroundColorSpan(Color.parseColor("#DDDDEE")), i, b.length(), 0);
            b.setSpan(new RelativeSizeSpan(0.85f), i, b.length(), 0);
        }
        b.setSpan(new ForegroundColorSpan(color), 0, head.length(), 0);
        return b;
    }

    private static long noonMillis(Calendar c) {
        // Works on a clone set to noon of the same day, so the caller's Calendar is not changed.
        Calendar d = (Calendar) c.clone();
        d.set(Calendar.HOUR_OF_DAY, 12); d.set(Calendar.MINUTE, 0);
        return d.getTimeInMillis();
    }

    public static void updateAll(Context ctx) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            if (mgr == null) return;
            int[] ids = mgr.getAppWidgetIds(
                    new ComponentName(ctx, WidgetProvider.class));
            // Nothing is rendered when no instances of the widget are placed.
            if (ids != null && ids.length > 0) render(ctx, mgr, ids);
        } catch (Exception ignored) { }
    }

    public static String dayLabel(long ms) {
        Calendar now = Calendar.getInstance(), t = Calendar.getInstance();
        t.setTimeInMillis(ms);
        // Both times are moved to noon before subtracting, so rounding absorbs the ±1 h of a
        // daylight-saving change and leftover seconds; a slot tomorrow at 06:00 gives d = 1.
        int d = (int) Math.round((noonMillis(t) - noonMillis(now)) / 86_400_000.0);
        if (d == 0) return "oggi";
        if (d == 1) return "domani";
        // Other days, including past ones, are shown as the Italian short weekday plus day/month.
        return String.format(Locale.ITALY, "%1$ta %1$td/%1$tm", t);
    }

}
