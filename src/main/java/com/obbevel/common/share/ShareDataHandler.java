/*
 * Uploads a level string to the share server to obtain a code, and fetches the level stored under
 * a code. showShareDialog and loadSharedLevel each start a worker thread that calls
 * ConfigJsonReader and post the outcome through mainHandler, where dialogs are shown and the
 * listener is informed. The server address comes from ScoreService.getServerUrl, which depends on
 * the static context set when the SavesHandler passed in was built. The level string given to the
 * constructor is the only level that can be uploaded.
 */
package com.obbevel.common.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obbevel.common.ICommonHandler;
import com.obbevel.common.ObbevelActivity;
import com.obbevel.common.R;
import com.obbevel.common.activity.DataProvider;
import com.obbevel.common.dialogs.DialogSettings;
import com.obbevel.common.dialogs.DialogsHandler;
import com.obbevel.common.saves.SavesHandler;
import com.obbevel.common.score.ScoreService;
import com.obbevel.common.ui.AutoResizeTextViewNew;
import com.obbevel.common.util.ConfigJsonReader;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Shares a level through the level-share server: the level string is uploaded and gets a numeric
 * code, and a code fetches its level back. Network calls run off the main thread; the listener
 * is always called on the main thread.
 */
public class ShareDataHandler {

    private static final String TAG = "ShareDataHandler";

    private final ShareResultListener listener;
    private final SavesHandler saves;
    private final String gameName;
    private final String levelData;
    /**
     * Tied to the main looper rather than the constructing thread's looper, so posting from a
     * worker thread still runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ShareDataHandler(ShareResultListener listener, SavesHandler saves, String gameName, String levelData) {
        this.listener = listener;
        this.saves = saves;
        this.gameName = gameName;
        this.levelData = levelData;
    }

    /**
     * A null value is sent as an empty parameter.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The link to a shared level; it ends with gameName + "/" + code, which the app opens. */
    private String getLink(String code) {
        // The path is the server base followed by "level/", the game name and the code, for
        // example ending in "level/mygame/123".
        return ScoreService.getServerUrl() + "level/" + gameName + "/" + code;
    }

    /**
     * Uploads the level, tells the listener its code and shows the code with a button that sends
     * it (with the link) through the system share sheet. The server gives the same level the
     * same code; the last code is also kept in the saves ("lastSharedCode").
     */
    public void showShareDialog(final Activity activity) {
        // An empty level shows an info dialog only: nothing is uploaded and the listener is not
        // called.
        if (levelData == null || "".equals(levelData)) {
            DialogsHandler.showInfoDialog(R.string.scores_share_title,
                    activity.getString(R.string.scores_share_nothing), R.string.scores_ok, Gravity.CENTER);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String code = null;
                try {
                    // The whole level string travels URL-encoded in the query string of a single
                    // request.
                    JSONObject json = ConfigJsonReader.readJsonFromUrl(ScoreService.getServerUrl()
                            + "share/upload?game=" + encode(gameName) + "&level=" + encode(levelData));
                    // A reply without "code" leaves code null, so it is handled exactly like a
                    // network failure.
                    code = json.has("code") ? json.getString("code") : null;
                } catch (IOException | JSONException e) {
                    Log.w(TAG, "level not uploaded: " + e);
                }
                final String finalCode = code;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On failure nothing is saved and the listener is not called.
                        if (finalCode == null) {
                            DialogsHandler.showConnectionErrorDialog();
                            return;
                        }
                        // The code is saved and passed to the listener before the dialog is shown.
                        saves.setStringParam("lastSharedCode", finalCode);
                        listener.currentLevelShared(finalCode);
                        // The listener has already been told even if the Activity is closing; only
                        // the dialog is skipped then.
                        if (!activity.isFinishing()) {
                            showCodeDialog(activity, finalCode);
                        }
                    }
                });
            }
        }, "ShareUpload").start();
    }

    /** The share layout: title, the code, "send" (share sheet) and close. */
    private void showCodeDialog(final Activity activity, final String code) {
        final ICommonHandler ch = DataProvider.getInstance().getCommonHandler();
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent);
        final DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        final int width = dm.widthPixels;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.share);
        // On a 1080 px wide screen the dialog is 830 by 720 px.
        dialog.getWindow().setLayout(width * 10 / 13, width * 8 / 12);

        AutoResizeTextViewNew title = dialog.findViewById(R.id.share_title);
        title.setTextSize(200);
        title.setTypeface(ch.getDialogFont());
        title.setText(R.string.scores_share_title);
        title.setLayoutParams(new LinearLayout.LayoutParams(width * 10 / 13, width / 7));
        title.setPadding(width / 20, width / 40, width / 20, 0);
        title.setGravity(Gravity.CENTER_HORIZONTAL);

        AutoResizeTextViewNew text = dialog.findViewById(R.id.share_text);
        text.setSingleLine(false);
        text.setTextSize(200);
        text.setTypeface(ch.getDialogFont());
        text.setText(activity.getString(R.string.scores_share_code, code));
        text.setLayoutParams(new LinearLayout.LayoutParams(width * 10 / 13, width / 3));
        text.setPadding(width / 25, 0, width / 25, 0);
        text.setGravity(Gravity.CENTER);

        final Button send = dialog.findViewById(R.id.share_ok);
        send.setText(R.string.scores_send);
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog is closed before the chooser opens, so it is not left behind when the
                // player returns.
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
                intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.scores_share_send_text,
                        activity.getString(R.string.app_name), code, getLink(code)));
                // createChooser shows the app picker even if the player has set a default app for
                // sharing text.
                activity.startActivity(Intent.createChooser(intent, activity.getText(R.string.scores_share_chooser)));
            }
        });
        final Button close = dialog.findViewById(R.id.share_close);
        close.setText(R.string.scores_close);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Float.MAX_VALUE marks that no size was found. Each button gets the smaller of the two
        // sizes the ObbevelActivity reports, so both texts end up equal.
        float size = Float.MAX_VALUE;
        for (Button button : new Button[] {send, close}) {
            button.setShadowLayer(3, -1, 2, Color.BLACK);
            button.setBackgroundResource(R.drawable.button);
            button.setTypeface(ch.getDialogFont());
            button.setGravity(Gravity.CENTER);
            if (activity instanceof ObbevelActivity) {
                size = Math.min(size, ((ObbevelActivity) activity).getButtonTextSize(button));
            }
        }
        // Send is placed on the right and close on the left.
        send.setLayoutParams(DialogSettings.setOneDialogParamsMenuRight(dm));
        close.setLayoutParams(DialogSettings.setOneDialogParamsMenuLeft(dm));
        // When the Activity is not an ObbevelActivity, the buttons keep the text size from the
        // layout.
        if (size != Float.MAX_VALUE) {
            send.setTextSize(size);
            close.setTextSize(size);
        }
        dialog.setCancelable(true);
        // The back key closes the dialog, but a touch outside does not.
        dialog.setCanceledOnTouchOutside(false);
        DialogsHandler.showDialogWithoutNovigation(dialog);
    }

    /** The game's "level loading" dialog: the level of this code could not be loaded. */
    private static void showNotFound(Activity activity, String code) {
        DialogsHandler.showInfoDialog(R.string.level_loading,
                activity.getString(R.string.level_loading_fail, code), R.string.dialog_ok, Gravity.CENTER);
    }

    /**
     * Fetches the level of the code and hands it to listener.notifyLevelLoaded on the main
     * thread; null when the code is not a number, has no level, or the server can't be reached
     * (the last two also tell the player).
     */
    public void loadSharedLevel(final Activity activity, final String code) {
        // A null code is treated as empty, and surrounding spaces are removed, so " 0123 " becomes
        // "0123".
        final String trimmed = code == null ? "" : code.trim();
        // Only one or more digits pass, so "" and "12a" fail without any request. The result is
        // still posted, so the listener is called later on the main thread as on the other paths.
        if (!trimmed.matches("\\d+")) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showNotFound(activity, trimmed);
                    listener.notifyLevelLoaded(null, trimmed);
                }
            });
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String level = null;
                // Set only after a reply has been read and parsed, which separates a missing level
                // from an unreachable server.
                boolean reached = false;
                try {
                    JSONObject json = ConfigJsonReader.readJsonFromUrl(ScoreService.getServerUrl()
                            + "share/get?game=" + encode(gameName) + "&code=" + trimmed);
                    reached = true;
                    // A reply without "level" leaves level null while reached is true, which leads
                    // to the not-found dialog.
                    level = json.has("level") ? json.getString("level") : null;
                } catch (IOException | JSONException e) {
                    Log.w(TAG, "level not loaded: " + e);
                }
                final String finalLevel = level;
                final boolean finalReached = reached;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Dialogs appear only while the Activity is alive, and a loaded level
                        // shows none.
                        if (finalLevel == null && !activity.isFinishing()) {
                            if (finalReached) {
                                showNotFound(activity, trimmed);
                            } else {
                                DialogsHandler.showConnectionErrorDialog();
                            }
                        }
                        // Called on every path with the trimmed code, with null as the level when
                        // loading failed.
                        listener.notifyLevelLoaded(finalLevel, trimmed);
                    }
                });
            }
        }, "ShareLoad").start();
    }
}
