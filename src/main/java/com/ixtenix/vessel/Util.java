/*
 * Static helpers shared by the vessel's dialogs and views. Most read the "prefs" file or resources
 * straight from the Context they are given. The default font is cached in static fields after the
 * first call, under the class lock. The window helpers split into a step before the content is set
 * and a step on start. handleNotch installs an insets listener that recomputes padding from the
 * values captured when it was installed.
 */
package com.ixtenix.vessel;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.o7vessel.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

/**
 * Window, font, link, sound and cut-out helpers of the vessel's screens.
 */
public class Util {

    private static final String TAG = Logger.createTag(Util.class);

    /**
     * Where an app ships its default font; without it the system font is kept.
     */
    private static final String DEFAULT_FONT_ASSET = "fonts/default.ttf";

    /**
     * Separate from defaultFont, so a missing asset, cached as null, is not looked up again on
     * every call.
     */
    private static boolean defaultFontLoaded;
    private static Typeface defaultFont;

    /**
     * Call before setContentView: no title bar, full screen, laid out under a display cut-out.
     */
    public static void setWindowToFullScreen(Dialog dialog) {
        // requestWindowFeature throws once content has been added, hence the rule to call this
        // before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // layoutInDisplayCutoutMode exists only from API 28, so older devices get just the
        // fullscreen flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
        }
    }

    public static void resizeWindowOnStart(Window window) {
        // Stretches the dialog window over the whole screen; the immersive sticky flags hide the
        // status and navigation bars, and a swipe brings them back only briefly.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * The font the app ships as its default, loaded once; null when it ships none.
     */
    public static synchronized Typeface getDefaultFont(Context context) {
        if (!defaultFontLoaded) {
            // Set before the attempt, so a failed load is not retried either.
            defaultFontLoaded = true;
            // Opening the asset first serves as an existence check: a missing file throws
            // IOException here and leaves defaultFont null instead of reaching createFromAsset.
            try (InputStream ignored = context.getAssets().open(DEFAULT_FONT_ASSET)) {
                defaultFont = Typeface.createFromAsset(context.getAssets(), DEFAULT_FONT_ASSET);
            } catch (IOException e) {
                defaultFont = null;
            }
        }
        return defaultFont;
    }

    public static void navigateToUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A failure is only logged, so callers carry on as if the link had opened.
            Logger.error(TAG, "nothing opens %s", url, e);
        }
    }

    /**
     * The system click sound, when SFX is on in settings.
     */
    public static void playButtonClickSoundEffect(Context context) {
        // Defaults to true, so the sound plays until the settings turn vessel_sfx off.
        if (!context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("vessel_sfx", true)) {
            return;
        }
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null) {
            audio.playSoundEffect(AudioManager.FX_KEY_CLICK);
        }
    }

    @SuppressWarnings("deprecation")
    public static void setCopyrightTextWithLinksToTextView(Context context, TextView textView) {
        String text = context.getString(R.string.vessel_copyright_text, Calendar.getInstance().get(Calendar.YEAR));
        textView.setText(Html.fromHtml(text));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Pads the header down by the cut-out's top inset, and the title in from its side insets.
     */
    public static void handleNotch(final RelativeLayout header, final TextView title) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        // Base paddings are captured once, and each insets pass adds the cut-out to them, so
        // repeated passes never grow the padding: a 10 px header with an 80 px top inset becomes
        // 90 px on every pass.
        final int headerTop = header.getPaddingTop();
        final int titleLeft = title.getPaddingLeft();
        final int titleRight = title.getPaddingRight();
        header.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                DisplayCutout cutout = insets.getDisplayCutout();
                // No cut-out gives 0, which restores the base padding.
                int top = cutout == null ? 0 : cutout.getSafeInsetTop();
                int left = cutout == null ? 0 : cutout.getSafeInsetLeft();
                int right = cutout == null ? 0 : cutout.getSafeInsetRight();
                header.setPadding(header.getPaddingLeft(), headerTop + top, header.getPaddingRight(),
                        header.getPaddingBottom());
                title.setPadding(titleLeft + left, title.getPaddingTop(), titleRight + right, title.getPaddingBottom());
                // The insets are returned unconsumed, so children still receive them.
                return insets;
            }
        });
    }

    /** A tap on the dialog's button plays the click sound and dismisses the dialog. */
    static void dismissOnClick(final Dialog dialog, int buttonId) {
        // Must run after setContentView, because findViewById needs the layout.
        dialog.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playButtonClickSoundEffect(dialog.getContext());
                dialog.dismiss();
            }
        });
    }
}
