/*
 * Each JavaScript dialog handler returns true to take the dialog over from WebView and then
 * settles its result once, through a button listener or, if building or showing the dialog throws,
 * directly in the catch block. File picks go through a system chooser, with the pending
 * ValueCallback held in activity.filePathCallback.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import it.evmedex.turnigrgpg.MainActivity;

/**
 * Client di pagina della WebView: mostra i dialoghi JS (alert/confirm/prompt)
 * come {@link AlertDialog} nativi e gestisce la scelta del file di backup.
 */
public final class TurniWebChromeClient extends WebChromeClient {

	public final MainActivity activity;

	public TurniWebChromeClient(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message,
	                         JsResult result) {
		try {
			// Non-cancelable dialogs close only through a button, so back presses or outside taps
			// cannot leave the page's script waiting for a result.
			new AlertDialog.Builder(activity)
					.setTitle("Agenda Servizi")
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton("OK", new JsDialogClickListener(result, 2))
					.show();
		} catch (Exception e) {
			// Falls back to confirm so the page is not left blocked when the dialog cannot be
			// shown.
			result.confirm();
		}
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message,
	                           JsResult result) {
		try {
			new AlertDialog.Builder(activity)
					.setTitle("Agenda Servizi")
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton("OK", new JsDialogClickListener(result, 0))
					.setNegativeButton("Annulla", new JsDialogClickListener(result, 1))
					.show();
		} catch (Exception e) {
			// A confirm that cannot be shown counts as Annulla, so the script sees false.
			result.cancel();
		}
		return true;
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message,
	                          String defaultValue, JsPromptResult result) {
		try {
			EditText input = new EditText(activity);
			if (defaultValue != null) input.setText(defaultValue);
			new AlertDialog.Builder(activity)
					.setTitle("Agenda Servizi")
					.setMessage(message)
					.setView(input)
					.setCancelable(false)
					.setPositiveButton("OK", new PromptDialogListener(result, input, 0))
					.setNegativeButton("Annulla", new DialogCancelListener(result, 1))
					.show();
		} catch (Exception e) {
			result.cancel();
		}
		return true;
	}


	@Override
	public boolean onShowFileChooser(WebView webView,
	                                 ValueCallback<Uri[]> callback,
	                                 FileChooserParams params) {
		// A callback still pending from an earlier chooser is answered with null first, so it is
		// settled before being replaced.
		if (activity.filePathCallback != null)
			activity.filePathCallback.onReceiveValue(null);
		activity.filePathCallback = callback;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
				.addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
				.putExtra(Intent.EXTRA_MIME_TYPES,
						new String[]{"text/plain", "application/json",
								"application/octet-stream", "*/*"});
		try {
			// Request code 11 is the code under which the chooser's result returns to the
			// activity.
			activity.startActivityForResult(
					Intent.createChooser(intent, "Scegli il file di backup"), 11);
			return true;
		} catch (Exception e) {
			// Returning false after clearing the callback tells WebView the request was not
			// handled and the callback will not be called.
			activity.filePathCallback = null;
			return false;
		}
	}
}
