/*
 * Shows a full-screen splash video with a status pill over it, then hands off to MainActivity.
 * onCreate builds the view tree and schedules a 5-second timeout task. The MediaPlayer is created
 * only once the TextureView's surface exists. Every exit route (timeout, video listeners, resume
 * after a pause, playback setup failure) funnels into openMainActivity. The navigated flag makes
 * that hand-off happen once, and the hand-off cancels pending handler tasks and releases the
 * player.
 */
package it.evmedex.turnigrgpg;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import unnamed.AppStartup;
import unnamed.ScheduleHelper;
import unnamed.SplashStatusUpdater;
import unnamed.SpeechManager;
import unnamed.SplashErrorListener;
import unnamed.VideoPreparedListener;
import unnamed.SplashInsetsListener;
import unnamed.SplashVideoSizeListener;
import unnamed.SplashCompletionListener;
import unnamed.UiTask;
import unnamed.AlarmUiRunnable;
import unnamed.ActivityClickListener;
import unnamed.UpdateChecker;

public class SplashActivity extends Activity implements TextureView.SurfaceTextureListener {

    public static final int DEFAULT_STATE = 0;

    public TextureView textureView;
    public TextView statusView;
    public MediaPlayer player;
    /**
     * Bound to the main looper, so the timeout and layout tasks run on the UI thread and can be
     * cancelled with removeCallbacks.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set only inside openMainActivity; once true, onPause, onResume and further openMainActivity
     * calls stop acting.
     */
    public boolean navigated = false;
    public final UiTask timeoutTask = new UiTask(this, 7);
    public int dotsFrame = DEFAULT_STATE;
    public final AlarmUiRunnable dotsTask = new AlarmUiRunnable(this, 2);

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // Startup configuration is reapplied here as well as in onCreate, because the activity
        // handles configuration changes itself instead of being recreated.
        AppStartup.applyDisplaySettings(this);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppStartup.applyDisplaySettings(this);

        try { SpeechManager.getInstance(this); } catch (Exception ignored) {}

        // Skips the splash entirely when MainActivity is already active, when this activity is not
        // the root of its task, or when it is being restored from saved state.
        if (MainActivity.active || !isTaskRoot() || savedInstanceState != null) {
            openMainActivity();
            return;
        }

        // Keeps the screen on and hides status and navigation bars; IMMERSIVE_STICKY lets the bars
        // reappear briefly on swipe without leaving immersive mode.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        );

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        textureView = new TextureView(this);
        textureView.setSurfaceTextureListener(this);
        root.addView(textureView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Sizes below are in dp multiplied by density; at density 2.0 the padding is 32×12 px, the
        // corner radius 32 px and the bottom margin 72 px.
        float density = getResources().getDisplayMetrics().density;
        statusView = new TextView(this);
        statusView.setTextColor(0xFFFFFFFF);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusView.setTypeface(null, Typeface.BOLD);
        statusView.setShadowLayer(6 * density, 0, 2 * density, 0xFF000000);
        statusView.setGravity(Gravity.CENTER);
        int p = (int) (16 * density), ph = (int) (6 * density);
        statusView.setPadding(p, ph, p, ph);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0x66000000);
        bg.setCornerRadius(16 * density);
        statusView.setBackground(bg);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        int baseBottom = (int) (36 * density);
        lp.bottomMargin = baseBottom;
        // On a 1080 px wide screen, max width is 972 px and each side margin is 54 px, keeping the
        // centred pill inside 90% of the width.
        int screenW = getResources().getDisplayMetrics().widthPixels;
        statusView.setMaxWidth((int) (screenW * 0.9f));
        statusView.setSingleLine(false);
        statusView.setMaxLines(3);
        statusView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        lp.leftMargin = lp.rightMargin = (int) (screenW * 0.05f);

        // The listener receives the unscaled bottom margin and screen width so it can recompute
        // layout from fixed bases each time insets are applied.
        root.setOnApplyWindowInsetsListener(new SplashInsetsListener(this, baseBottom, screenW));
        root.addView(statusView, lp);

        handler.post(dotsTask);
        UpdateChecker.checkForUpdate(this, new SplashStatusUpdater(this));

        root.setOnClickListener(new ActivityClickListener(this, 1));

        setContentView(root);

        // Fallback so the splash never stays up indefinitely; onPause, onDestroy and
        // openMainActivity all cancel it.
        handler.postDelayed(timeoutTask, 5000);
    }

    @Override
    public final void onDestroy() {
        handler.removeCallbacks(timeoutTask);
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Set only when the activity pauses before navigating, so the first onResume after creation
     * does nothing.
     */
    public boolean wasPaused = false;

    @Override
    public final void onPause() {
        super.onPause();

        // Leaving mid-splash stops playback and the timeout instead of letting them run in the
        // background.
        if (!navigated) {
            wasPaused = true;
            handler.removeCallbacks(timeoutTask);
            releasePlayer();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        if (wasPaused && !navigated) {
            // Returning after an interruption goes straight to the main screen rather than
            // restarting the video.
            openMainActivity();
        }
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            // Playback cannot start until the TextureView supplies a SurfaceTexture, so the player
            // is built here rather than in onCreate.
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            player.setDataSource(this,
                    Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.splash_video));
            player.setSurface(new Surface(surface));
            // Volume is zero during a call, otherwise the value returned by
            // ScheduleHelper.getVolume.
            float vol = SpeechManager.isInCall(this) ? 0f : ScheduleHelper.getVolume(this);
            player.setVolume(vol, vol);
            player.setOnVideoSizeChangedListener(new SplashVideoSizeListener(this));
            player.setOnCompletionListener(new SplashCompletionListener(this));
            player.setOnErrorListener(new SplashErrorListener(this));
            player.setOnPreparedListener(new VideoPreparedListener(this));
            // prepareAsync keeps the UI thread free; playback depends on the prepared listener.
            player.prepareAsync();
        } catch (Exception e) {
            // Any setup failure abandons the splash; openMainActivity also releases a partially
            // configured player.
            openMainActivity();
        }
    }

    // Scales the video to fill the view, cropping the overflow around the center.
    public final void scaleVideo(int videoW, int videoH) {
        // Video sizes of zero or below, as well as a view not yet laid out, leave the transform
        // unchanged.
        if (textureView == null || videoW <= 0 || videoH <= 0) return;
        float viewW = textureView.getWidth(), viewH = textureView.getHeight();
        if (viewW <= 0 || viewH <= 0) return;

        // The TextureView already stretches the frame to the view, so sx and sy correct that
        // stretch. For a 1080×1920 view and a 1920×1080 video, scale = max(0.5625, 1.778) = 1.778,
        // giving sx ≈ 3.16 and sy = 1.0: height fills and the extra width is cropped equally on
        // both sides.
        float scale = Math.max(viewW / videoW, viewH / videoH);
        float sx = (videoW * scale) / viewW;
        float sy = (videoH * scale) / viewH;

        Matrix m = new Matrix();
        m.setScale(sx, sy, viewW / 2f, viewH / 2f);
        textureView.setTransform(m);
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (player != null) {
            // Recomputes the crop when the view size changes; errors from querying the player are
            // ignored.
            try { scaleVideo(player.getVideoWidth(), player.getVideoHeight()); } catch (Exception ignored) {}
        }
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surface) { }

    public final void releasePlayer() {
        if (player != null) {
            // stop and release are guarded separately, so a stop that throws in the wrong player
            // state still lets release run; nulling the field makes repeated calls harmless.
            try { player.stop(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
    }

    public final void openMainActivity() {
        // Several callbacks can race to this point; only the first one proceeds.
        if (navigated) return;
        navigated = true;
        handler.removeCallbacks(timeoutTask);
        handler.removeCallbacks(dotsTask);
        releasePlayer();
        Intent i = new Intent(this, MainActivity.class);
        Intent src = getIntent();
        // Extras and data from the launching intent are forwarded, so whatever started the splash
        // still reaches MainActivity.
        if (src != null) {
            if (src.getExtras() != null) i.putExtras(src.getExtras());
            if (src.getData() != null) i.setData(src.getData());
        }
        startActivity(i);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // finish removes the splash from the back stack, so Back from MainActivity does not return
        // here.
        finish();
    }
}
