package unnamed;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import it.evmedex.turnigrgpg.SplashActivity;

/**
 * Listener invocato ad ogni variazione degli inset di sistema: posiziona la
 * scritta di stato sopra gli inset inferiori, con un margine laterale del 5 %
 * sommato agli inset laterali e alle safe area dei display cutout (Android 9+).
 */
public final class SplashInsetsListener implements View.OnApplyWindowInsetsListener {

	public final SplashActivity activity_;
	public final int bottomOffset_;
	public final int sideSpan_;

	/** Costruisce il listener con l'activity, l'offset inferiore e la larghezza di riferimento. */
	public SplashInsetsListener(SplashActivity activity, int bottomOffset, int sideSpan) {
		activity_ = activity;
		bottomOffset_ = bottomOffset;
		sideSpan_ = sideSpan;
	}

	@Override
	public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
		if (activity_.statusView != null) {
			int bottom = insets.getSystemWindowInsetBottom();
			int left = insets.getSystemWindowInsetLeft();
			int right = insets.getSystemWindowInsetRight();
			// Cutout safe insets exist only from API 28. Taking the larger of bar and cutout keeps
			// the text clear of both.
			if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
				bottom = Math.max(bottom, insets.getDisplayCutout().getSafeInsetBottom());
				left = Math.max(left, insets.getDisplayCutout().getSafeInsetLeft());
				right = Math.max(right, insets.getDisplayCutout().getSafeInsetRight());
			}
			// The cast expects the status view to sit in a FrameLayout.
			FrameLayout.LayoutParams sp =
					(FrameLayout.LayoutParams) activity_.statusView.getLayoutParams();
			if (sp != null) {
				sp.bottomMargin = bottomOffset_ + bottom;
				// The side pad is 5 % of sideSpan_, truncated. For example, 1080 gives 54, so
				// leftMargin = left + 54.
				int pad = (int) (sideSpan_ * 0.05f);
				sp.leftMargin = left + pad;
				sp.rightMargin = right + pad;
				activity_.statusView.setLayoutParams(sp);
			}
		}
		// Insets are returned unconsumed, so other views still receive them.
		return insets;
	}
}
