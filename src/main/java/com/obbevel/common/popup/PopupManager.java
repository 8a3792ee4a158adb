package com.obbevel.common.popup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Short text popups over the game screen (points for a level, hints awarded, a name error). The
 * text stays for the given time and the popup is then dismissed from a Handler.
 */
public class PopupManager {

    private static final String TAG = "PopupManager";

    /**
     * Shows the text centred over the anchor view, moved down by yOffset pixels (negative moves
     * it up).
     */
    public static void showPopupAt(final Activity activity, final View anchor, final String text, final int color,
            final int textSize, final int durationMs, final Typeface font, final int yOffset) {
        show(activity, anchor, text, color, textSize, durationMs, font, Gravity.CENTER, yOffset);
    }

    /** Shows the text at the top of the anchor view (or of the screen when there is no anchor). */
    public static void showPopupTop(final Activity activity, final View anchor, final String text, final int color,
            final int textSize, final int durationMs, final Typeface font) {
        // The popup sits a tenth of the screen width below the anchor's top: 108 px on 1080 px.
        int offset = activity == null ? 0 : activity.getResources().getDisplayMetrics().widthPixels / 10;
        show(activity, anchor, text, color, textSize, durationMs, font,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL, offset);
    }

    private static void show(final Activity activity, final View anchor, final String text, final int color,
            final int textSize, final int durationMs, final Typeface font, final int gravity, final int yOffset) {
        // A null text or a missing or finishing activity drops the popup silently.
        if (activity == null || activity.isFinishing() || text == null) {
            return;
        }
        // The PopupWindow must be created on the main thread, so the whole call is reposted there
        // with the same arguments.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    show(activity, anchor, text, color, textSize, durationMs, font, gravity, yOffset);
                }
            });
            return;
        }
        View parent = anchor;
        // An anchor with no window token cannot host a popup, because showAtLocation would throw
        // BadTokenException.
        if (parent == null || parent.getWindowToken() == null) {
            // No attached anchor (the view is not on screen): use the activity's window instead.
            parent = activity.getWindow().getDecorView();
        }

        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextColor(color);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        if (font != null) {
            textView.setTypeface(font);
        }
        textView.setGravity(Gravity.CENTER);
        textView.setShadowLayer(6, 0, 0, Color.BLACK);
        int padding = activity.getResources().getDisplayMetrics().widthPixels / 40;
        textView.setPadding(padding, padding, padding, padding);

        // The popup is not focusable or touchable, so taps and keys still reach the game
        // underneath.
        final PopupWindow popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setTouchable(false);
        popup.setOutsideTouchable(false);
        try {
            if (gravity == Gravity.CENTER) {
                int[] location = new int[2];
                parent.getLocationInWindow(location);
                int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
                // Centre of the anchor relative to the centre of the window.
                int dy = location[1] + parent.getHeight() / 2 - screenHeight / 2 + yOffset;
                // An anchor that has not been laid out yet has height 0, so only yOffset from the
                // window centre is used.
                popup.showAtLocation(parent, Gravity.CENTER, 0, parent.getHeight() > 0 ? dy : yOffset);
            } else {
                int[] location = new int[2];
                parent.getLocationInWindow(location);
                // With TOP gravity, y is measured from the top of the window, so the popup starts
                // at the anchor's top plus yOffset.
                popup.showAtLocation(parent, gravity, 0, location[1] + yOffset);
            }
        } catch (WindowManager.BadTokenException e) {
            Log.w(TAG, "popup not shown: " + e.getMessage());
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The popup may already be gone with its window, so dismiss is only called on
                    // one that is still showing.
                    if (popup.isShowing()) {
                        popup.dismiss();
                    }
                } catch (IllegalArgumentException e) {
                    // The window was already removed with its activity.
                    Log.w(TAG, "popup already gone: " + e.getMessage());
                }
            }
        }, durationMs);
    }
}
