/*
 * Stands in for the store's in-app review flow (the review sheet the store app draws over the
 * game). No store is present, so a plain sheet with stars plays its part: the flow ends when the
 * player closes it, and the caller's callback then runs on the main thread, as the store's
 * completion listener would.
 */
package com.obbevel.common.record;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obbevel.common.R;
import com.obbevel.common.activity.DataProvider;
import com.obbevel.common.dialogs.DialogsHandler;

import java.util.concurrent.Callable;

public class InAppReview {

    private static final String TAG = "InAppReview";
    private static InAppReview instance;

    private InAppReview() {
    }

    public static synchronized InAppReview getInstance() {
        if (instance == null) {
            instance = new InAppReview();
        }
        return instance;
    }

    /**
     * Starts the review flow on the running activity and calls onDone on the main thread when it
     * ends, whatever the player did (the store does not tell the game either). With no activity
     * to show it on, the flow ends at once.
     */
    public void showRateUsDialog(final Callable<Void> onDone) {
        // The flow is posted even when the caller is already on the main thread, so onDone never
        // runs inside the caller's own call.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = null;
                // A missing DataProvider or handler ends the flow at once instead of throwing.
                if (DataProvider.getInstance() != null && DataProvider.getInstance().getCommonHandler() != null) {
                    activity = (Activity) DataProvider.getInstance().getCommonHandler().getContext();
                }
                if (activity == null || activity.isFinishing()) {
                    finish(onDone);
                    return;
                }
                showSheet(activity, onDone);
            }
        });
    }

    private void showSheet(Activity activity, final Callable<Void> onDone) {
        // This uses the default dialog theme, not the translucent one of the library dialogs.
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int width = activity.getResources().getDisplayMetrics().widthPixels;

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(width / 20, width / 20, width / 20, width / 20);

        TextView title = new TextView(activity);
        title.setText(R.string.scores_review_title);
        title.setTextColor(Color.BLACK);
        title.setTextSize(20);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        TextView text = new TextView(activity);
        text.setText(R.string.scores_review_text);
        text.setTextColor(Color.DKGRAY);
        text.setGravity(Gravity.CENTER);
        root.addView(text);

        final RatingBar stars = new RatingBar(activity);
        stars.setNumStars(5);
        // Only whole stars can be chosen, from 0 to 5.
        stars.setStepSize(1);
        LinearLayout.LayoutParams starParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        starParams.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(stars, starParams);

        Button close = new Button(activity);
        close.setText(R.string.scores_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        root.addView(close);

        dialog.setContentView(root);
        // The close button, back and an outside tap all end here, so onDone runs once for each
        // sheet that is dismissed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // The rating is only logged; the caller is not told how many stars were given.
                Log.i(TAG, "review flow ended, stars given: " + stars.getRating());
                finish(onDone);
            }
        });
        DialogsHandler.showDialogWithoutNovigation(dialog);
    }

    /**
     * Exceptions from the callback are caught and logged, so they never reach the main looper.
     */
    private static void finish(Callable<Void> onDone) {
        if (onDone == null) {
            return;
        }
        try {
            onDone.call();
        } catch (Exception e) {
            Log.w(TAG, "review callback failed", e);
        }
    }
}
