/*
 * Collects a player name, sends a score to the score server and acts on the answer, and builds the
 * settings dialog from the saves. Scores reach submitRecord in one of two ways: through
 * submitToGlobal directly when a saved name of at least three characters exists, or through
 * showNameDialog once the player confirms a name. submitRecord does the server calls on its own
 * thread and posts the outcome back to the main looper, where the saves are updated and a score
 * list or error dialog appears. Every dialog here is shown through
 * DialogsHandler.showDialogWithoutNovigation and can be moved below an ad banner by
 * placeBelowBanner, which needs the AdHandler given to the constructor.
 */
package com.obbevel.common.record;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.obbevel.common.ICommonHandler;
import com.obbevel.common.ObbevelActivity;
import com.obbevel.common.R;
import com.obbevel.common.activity.DataProvider;
import com.obbevel.common.ad.AdHandler;
import com.obbevel.common.dialogs.DialogSettings;
import com.obbevel.common.dialogs.DialogsHandler;
import com.obbevel.common.popup.PopupManager;
import com.obbevel.common.saves.SavesHandler;
import com.obbevel.common.score.ScoreDialog;
import com.obbevel.common.score.ScoreService;
import com.obbevel.common.sound.MusicManager;
import com.obbevel.common.ui.AutoResizeTextViewNew;

/**
 * Score submission and the dialogs around it: the name / high-score dialog, sending the total
 * score to the score server, and the settings dialog (music, sound, vibration).
 */
public class RecordHandler {

    /** The list BoxBlocks keeps its total score in. */
    private static final String MODE = "classic";

    /**
     * Holds the switches, saved name, scores and user id; read when a dialog is built and written
     * by the switch listeners and after an accepted submit.
     */
    private final SavesHandler saves;
    /**
     * Source of the banner height for placeBelowBanner; when null, dialogs keep their default
     * position even if a banner is asked for.
     */
    private final AdHandler adHandler;

    public RecordHandler(SavesHandler saves, AdHandler adHandler) {
        this.saves = saves;
        this.adHandler = adHandler;
    }

    /**
     * The common handler's context must be an Activity, as the cast requires.
     */
    private static Activity getActivity() {
        return (Activity) DataProvider.getInstance().getCommonHandler().getContext();
    }

    /**
     * Sends the score under the given name off the main thread. Accepted: it is marked as the
     * submitted score (setGlobalSavedTOTALScore) and, with showScores, the global list of that
     * mode is shown (closable as given). Server unreachable: with showErrors the connection-error
     * dialog says so. Play goes on in every case.
     */
    public void submitRecord(final String name, final int score, final String mode, final String addon,
            final boolean showScores, final boolean closable, final boolean showErrors) {
        // Game name and user id are read on the calling thread, so the worker thread touches only
        // the ScoreService and never the saves.
        final String gameName = DataProvider.getInstance().getGameName();
        final String userId = saves.getUserId();
        // Bound to the main looper, so the posted result runs on the UI thread whichever thread
        // called submitRecord.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                ScoreService service = new ScoreService(score, gameName, mode);
                // A blocking server call, which is why this work runs on a separate thread.
                final boolean accepted = service.submit(userId, name, addon);
                // A refused score and an unreachable server both answer false; the rank call
                // tells them apart.
                final boolean reachable = accepted || service.getPosition() != null;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Outcomes: accepted means saved and possibly shown; refused but reachable
                        // gives the submit_failed info dialog; unreachable gives the
                        // connection-error dialog. With showErrors false, both failures stay
                        // silent.
                        if (accepted) {
                            saves.setGlobalSavedTOTALScore(score);
                            if (showScores) {
                                // The tab is set before the dialog opens, so the list shown is the
                                // mode just submitted to.
                                saves.setScoreTab(mode);
                                ScoreDialog.showScoreDialog(closable);
                            }
                        } else if (showErrors) {
                            if (reachable) {
                                DialogsHandler.showInfoDialog(R.string.scores_global_title,
                                        getActivity().getString(R.string.scores_submit_failed),
                                        R.string.scores_ok, Gravity.CENTER);
                            } else {
                                DialogsHandler.showConnectionErrorDialog();
                            }
                        }
                    }
                });
            }
        }, "SubmitRecord").start();
    }

    /**
     * Sends the score under the saved name; with no saved name the player is asked for one
     * first (and may cancel).
     */
    public void submitToGlobal(int score, String mode, String addon, boolean showScores, boolean closable,
            boolean showErrors) {
        // Example: a saved name "Al" has 2 characters, fails the check and opens the name dialog
        // without a banner offset.
        String name = saves.getSavedNameForScore();
        if (name != null && name.length() >= 3) {
            submitRecord(name, score, mode, addon, showScores, closable, showErrors);
        } else {
            showNameDialog(score, mode, addon, false, showScores, closable, showErrors);
        }
    }

    /** Shows the player's total score and asks for the name to submit it with. */
    public void showHighScoreDialog() {
        showHighScoreDialog(false);
    }

    /** As showHighScoreDialog(); with a banner on screen the dialog sits below it. */
    public void showHighScoreDialog(boolean hasBanner) {
        // Always submits the saved total under MODE, with scores shown, the list closable and
        // errors reported.
        showNameDialog(saves.getSavedTOTALScore(), MODE, saves.getSavedAddon(), hasBanner, true, true, true);
    }

    /**
     * The submit_score dialog: the score in the title, the name field filled with the saved
     * name. OK (or Enter) takes a name of 3 to 25 characters, keeps it in the saves and submits;
     * a shorter or longer one gets the name_error popup and the dialog stays open.
     */
    private void showNameDialog(final int score, final String mode, final String addon, boolean hasBanner,
            final boolean showScores, final boolean closable, final boolean showErrors) {
        final Activity activity = getActivity();
        // Returns quietly when the activity is gone, so no dialog is built on a dead window.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final ICommonHandler ch = DataProvider.getInstance().getCommonHandler();
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent);
        final DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        final int width = dm.widthPixels;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.submit_score);
        Window window = dialog.getWindow();
        // About 73% of the screen width wide and 64% high; on a 1080 px screen that is 792 x 687.
        window.setLayout(width * 11 / 15, width * 7 / 11);
        placeBelowBanner(window, hasBanner);

        final AutoResizeTextViewNew title = dialog.findViewById(R.id.submit_score_title);
        title.setTextSize(200);
        title.setTypeface(ch.getDialogFont());
        // The score is formatted into the title string resource as its argument.
        title.setText(activity.getString(R.string.scores_high_score_title, score));
        title.setLayoutParams(new LinearLayout.LayoutParams(width * 11 / 15, width * 2 / 15));
        title.setPadding(width / 20, width / 40, width / 20, 0);
        title.setGravity(Gravity.CENTER_HORIZONTAL);

        final AutoResizeTextViewNew nameLabel = dialog.findViewById(R.id.submit_score_name);
        nameLabel.setTextColor(Color.WHITE);
        nameLabel.setTextSize(200);
        nameLabel.setText(R.string.scores_name_label);
        nameLabel.setTypeface(ch.getDialogFont());
        nameLabel.setPadding(width / 8, 0, width / 8, 0);
        nameLabel.setLayoutParams(new LinearLayout.LayoutParams(width * 12 / 15, width / 6));

        final EditText edit = dialog.findViewById(R.id.submit_score_edit);
        String savedName = saves.getSavedNameForScore();
        // A null saved name becomes empty, so the field starts blank rather than showing text.
        edit.setText(savedName == null ? "" : savedName);
        edit.setBackgroundResource(R.drawable.edittext_border);
        edit.setSingleLine(true);

        final Runnable confirm = new Runnable() {
            @Override
            public void run() {
                // Trimming means surrounding spaces don't count: "  Al  " becomes "Al", length 2,
                // and is rejected.
                String name = edit.getText().toString().trim();
                if (name.length() < 3 || name.length() > 25) {
                    // When the activity has no mainMenu view, or it is not attached, PopupManager
                    // falls back to the activity's decor view. The error stays for 1000 ms.
                    PopupManager.showPopupTop(activity, activity.findViewById(R.id.mainMenu),
                            activity.getString(R.string.name_error), Color.WHITE, 20, 1000, ch.getDialogFont());
                    return;
                }
                // The dialog is dismissed before saving and submitting; the submission itself then
                // runs asynchronously.
                dialog.dismiss();
                saves.setSavedNameForScore(name);
                submitRecord(name, score, mode, addon, showScores, closable, showErrors);
            }
        };
        edit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only the key-down event counts, so one press of Enter confirms once rather than
                // on both down and up.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    confirm.run();
                    // Consuming Enter keeps the single-line field from acting on it further.
                    return true;
                }
                return false;
            }
        });

        final Button ok = dialog.findViewById(R.id.submit_score_ok);
        ok.setText(R.string.scores_submit);
        final Button cancel = dialog.findViewById(R.id.submit_score_cancel);
        cancel.setText(R.string.scores_cancel);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirm.run();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button[] buttons = {ok, cancel};
        // Narrow variant: each button is 11/36 of the width, 330 px on a 1080 px screen. The same
        // params object is shared by both buttons.
        LinearLayout.LayoutParams params = DialogSettings.setDialogParams(dm, false);
        // Float.MAX_VALUE marks that no size was proposed. When the activity is not an
        // ObbevelActivity it survives the loop and the buttons keep their default text size.
        float size = Float.MAX_VALUE;
        for (Button button : buttons) {
            button.setTypeface(ch.getDialogFont());
            button.setGravity(Gravity.CENTER);
            button.setShadowLayer(3, -1, 2, Color.BLACK);
            button.setLayoutParams(params);
            if (activity instanceof ObbevelActivity) {
                // The smallest proposed size wins so both labels match: proposals of 30 and 24
                // give both buttons 24.
                size = Math.min(size, ((ObbevelActivity) activity).getButtonTextSize(button));
            }
        }
        if (size != Float.MAX_VALUE) {
            ok.setTextSize(size);
            cancel.setTextSize(size);
        }
        dialog.setCancelable(true);
        // Back cancels, but a touch outside does not, so a stray tap can't throw away a typed
        // name.
        dialog.setCanceledOnTouchOutside(false);
        DialogsHandler.showDialogWithoutNovigation(dialog);
    }

    /** With a banner on screen the dialog is moved down by the banner height. */
    private void placeBelowBanner(Window window, boolean hasBanner) {
        // Does nothing without a banner or without an AdHandler.
        if (!hasBanner || adHandler == null) {
            return;
        }
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // With TOP gravity, y is an offset from the top edge, so the dialog starts exactly one
        // banner height down.
        attributes.y = adHandler.getAdHeight();
        window.setAttributes(attributes);
    }

    /**
     * Music, sound and vibration switches kept in the saves. Music is stopped or started at once;
     * sound and vibration are read by their managers on every use. The activity's menu addition
     * (e.g. loading a shared level) is added under the switches when it has one.
     */
    public void showSettingsDialog(final Activity activity, boolean hasBanner) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final ICommonHandler ch = DataProvider.getInstance().getCommonHandler();
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent);
        final DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        final int width = dm.widthPixels;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = DialogsHandler.titledPanel(activity, R.string.scores_settings_title, width);

        // The listener is attached after settingSwitch has set the checked state, so the initial
        // value triggers no save and no music change.
        Switch music = settingSwitch(activity, ch, R.string.scores_settings_music, saves.isMusic(), width);
        music.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean on) {
                saves.setMusic(on);
                if (on) {
                    // Music reacts at once, unlike sound and vibration, which only store the flag.
                    MusicManager.getInstance().play(R.raw.music);
                } else {
                    MusicManager.getInstance().stop();
                }
            }
        });
        root.addView(music, switchParams(width));

        Switch sound = settingSwitch(activity, ch, R.string.scores_settings_sound, saves.isSound(), width);
        sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean on) {
                saves.setSound(on);
            }
        });
        root.addView(sound, switchParams(width));

        Switch vibro = settingSwitch(activity, ch, R.string.scores_settings_vibro, saves.isVibro(), width);
        vibro.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean on) {
                saves.setVibro(on);
            }
        });
        root.addView(vibro, switchParams(width));

        if (activity instanceof ObbevelActivity) {
            View addition = ((ObbevelActivity) activity).getMenuAddition(dialog);
            // A null addition means the activity has nothing to add below the switches.
            if (addition != null) {
                // A view can have only one parent. Detaching it first keeps addView from throwing
                // IllegalStateException when the same addition is still attached elsewhere, for
                // example to an earlier settings dialog.
                if (addition.getParent() instanceof ViewGroup) {
                    ((ViewGroup) addition.getParent()).removeView(addition);
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.topMargin = width / 40;
                params.gravity = Gravity.CENTER_HORIZONTAL;
                root.addView(addition, params);
            }
        }

        // Added last, so the close button sits below the switches and any addition.
        DialogsHandler.addCloseButton(activity, dialog, root, dm);

        // The content is set once the panel is complete; the window is then sized and placed.
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        // Same width as the other library dialogs; the height wraps the content, so it grows when
        // an addition is present.
        window.setLayout(width * 10 / 13, ViewGroup.LayoutParams.WRAP_CONTENT);
        placeBelowBanner(window, hasBanner);
        dialog.setCancelable(true);
        // A touch outside may close this dialog, because every switch is already saved the moment
        // it changes.
        dialog.setCanceledOnTouchOutside(true);
        DialogsHandler.showDialogWithoutNovigation(dialog);
    }

    /**
     * Shared look for the three switches. The checked state is set here, before any listener
     * exists.
     */
    private static Switch settingSwitch(Activity activity, ICommonHandler ch, int textRes, boolean on, int width) {
        Switch view = new Switch(activity);
        view.setText(textRes);
        view.setTextColor(Color.WHITE);
        view.setTypeface(ch.getDialogFont());
        view.setTextSize(20);
        view.setChecked(on);
        view.setPadding(width / 20, width / 60, width / 20, width / 60);
        return view;
    }

    private static LinearLayout.LayoutParams switchParams(int width) {
        // Each switch row is 10/13 of the width and 1/9 of it high, 830 x 120 on a 1080 px screen.
        return new LinearLayout.LayoutParams(width * 10 / 13, width / 9);
    }
}
