/*
 * Checks a JSON update record against this build, prompts the user, and downloads a replacement
 * APK, plus byte helpers for hex, deflate/inflate and little-endian I/O. checkForUpdate runs once
 * while checkState is 0 and either starts BackgroundTask on a worker thread or, when offline,
 * posts UiTask to the main thread. showUpdateDialog sorts a record into blocked, newer or current,
 * and "Aggiorna ora" leads to startDownload, which hands the transfer to ApkDownloader on its own
 * thread. The static volatile flags are shared between those threads and the UI.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.evmedex.turnigrgpg.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class UpdateChecker {
                /**
                 * Lookup for toHex: index 0–15 gives its uppercase hex digit.
                 */
                public static final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
        };
                /**
                 * Set when the update dialog opens and cleared by its dismiss listener, so two
                 * update dialogs never stack.
                 */
                public static volatile boolean updateDialogShown;
                /**
                 * Weak, so holding it does not keep the activity alive; showPendingUpdate casts
                 * its target to MainActivity.
                 */
                public static WeakReference activityRef;
                public static volatile JSONObject latestUpdate;
                /**
                 * checkForUpdate sets 1 when it starts and 2 when offline; any nonzero value makes
                 * later calls return at once.
                 */
                public static volatile int checkState;
                public static volatile boolean manualCheckRunning;
                /**
                 * Once true, showPendingUpdate shows nothing more while it stays true.
                 */
                public static volatile boolean prompted;
                /**
                 * Holds the address while the user grants install permission; "Annulla" clears it.
                 */
                public static String pendingUrl;

        // 654 is the version code of this build.
        public static boolean isBlocked(JSONObject o) {
        // "bloccata" may be an array of codes or one number; any other type means not blocked,
        // e.g. [650, 654] gives true and 653 gives false.
        Object v = o.opt("bloccata");
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) {
                // Default -1 means non-numeric entries never match.
                if (a.optInt(i, -1) == 654) return true;
            }
            return false;
        }
        if (v instanceof Number) return ((Number) v).intValue() == 654;
        return false;
    }

        public static String toHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            // Masking with 0xff avoids sign extension: byte -1 gives indexes 15 and 15, so "FF".
            char high = hexDigits[(b & 0xff) >> 4 & 0xf];
            char low = hexDigits[b & 0xf];
            sb.append(Character.toString(high) + low);
        }
        return sb.toString();
    }

        public static byte[] deflate(byte[] data) throws IOException {
        // Level 1 is the fastest setting. The stream closes before the finally block runs, so baos
        // holds the finished data, and end() frees the native deflater even when write fails.
        Deflater deflater = new Deflater(1);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (DeflaterOutputStream dos = new DeflaterOutputStream(baos, deflater)) {
            dos.write(data);
        } finally {
            deflater.end();
        }
        return baos.toByteArray();
    }

        public static void showPendingUpdate() {
        Reference ref = activityRef;
        MainActivity a = ref == null ? null : (MainActivity) ref.get();
        JSONObject j = latestUpdate;
        // Needs a live, non-finishing activity and stored data; prompted is set before showing, so
        // repeated calls show nothing more.
        if (a != null && j != null && !prompted && !a.isFinishing()) {
            prompted = true;
            showUpdateDialog(a, j, false);
        }
    }

        public static void startDownload(final MainActivity a, final String url) {
        // Only https addresses are accepted; anything else gets a message and no download.
        if (url == null || !url.startsWith("https://")) {
            a.showMessageDialog("Aggiornamenti", "Indirizzo di download non valido.");
            return;
        }
        // On API 26 and later, installing needs this app's unknown-sources permission, so the
        // address is kept and the user is sent to that settings page.
        if (Build.VERSION.SDK_INT >= 26 && !a.getPackageManager().canRequestPackageInstalls()) {
            pendingUrl = url;
            new AlertDialog.Builder(a).setTitle("Serve un permesso").setMessage("Per installare l'aggiornamento, Android chiede di dare il permesso a Turni GRGPG.\n\n1. Tocca \"Apri impostazioni\".\n2. Attiva \"Consenti da questa fonte\".\n3. Torna indietro: l'aggiornamento parte da solo.").setPositiveButton("Apri impostazioni", new DialogInterface.OnClickListener() {public void onClick(DialogInterface d, int w) {a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + a.getPackageName())));}}).setNegativeButton("Annulla", new DialogInterface.OnClickListener() {public void onClick(DialogInterface d, int w) {pendingUrl = null;}}).setCancelable(false).show();
            return;
        }
        final LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        // 20 dp in pixels, e.g. density 2.0 gives 40 px sides and 20 px top.
        int pad = (int) (20 * a.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, 0);
        final ProgressBar bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setIndeterminate(true);
        final TextView label = new TextView(a);
        label.setText("Download in corso\u2026");
        label.setPadding(0, pad / 3, 0, 0);
        box.addView(bar);
        box.addView(label);
        final AlertDialog dialog = new AlertDialog.Builder(a).setTitle("Scarico l'aggiornamento").setView(box).setCancelable(false).show();
        // Always the same name in the app-specific external Downloads directory.
        final File out = new File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "TurniGRGPG.apk");
        // The transfer runs off the main thread, and the bar, label and dialog go to
        // ApkDownloader.
        new Thread(new ApkDownloader(out, url, a, bar, label, dialog)).start();
    }

        public static void showUpdateDialog(final MainActivity a, JSONObject j, boolean manual) {
        // A missing code reads as 0, which is never newer.
        int remote = j.optInt("codice_versione", 0);
        String remoteVer = j.optString("versione", "?");
        String url = j.optString("apk", "");
        // "apk" wins over "url", and a non-https result falls back to a fixed https default.
        if (url.isEmpty()) {
            url = j.optString("url", "");
        }
        if (!url.startsWith("https://")) {
            url = "https://updates.example/app/TurniGRGPG.apk";
        }
        final String apkUrl = url;
        Object n = j.opt("novita");
        String notes = "";
        if (n instanceof JSONArray) {
            StringBuilder sb = new StringBuilder();
            JSONArray na = (JSONArray) n;
            // At most eight notes are bulleted; a non-array value is used as plain text.
            for (int i = 0; i < na.length() && i < 8; i++) {
                sb.append("\u2022 ").append(na.optString(i)).append("\n");
            }
            notes = sb.toString();
        } else if (n != null) {
            notes = String.valueOf(n);
        }
        boolean newer = remote > 654;
        // Checked before "newer", so a blocked build shows the disabled screen even with no newer
        // release; a download address is passed only when one is newer.
        if (isBlocked(j)) {
            String m = "Questa versione di Turni GRGPG è stata disattivata dall'autore.\n" + (newer ? "Installa la versione " + remoteVer + "." : "");
            a.showVersionDisabled(m, newer ? url : null);
            return;
        }
        if (newer) {
            if (updateDialogShown) return;
            // Mandatory by flag or when "minimo" exceeds this build, e.g. minimo 660: the dialog
            // cannot be cancelled and has no "Più tardi".
            boolean mandatory = j.optBoolean("obbligatorio", false) || j.optInt("minimo", 0) > 654;
            updateDialogShown = true;
            AlertDialog.Builder b = new AlertDialog.Builder(a).setTitle("Aggiornamento disponibile – versione " + remoteVer).setMessage((notes.isEmpty() ? "" : "Novità:\n" + notes + "\n") + (mandatory ? "Questo aggiornamento è obbligatorio.\n" : "") + "I tuoi turni e le impostazioni restano salvati.").setPositiveButton("Aggiorna ora", new DialogInterface.OnClickListener() {public void onClick(DialogInterface d, int w) {startDownload(a, apkUrl);}}).setCancelable(!mandatory).setOnDismissListener(new DialogInterface.OnDismissListener() {public void onDismiss(DialogInterface d) {updateDialogShown = false;}});
            if (!mandatory) {
                b.setNegativeButton("Più tardi", null);
            }
            b.show();
        } else if (manual) {
            a.showMessageDialog("Aggiornamenti", "Hai già l'ultima versione (6.2.7).");
        }
    }

        public static boolean isNetworkAvailable(Context ctx) {
        try {
            // Any failure here counts as connected, so the check is still tried.
            ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Exception e) {
            return true;
        }
    }

        public static synchronized void checkForUpdate(Context ctx, final SplashStatusUpdater onDone) {
        // synchronized with the state test lets only one caller move checkState off 0.
        if (checkState != 0) return;
        checkState = 1;
        final Context c = ctx.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        if (!isNetworkAvailable(c)) {
            checkState = 2;
            // The callback runs on the main thread even when offline.
            if (onDone != null) main.post(new UiTask(onDone, 8));
            return;
        }
        new Thread(new BackgroundTask(c, main, onDone, 5), "grgpg-upd").start();
    }

    /**
     * Loops because read may return fewer bytes than asked; an end of stream before n bytes
     * throws.
     */
    public static byte[] readFully(InputStream in, int n) throws IOException {
      byte[] out = new byte[n];
      int read = 0;

      while (read < n) {
        int r = in.read(out, read, n - read);
        if (r < 0) {
          throw new IllegalStateException("Not enough bytes to read: " + n);
        }
        read += r;
      }

      return out;
    }

    /**
     * Reads exactly compressedSize bytes in 2048-byte chunks into a buffer of uncompressedSize
     * bytes.
     */
    public static byte[] inflate(FileInputStream in, int compressedSize, int uncompressedSize)
        throws IOException {
      Inflater inflater = new Inflater();
      byte[] out;
      try {
        out = new byte[uncompressedSize];
        byte[] buf = new byte[2048];
        int totalRead = 0;
        int written = 0;

        // Stops when the data ends, a preset dictionary is needed, or the compressed input is used
        // up.
        while (!inflater.finished() && !inflater.needsDictionary() && totalRead < compressedSize) {
          // The min keeps reads from going past the compressed region.
          int r = in.read(buf, 0, Math.min(buf.length, compressedSize - totalRead));
          if (r < 0) {
            throw new IllegalStateException("Invalid zip data. Stream ended after " + totalRead
                + " bytes. Expected " + compressedSize + " bytes");
          }
          inflater.setInput(buf, 0, r);
          try {
            // The output offset advances, so the room left shrinks with each call.
            written += inflater.inflate(out, written, uncompressedSize - written);
            totalRead += r;
          } catch (DataFormatException e) {
            throw new IllegalStateException(e.getMessage());
          }
        }

        // A short read or an unfinished stream throws, while end() in finally frees native memory.
        if (totalRead != compressedSize) {
          throw new IllegalStateException("Didn't read enough bytes during decompression. expected="
              + compressedSize + " actual=" + totalRead);
        }
        if (!inflater.finished()) {
          throw new IllegalStateException("Inflater did not finish");
        }
      } finally {
        inflater.end();
      }

      return out;
    }

    public static long readLittleEndian(InputStream in, int n) throws IOException {
      long v = 0;
      byte[] b = readFully(in, n);

      for (int i = 0; i < n; i++) {
        // Byte i is shifted by 8·i, e.g. 0x34, 0x12 with n=2 gives 0x1234; 0xFFL stops sign
        // extension.
        v |= (b[i] & 0xFFL) << (8 * i);
      }

      return v;
    }

    public static void writeShort(ByteArrayOutputStream out, int v) throws IOException {
      // Two bytes, low first: 0x1234 is written as 0x34, 0x12.
      writeLittleEndian(out, v, 2);
    }

    public static void writeLittleEndian(ByteArrayOutputStream out, long v, int n)
        throws IOException {
      byte[] b = new byte[n];

      for (int i = 0; i < n; i++) {
        // Low byte first; bits above n·8 are dropped.
        b[i] = (byte) ((v >> (8 * i)) & 0xFFL);
      }

      out.write(b);
    }
}
