/*
 * Receives evaluateJavascript results. In mode 0 the target is a MainActivity and the result is
 * the page's answer to back. In any other mode the target is an IntegrityCheck and the returned
 * text is checked for a marker phrase.
 */
package unnamed;

import android.webkit.ValueCallback;

import it.evmedex.turnigrgpg.MainActivity;

public final class EvalCallback implements ValueCallback {
    public final int mode;
    public final Object target;
    public EvalCallback(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onReceiveValue(Object result) {
        switch (mode) {
            case 0: {
                MainActivity a = (MainActivity) target;
        final String v = (String) result;
        // la pagina non ha gestito il back: salva la giornata e porta l'app in background
        if (v == null || v.contains("background") || v.contains("exit")) {
            try { if (a.webView != null) a.webView.evaluateJavascript("try{window.autoSaveDay&&autoSaveDay('background')}catch(e){}", null); } catch (Exception ignored) {}
            a.moveTaskToBack(true);
        }
        return;
            }

            default: {
                final String r = (String) result;
        // Uppercasing first makes the marker match ignore case; a null result also reports the
        // copy as unofficial.
        if (r == null || !r.toUpperCase().contains("CREATO DA ANNA BIANCHI"))
            ((IntegrityCheck) target).activity.showUnofficialCopy("Integrità dell'app compromessa.");
            }
        }
    }
}
