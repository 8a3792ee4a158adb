package com.obbevel.common.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obbevel.common.ICommonHandler;
import com.obbevel.common.ObbevelActivity;
import com.obbevel.common.R;
import com.obbevel.common.activity.DataProvider;
import com.obbevel.common.ui.AutoResizeTextViewNew;

/**
 * Shows the library's simple dialogs (information, no hints, duel info, about, connection error)
 * on the running activity, and shows any dialog full-screen without the navigation bar.
 * Resource ids may come from the app's R or the library's R: both are resolved against the
 * activity's resources.
 */
public class DialogsHandler {

    private static final String TAG = "DialogsHandler";

    /** Flags that keep the dialog full-screen with the navigation bar hidden until swiped in. */
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * The common handler's context must be an Activity, or this cast throws ClassCastException.
     */
    private static Activity getActivity() {
        return (Activity) DataProvider.getInstance().getCommonHandler().getContext();
    }

    /**
     * Shows the dialog without bringing back the navigation bar. The window is made not focusable
     * before show(), so showing it does not reset the system UI; the immersive flags are then
     * copied onto the dialog's decor view and the window is made focusable again.
     */
    public static void showDialogWithoutNovigation(Dialog dialog) {
        // A null dialog is ignored.
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        // Without a window there is nothing to hide the navigation on, so the dialog is simply
        // shown.
        if (window == null) {
            dialog.show();
            return;
        }
        // Order matters here. This flag has to be set before show() and may be cleared only after
        // the immersive flags are on the decor view.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        try {
            // BadTokenException leaves the dialog unshown, and the return skips the flag steps for
            // a window that has no screen.
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            // The activity is gone; nothing to show the dialog on.
            Log.w(TAG, "dialog not shown: " + e.getMessage());
            return;
        }
        window.getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
        // A window left not focusable gets no key input, so back and text fields in the dialog
        // would not work.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /** Information dialog with a literal message; gravity places the message text. */
    public static void showInfoDialog(int titleRes, String message, int buttonRes, int gravity) {
        Activity activity = getActivity();
        showMessageDialog(activity, activity.getString(titleRes), message,
                activity.getString(buttonRes), gravity, false);
    }

    /**
     * getText keeps any styling in the string resource; getString would drop it.
     */
    public static void showInfoDialog(int titleRes, int messageRes, int buttonRes) {
        Activity activity = getActivity();
        showMessageDialog(activity, activity.getString(titleRes), activity.getText(messageRes),
                activity.getString(buttonRes), Gravity.CENTER, false);
    }

    /**
     * Same as the three-argument form; with a banner on screen the dialog is moved down by the
     * banner height so the banner stays visible.
     */
    public static void showInfoDialog(int titleRes, int messageRes, int buttonRes, boolean hasBanner) {
        Activity activity = getActivity();
        showMessageDialog(activity, activity.getString(titleRes), activity.getText(messageRes),
                activity.getString(buttonRes), Gravity.CENTER, hasBanner);
    }

    /** Told when a hint was asked for but no tray figure fits the board as it is. */
    public static void showNoHintsDialog() {
        Activity activity = getActivity();
        showMessageDialog(activity, activity.getString(R.string.scores_no_hints_title),
                activity.getText(R.string.scores_no_hints_text),
                activity.getString(R.string.scores_ok), Gravity.CENTER, false);
    }

    public static void showDuelInfoDialog() {
        Activity activity = getActivity();
        // Unlike the other message dialogs, this text is aligned to the start, not centred.
        showMessageDialog(activity, activity.getString(R.string.scores_duel_info_title),
                activity.getText(R.string.scores_duel_info_text),
                activity.getString(R.string.scores_ok), Gravity.START, false);
    }

    /** Shows the app name, its installed version and a short description. */
    public static void showAboutDialog(boolean hasBanner) {
        Activity activity = getActivity();
        // The version stays empty if the package lookup fails or has no versionName. In that case
        // only the app name is put into the text.
        String version = "";
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            if (info.versionName != null) {
                version = "v" + info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "no package info: " + e.getMessage());
        }
        String name = activity.getString(R.string.app_name);
        String text = activity.getString(R.string.scores_about_text,
                version.length() > 0 ? name + " " + version : name);
        showMessageDialog(activity, activity.getString(R.string.scores_about_title), text,
                activity.getString(R.string.scores_ok), Gravity.CENTER, hasBanner);
    }

    /**
     * Tells the player that the score / share server can't be reached. Only closes itself, so
     * play goes on where it was.
     */
    public static void showConnectionErrorDialog() {
        Activity activity = getActivity();
        showMessageDialog(activity, activity.getString(R.string.scores_connection_error_title),
                activity.getText(R.string.scores_connection_error_text),
                activity.getString(R.string.scores_ok), Gravity.CENTER, false);
    }

    /**
     * The vertical panel of the dialogs built in code (settings, global scores): the header
     * background and the title across the top.
     */
    public static LinearLayout titledPanel(Activity activity, int titleRes, int width) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        // This panel is sized like showMessageDialog's title (10/13 of the width, 1/7 high), so
        // code-built and layout dialogs match.
        root.setBackgroundResource(R.drawable.bg_header_menu1x);

        AutoResizeTextViewNew title = new AutoResizeTextViewNew(activity);
        title.setTextSize(200);
        title.setTypeface(DataProvider.getInstance().getCommonHandler().getDialogFont());
        title.setTextColor(Color.WHITE);
        title.setText(titleRes);
        title.setPadding(width / 20, width / 40, width / 20, 0);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(title, new LinearLayout.LayoutParams(width * 10 / 13, width / 7));
        return root;
    }

    /** Adds the closing button of a panel made by titledPanel. */
    public static void addCloseButton(Activity activity, final Dialog dialog, LinearLayout panel, DisplayMetrics dm) {
        Button close = new Button(activity);
        close.setText(R.string.scores_close);
        close.setTextColor(Color.WHITE);
        close.setShadowLayer(3, -1, 2, Color.BLACK);
        close.setBackgroundResource(R.drawable.button);
        close.setTypeface(DataProvider.getInstance().getCommonHandler().getDialogFont());
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Each call gets a fresh params object from DialogSettings. The text size is only adjusted
        // for an ObbevelActivity; other activities keep the button default.
        panel.addView(close, DialogSettings.setOneDialogParams(dm));
        if (activity instanceof ObbevelActivity) {
            close.setTextSize(((ObbevelActivity) activity).getButtonTextSize(close));
        }
    }

    /**
     * Title, message and one closing button on the connecterror layout, sized like the other
     * library dialogs (about 77% of the screen width).
     */
    private static Dialog showMessageDialog(Activity activity, CharSequence titleText, CharSequence messageText,
            CharSequence buttonText, int gravity, boolean hasBanner) {
        // With no usable activity nothing is shown and null is returned.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        final ICommonHandler ch = DataProvider.getInstance().getCommonHandler();
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent);
        final DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        final int width = dm.widthPixels;
        // Android requires window features to be requested before setContentView, or it throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.connecterror);
        Window window = dialog.getWindow();
        // Width is 10/13 of the screen (about 77%) and height 2/3: 830 x 720 on 1080 px.
        window.setLayout(width * 10 / 13, width * 8 / 12);
        // The banner offset is only applied when the activity is an ObbevelActivity, because the
        // ad height comes from it.
        if (hasBanner && activity instanceof ObbevelActivity) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // With TOP gravity, y is the distance from the top of the screen, so the dialog starts
            // just below the banner.
            attributes.y = ((ObbevelActivity) activity).getAdHeight();
            window.setAttributes(attributes);
        }

        AutoResizeTextViewNew title = dialog.findViewById(R.id.error_title);
        title.setTextSize(200);
        title.setTypeface(ch.getDialogFont());
        title.setLayoutParams(new LinearLayout.LayoutParams(width * 10 / 13, width / 7));
        title.setText(titleText);
        title.setPadding(width / 20, width / 40, width / 20, 0);
        title.setGravity(Gravity.CENTER_HORIZONTAL);

        AutoResizeTextViewNew message = dialog.findViewById(R.id.error_text);
        message.setSingleLine(false);
        message.setTextSize(200);
        message.setText(messageText);
        message.setTypeface(ch.getDialogFont());
        message.setPadding(width / 25, 0, width / 25, 0);
        message.setLayoutParams(new LinearLayout.LayoutParams(width * 10 / 13, width / 3));
        message.setGravity(gravity);

        Button close = dialog.findViewById(R.id.error_close);
        close.setShadowLayer(3, -1, 2, Color.BLACK);
        close.setText(buttonText);
        close.setBackgroundResource(R.drawable.button);
        close.setTypeface(ch.getDialogFont());
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        close.setLayoutParams(DialogSettings.setOneDialogParams(dm));
        if (activity instanceof ObbevelActivity) {
            close.setTextSize(((ObbevelActivity) activity).getButtonTextSize(close));
        }
        // Back closes the dialog; a tap outside it does not.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        showDialogWithoutNovigation(dialog);
        return dialog;
    }
}
