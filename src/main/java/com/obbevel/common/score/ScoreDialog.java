/*
 * Shows the global score list for the player's chosen tab. showScoreDialog reads the tab, total
 * score and name from the saves, then asks ScoreService on a worker thread for the top entries and
 * the player's rank. The results are posted back to the main looper, where showList builds the
 * dialog with one row per entry. If either request fails, the connection-error dialog is shown
 * instead.
 */
package com.obbevel.common.score;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obbevel.common.ICommonHandler;
import com.obbevel.common.R;
import com.obbevel.common.activity.DataProvider;
import com.obbevel.common.dialogs.DialogsHandler;
import com.obbevel.common.saves.SavesHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The global score list: the best scores of the tab chosen with SavesHandler.setScoreTab, read
 * from the score server off the main thread, and the player's own rank under it.
 */
public class ScoreDialog {

    /** How many scores the list shows. */
    private static final int TOP_COUNT = 20;

    /** Mode of the score lists; the "total" tab is the list the total score is submitted to. */
    private static final String DEFAULT_MODE = "classic";

    /** Maps a score tab to the server mode of its list. */
    private static String modeForTab(String tab) {
        // A null tab, an empty tab and "total" all become "classic", and any other tab is used as
        // the mode unchanged, so "hard" stays "hard".
        if (tab == null || "".equals(tab) || "total".equals(tab)) {
            return DEFAULT_MODE;
        }
        return tab;
    }

    /**
     * Loads the list and shows it. With closable the back key and a touch outside close it too;
     * the close button always does. When the server can't be reached the connection-error dialog
     * is shown instead.
     */
    public static void showScoreDialog(final boolean closable) {
        final DataProvider dataProvider = DataProvider.getInstance();
        // The cast throws a ClassCastException if the common handler's context is not an Activity.
        final Activity activity = (Activity) dataProvider.getCommonHandler().getContext();
        // Building a SavesHandler also refreshes the static context that ScoreService.getServerUrl
        // reads on the worker thread.
        final SavesHandler saves = new SavesHandler(activity, dataProvider.getGameName());
        // The "total" default means a player who never picked a tab sees the classic list.
        final String mode = modeForTab(saves.getStringParam("scoreTab", "total"));
        // The total is read once here, so the rank requested and the number shown under the list
        // are the same value even if the saves change meanwhile.
        final int ownScore = saves.getSavedTOTALScore();
        final String ownName = saves.getSavedNameForScore();
        final ScoreService service = new ScoreService(ownScore, dataProvider.getGameName(), mode);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONArray top = service.getTop(TOP_COUNT);
                // The rank is requested only after the top list succeeded, which saves a second
                // request when the server is unreachable.
                final Integer position = top == null ? null : service.getPosition();
                // Views may only be built on the main thread, so the results are posted to a
                // handler on the main looper.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The Activity may have closed while the requests ran, and then no dialog
                        // is attached to it.
                        if (activity.isFinishing()) {
                            return;
                        }
                        // Both results are required, so a list without a rank still leads to the
                        // connection-error dialog.
                        if (top == null || position == null) {
                            DialogsHandler.showConnectionErrorDialog();
                        } else {
                            showList(activity, top, position, ownScore, ownName, closable);
                        }
                    }
                });
            }
        }, "ScoreDialog").start();
    }

    private static void showList(Activity activity, JSONArray top, int position, int ownScore,
            String ownName, boolean closable) {
        final ICommonHandler ch = DataProvider.getInstance().getCommonHandler();
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent);
        final DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        final int width = dm.widthPixels;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = DialogsHandler.titledPanel(activity, R.string.scores_global_title, width);

        LinearLayout rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        // The side padding is a twentieth of the screen width, for example 54 px on a 1080 px wide
        // screen.
        rows.setPadding(width / 20, 0, width / 20, 0);
        // An empty list shows one row holding the "empty" message with a blank score column.
        if (top.length() == 0) {
            rows.addView(row(activity, activity.getString(R.string.scores_global_empty), "", Color.WHITE, width));
        }
        // Only the first entry whose name and score both match the player's gets the highlight, so
        // duplicate entries do not all light up.
        boolean ownMarked = false;
        for (int i = 0; i < top.length(); i++) {
            JSONObject entry = top.optJSONObject(i);
            // Entries that are not objects are skipped, but the rank number still comes from i, so
            // the row after a skipped index 2 is numbered 4.
            if (entry == null) {
                continue;
            }
            String name = entry.optString("name", "");
            int score = entry.optInt("score", 0);
            int color = Color.WHITE;
            if (!ownMarked && score == ownScore && name.equals(ownName)) {
                color = Color.parseColor("#a3edff");
                ownMarked = true;
            }
            rows.addView(row(activity, activity.getString(R.string.scores_global_row, i + 1, name),
                    String.valueOf(score), color, width));
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(rows);
        // On a 1080 px wide screen the list area is 830 px wide and 720 px tall, and it scrolls
        // when the rows need more room.
        root.addView(scroll, new LinearLayout.LayoutParams(width * 10 / 13, width * 2 / 3));

        TextView rank = new TextView(activity);
        // The server's rank is 0-based, so position 0 is displayed as rank 1.
        rank.setText(activity.getString(R.string.scores_global_rank, position + 1, ownScore));
        rank.setTextColor(Color.parseColor("#a3edff"));
        rank.setTypeface(ch.getDialogFont());
        rank.setGravity(Gravity.CENTER);
        rank.setPadding(0, width / 50, 0, 0);
        root.addView(rank, new LinearLayout.LayoutParams(width * 10 / 13, width / 10));

        DialogsHandler.addCloseButton(activity, dialog, root, dm);

        dialog.setContentView(root);
        dialog.getWindow().setLayout(width * 10 / 13, LinearLayout.LayoutParams.WRAP_CONTENT);
        // These two calls control the back key and outside touches. The close button added above
        // dismisses the dialog either way.
        dialog.setCancelable(closable);
        dialog.setCanceledOnTouchOutside(closable);
        DialogsHandler.showDialogWithoutNovigation(dialog);
    }

    /** One line of the list: "rank. name" on the left, the score on the right. */
    private static View row(Activity activity, String left, String right, int color, int width) {
        LinearLayout line = new LinearLayout(activity);
        line.setOrientation(LinearLayout.HORIZONTAL);
        TextView name = new TextView(activity);
        name.setText(left);
        name.setTextColor(color);
        name.setSingleLine(true);
        TextView score = new TextView(activity);
        score.setText(right);
        score.setTextColor(color);
        score.setGravity(Gravity.END);
        // The 3 to 1 weights give the rank and name three quarters of the row and the score one
        // quarter.
        line.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3));
        line.addView(score, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        line.setPadding(0, width / 100, 0, width / 100);
        return line;
    }
}
