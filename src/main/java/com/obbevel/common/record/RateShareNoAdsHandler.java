/*
 * Decides, after each game or on a given trigger, whether to show a rate, share or hint-reward
 * dialog, then builds that dialog from a layout with sizes derived from the screen width. The
 * trigger methods read counters and flags from SavesHandler and call at most one dialog builder
 * per call. Each builder refreshes the static displayMetrics, updates its own counter in the saves
 * and shows itself through DialogsHandler. The saved keys "gamerate", "sharegame", "gameratenum",
 * "sharegamenum" and "amountDialogRateShowing" are what the triggers and the dialogs share, so
 * renaming one on either side breaks the offer caps.
 */
package com.obbevel.common.record;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;

import com.obbevel.common.ICommonHandler;
import com.obbevel.common.ObbevelActivity;
import com.obbevel.common.R;
import com.obbevel.common.activity.DataProvider;
import com.obbevel.common.ad.service.RewardedAdListener;
import com.obbevel.common.dialogs.DialogSettings;
import com.obbevel.common.dialogs.DialogsHandler;
import com.obbevel.common.popup.PopupManager;
import com.obbevel.common.saves.SavesHandler;
import com.obbevel.common.tracking.EventTracker;
import com.obbevel.common.ui.AutoResizeTextViewNew;
import com.obbevel.common.ui.CustomRatingBar;

import java.util.concurrent.Callable;

/**
 *
 * This class handles the rate, share and hint reward dialogs
 */
public class RateShareNoAdsHandler {

    /**
     * Multiplier applied to the share period in handleRateShare and to both periods in
     * isSomethingToShow when the caller passes gameWithLevels; for example, the share period grows
     * from 17 to 85 games.
     */
    public static final int GAMES_LEVELS_FACTOR = 5;

    public static final int GAMES_FOR_NO_AD_OFFER = 5;
    /**
     * Base rate period in games; handleRateShare also multiplies it by GAMES_RATE_SUGGEST_TIMES,
     * giving a 28-game period for its second rate branch.
     */
    public static final int GAMES_FOR_RATE = 7;
    /**
     * Share period in games, so the first share offer without levels comes at game 17, then 34, 51
     * and so on while the cap allows.
     */
    public static final int GAMES_FOR_SHARE = 17;
    /**
     * Used both as a multiplier of the rate period in handleRateShare and as the cap on
     * "gameratenum" in isSomethingToShow.
     */
    public static final int GAMES_RATE_SUGGEST_TIMES = 4;
    /**
     * Cap on "sharegamenum"; runShare increments that counter as soon as the dialog is built, so
     * with a value of 1 the share dialog appears at most once, whether or not the user accepts.
     */
    public static final int GAMES_SHARE_SUGGEST_TIMES = 1;
    public static final int GAMES_NO_AD_SUGGEST_TIMES = 1;

    // display metrics used to size the dialogs
    protected static DisplayMetrics displayMetrics;

    /**
     * Runs a first-match chain, so at most one dialog opens per call. The first rate branch reads
     * the saved "gameWithLevels" flag with default false, and the later one reads it with default
     * true; when the key is absent, every multiple of 28 is also a multiple of 7 and is taken by
     * the first branch. The later branch therefore matters only when the flag is saved as true.
     * The gameWithLevels parameter affects only the share period.
     */
    public static void handleRateShare(SavesHandler saves, boolean gameWithLevels, boolean noRate) {
        try {
            // Returns before any counter is read, so no rate, reward or share dialog appears in
            // this mode.
            if (ObbevelActivity.NO_AD_NO_LINKS) return;

            // Example: at 7, 14 or 21 games, with the game not yet rated, no saved levels flag and
            // noRate false, the rate dialog opens. Game 4 is excluded by the "> 4" test even
            // though no smaller multiple of 7 could match.
            if (saves.getGamesNum() > 4
                    && saves.getGamesNum() % GAMES_FOR_RATE == 0
                    && !saves.getBooleanParam("gamerate", false)
                    && !saves.getBooleanParam("gameWithLevels", false)
                    && !noRate) {
                showRateDialog(saves);
            } else if (saves.getGamesNum() == 22) {
                if(saves.canShowHint()) {
                    rewardDialog(saves, 2);
                }
            } else if (saves.getGamesNum() > 32
                    && saves.getGamesNum() % (GAMES_FOR_RATE * GAMES_RATE_SUGGEST_TIMES) == 0
                    && !saves.getBooleanParam("gamerate", false)
                    && saves.getBooleanParam("gameWithLevels", true)
                    && !noRate) {
                showRateDialog(saves);
            } else if (saves.getIntParam("sharegamenum", 0) < GAMES_SHARE_SUGGEST_TIMES
                    && saves.getGamesNum() > 0
                    && saves.getGamesNum() % (GAMES_FOR_SHARE * (gameWithLevels ? GAMES_LEVELS_FACTOR : 1)) == 0
                    && !saves.getBooleanParam("sharegame", false)) {
                runShare(saves);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for an in-app review at exactly the 4th and the 50th counted rate game, only when the
     * saved levels flag is false. The "gamerate" flag and the custom dialog caps are not consulted
     * on this path.
     */
    public static void handleRateShareFull(SavesHandler saves) {
        try {
            if(!saves.getBooleanParam("gameWithLevels", false)) {
                if (saves.getRateGamesNum() == 4) {
                    EventTracker.getInstance().trackEvent("NewRateShow1", "", "", 0);
                    // The callback does nothing and returns null, so nothing follows the review
                    // flow; the event is tracked before the request, whether or not the review UI
                    // actually appears.
                    InAppReview.getInstance().showRateUsDialog(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            return null;
                        }
                    });
                } else if (saves.getRateGamesNum() == 50) {
                    EventTracker.getInstance().trackEvent("NewRateShow2", "", "", 0);
                    InAppReview.getInstance().showRateUsDialog(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            return null;
                        }
                    });
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows the custom rate dialog at once, but only for cause 3, only in the first five sessions,
     * and only if the game has no saved levels flag and is not yet rated. Other cause values do
     * nothing.
     */
    public static void handleRateShareInstant(SavesHandler saves, int cause){
        try {
            if(!saves.getBooleanParam("gameWithLevels", false) && !saves.getBooleanParam("gamerate", false) && saves.getSessionsCount() <= 5){
                if(cause == 3){
                    EventTracker.getInstance().trackEvent("InstantRateShow", "", "" , 0);
                    // showRateDialog still applies its own "amountDialogRateShowing" cap, so this
                    // call may show nothing.
                    showRateDialog(saves);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Answers whether a rate or share offer is due, without showing anything or changing any
     * counter. The rate side uses the "gameratenum" cap of 4 and a period of 7, or 35 with levels;
     * for example, with levels at game 35, no prior rating and fewer than 4 offers, it returns
     * true. This rate test differs from the one in handleRateShare, which uses the saved levels
     * flag, so the two can disagree for the same game count.
     */
    public static boolean isSomethingToShow(SavesHandler saves, boolean gameWithLevels) {
        if(ObbevelActivity.NO_AD_NO_LINKS) return false;
        else return (saves.getIntParam("gameratenum", 0) < GAMES_RATE_SUGGEST_TIMES
                && saves.getGamesNum() > 0
                && saves.getGamesNum() % (GAMES_FOR_RATE * (gameWithLevels ? GAMES_LEVELS_FACTOR : 1)) == 0
                && !saves.getBooleanParam("gamerate", false))
                || (saves.getIntParam("sharegamenum", 0) < GAMES_SHARE_SUGGEST_TIMES
                && saves.getGamesNum() > 0
                && saves.getGamesNum() % (GAMES_FOR_SHARE * (!gameWithLevels ? 1 : GAMES_LEVELS_FACTOR)) == 0
                && !saves.getBooleanParam("sharegame", false));
    }

    /**
     * Builds the hint reward dialog. A "get" button always adds numberOfHint hints directly. When
     * a rewarded ad is already loaded, a second video button is added, and watching that ad grants
     * numberOfHint + 2 hints instead. The dialog is shown at the end; the hint count changes only
     * from a button click or an ad callback.
     */
    public static void rewardDialog(final SavesHandler saves, final int numberOfHint) {
        final DataProvider dp = DataProvider.getInstance();
        // The common handler is cast to ObbevelActivity further down, and this method has no try
        // block, so a handler of another type throws ClassCastException to the caller.
        final ICommonHandler ch = dp.getCommonHandler();

        final Dialog dialog = new Dialog(ch.getContext(),
                android.R.style.Theme_Translucent);
        // Replaces the shared static metrics; the button sizes below read this field rather than
        // the local width, so both reflect the same measurement.
        displayMetrics = new DisplayMetrics();

        ((Activity) ch.getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        final Window window = dialog.getWindow();
        // For a 1080-pixel-wide screen: 11 * 1080 / 14 = 848 in integer arithmetic, times 1.15
        // gives 975 pixels wide, and 8 * 1080 / 9 = 960 pixels high.
        window.setLayout((int) ((11 * width / 14) * 1.15f), 8 * width / 9);
        // Window features must be requested before setContentView; calling it after the content is
        // set makes Android throw.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.reward);

        AutoResizeTextViewNew title = dialog.findViewById(R.id.reward_title);
        title.setTextSize(200f);
        title.setTypeface(dp.getCommonHandler().getDialogFont());
        // Header width is 1.07 times the 848-pixel base, giving 907 for a 1080 width; height is
        // 1080 / 8 = 135 times 1.15, giving 155.
        LinearLayout.LayoutParams lp = new LayoutParams((int) (1.07 * (11 * width / 14)), (int) (width / 8 * 1.15f));
        lp.gravity = Gravity.CENTER;
        title.setBackgroundResource(R.drawable.bg_header_menu1x);
        title.setLayoutParams(lp);
        title.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
        title.setPadding(width / 15, width / 50, width / 15, width / 40);
        title.setGravity(Gravity.LEFT);


        final AutoResizeTextViewNew text = dialog.findViewById(R.id.reward_text);
        text.setTextSize(200f);
        text.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
        text.setTypeface(dp.getCommonHandler().getDialogFont());

        // Body area for a 1080 width: 675 * 1.15 = 776 wide and 675 * 1.15 / 3 = 258 high, one
        // third of the block the share dialog uses.
        lp = new LayoutParams((int) ((10 * width / 16) * 1.15f),
                (int) ((width / 1.6) * 1.15f / 3));

        text.setPadding(width / 15, 0, width / 15, 0);

        lp.gravity = Gravity.CENTER;
        text.setLayoutParams(lp);
        text.setGravity(Gravity.CENTER);

        // The lamp layout holds a hint icon followed by an "x N" label showing how many hints the
        // reward gives.
        LinearLayout linearLayout = dialog.findViewById(R.id.lamp_layout);

        lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        linearLayout.setLayoutParams(lp);

        ImageView lamp = new ImageView(dp.getCommonHandler().getContext());
        AutoResizeTextViewNew lampValue = new AutoResizeTextViewNew(dp.getCommonHandler().getContext());
        // The icon is about a fifth of the screen width square (224 x 225 for 1080); the label is
        // wider at width / 3.85 = 280 so the "x N" text fits beside it.
        lamp.setLayoutParams(new LinearLayout.LayoutParams((int) (width / (4.81)), (int) (width / 4.8)));
        lampValue.setLayoutParams(new LinearLayout.LayoutParams((int) (width / (3.85)), (int) (width / 4.8)));
        // The int cast truncates before the float overload is used, giving 140 for a 1080 width.
        lampValue.setTextSize((int) (width / 7.7));
        lampValue.setGravity(Gravity.CENTER);
        lampValue.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
        lamp.setBackgroundResource(R.drawable.hint_on);
        lampValue.setText("x " + numberOfHint);
        lampValue.setTypeface(dp.getCommonHandler().getDialogFont());
        lampValue.setTextColor(Color.parseColor("#2b3945"));

        linearLayout.addView(lamp);
        linearLayout.addView(lampValue);

        final ObbevelActivity commonActivity = (ObbevelActivity) dp.getCommonHandler();

        RelativeLayout buttons = dialog.findViewById(R.id.linearLayout2);

        // Plain claim button, always present; without a loaded ad it is the only button and is
        // centered.
        final Button button = new Button(commonActivity);
        button.setBackgroundResource(R.drawable.b_menu_fill2);
        button.setTextColor(Color.WHITE);
        button.setText(R.string.get);
        button.setPadding(0, 0, 0, 0);
        button.setTypeface(dp.getCommonHandler().getDialogFont());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is tracked before the hints are added, so its third field carries the
                // count held before this reward.
                EventTracker.getInstance().trackEvent("HintAward", "" + numberOfHint, "" + saves.getNumberOfHints(), 0);
                saves.setNumberOfHints(saves.getNumberOfHints() + numberOfHint);
                dialog.dismiss();
                // Refreshes the on-screen hint counter only after the saved count has changed, so
                // the button shows the new total.
                commonActivity.updateHintsButton();
                String message = ch.getContext().getString(R.string.add_hints, "+" + numberOfHint);
                PopupManager.showPopupAt(commonActivity,
                        commonActivity.mainGameView, message, -1, 36, 1500, commonActivity.GAME_FONT, 0);
            }
        });
        button.setGravity(Gravity.CENTER);
        // Both buttons are 13/36 of the width by a third of that, 390 x 130 for 1080; the margins
        // are 1080 / 50 = 21, times 1.15, truncated to 24.
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(13 * displayMetrics.widthPixels / 36, 13 * displayMetrics.widthPixels / 108);
        param.bottomMargin = (int) (displayMetrics.widthPixels / 50 * 1.15f);
        param.topMargin = (int) (displayMetrics.widthPixels / 50 * 1.15f);
        button.setTypeface(commonActivity.DIALOG_FONT);

        // Whether the ad is loaded is checked once, while the dialog is built; an ad that loads
        // after this point does not add the video button.
        if(!commonActivity.isRewardedAdIsLoaded()){
            param.addRule(RelativeLayout.CENTER_IN_PARENT);
        }else {
            param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            param.leftMargin = 5 * displayMetrics.widthPixels / 108;

            // A RelativeLayout with a camera background serves as the video button and is pinned
            // to the right, mirroring the left margin of the claim button.
            final RelativeLayout buttonVideo = new RelativeLayout(commonActivity);
            buttonVideo.setBackgroundResource(R.drawable.b_menu_fill3_camera);
            RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(13 * displayMetrics.widthPixels / 36, 13 * displayMetrics.widthPixels / 108);

            buttonVideo.setPadding(0, 0, 0, 0);
            lparams.setMargins(0, (int) (displayMetrics.widthPixels / 50 * 1.15f), 5 * displayMetrics.widthPixels / 108, (int) (displayMetrics.widthPixels / 50 * 1.15f));
            lparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            buttonVideo.setLayoutParams(lparams);

            buttons.addView(buttonVideo);
            ImageView ivLamp = new ImageView(commonActivity);
            ivLamp.setBackgroundResource(R.drawable.hint_on);
            RelativeLayout.LayoutParams lparams2 = new RelativeLayout.LayoutParams(displayMetrics.widthPixels / 12, displayMetrics.widthPixels / 12);
            lparams2.setMargins(0, 0, 10, 0);
            lparams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lparams2.addRule(RelativeLayout.CENTER_VERTICAL);
            Button but2 = new Button(commonActivity);
            but2.setBackgroundResource(R.drawable.b_menu_fill3_camera);
            but2.setLayoutParams(new RelativeLayout.LayoutParams(13 * displayMetrics.widthPixels / 36, 13 * displayMetrics.widthPixels / 108));
            // The click rechecks that the ad is still loaded, because it may have been used or
            // expired since the dialog was built; otherwise the tap does nothing and the dialog
            // stays open.
            buttonVideo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        if(commonActivity.isRewardedAdIsLoaded()) {
                            EventTracker.getInstance().trackEvent("DialogTap", "DailyBonus", "Video", 0);
                            // The listener must be installed before showVideo so that the reward
                            // and close callbacks reach this dialog's logic.
                            commonActivity.getAdHandler().setRewardedAdListener(new RewardedAdListener()
                            {
                                @Override
                                public void videoRewarded()
                                {
                                    // The video reward is numberOfHint + 2, so a 2-hint offer
                                    // grants 4 hints after watching.
                                    saves.setNumberOfHints(saves.getNumberOfHints() + numberOfHint + 2);
                                    commonActivity.updateHintsButton();
                                    String message = ch.getContext().getString(R.string.add_hints, "+" + (numberOfHint + 2));
                                    PopupManager.showPopupAt(commonActivity,
                                            commonActivity.mainGameView, message, -1, 36, 1500, commonActivity.GAME_FONT, 0);
                                    ObbevelActivity.BONUS = true;
                                }


                                @Override
                                public void updateButton() {
                                }

                                @Override
                                public void videoLoaded() {
                                    // A loaded callback detaches this listener and resets the
                                    // ad-open flag; videoClosed does the same, while videoFailed
                                    // only resets the flag and leaves the listener attached.
                                    commonActivity.getAdHandler().setRewardedAdListener(null);
                                    commonActivity.setAdOpened(false);
                                }

                                @Override
                                public void videoFailed() {
                                    commonActivity.setAdOpened(false);
                                }

                                @Override
                                public void videoOpened() {commonActivity.setAdOpened(true);}

                                @Override
                                public void videoClosed()
                                {
                                    commonActivity.getAdHandler().setRewardedAdListener(null);
                                    commonActivity.setAdOpened(false);
                                }
                            });

                            // The dialog is cancelled before the video starts, so it never sits
                            // over the ad or returns after it.
                            dialog.cancel();
                            commonActivity.showVideo(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // format menu buttons
        button.setLayoutParams(param);
        // The button text size is taken from the activity's helper and scaled down by 1.5, after
        // the layout params are set, so it follows the final button size.
        float tSize = commonActivity.getButtonTextSize(button);
        tSize = tSize / 1.5f;
        button.setTextSize(tSize);
        buttons.addView(button);

        DialogsHandler.showDialogWithoutNovigation(dialog);
    }

    /*
     * Shows dialog for Sharing Game
     */
    public static void runShare(final SavesHandler saves) {

        // Builds and shows the share dialog with an accept and a close button. The share counter
        // rises as soon as the dialog is built, and the "sharegame" flag is set only on accept, so
        // either outcome stops handleRateShare from offering it again.
        final DataProvider dp = DataProvider.getInstance();
        final ICommonHandler ch = dp.getCommonHandler();

        final Dialog dialog = new Dialog(ch.getContext(),
                android.R.style.Theme_Translucent);
        displayMetrics = new DisplayMetrics();

        ((Activity) ch.getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        Button[] buttons = new Button[2];
        final Window window = dialog.getWindow();
        // Height is 8/11 of the width (785 for 1080), shorter than the reward dialog's 8/9.
        window.setLayout((int) ((11 * width / 14) * 1.15f), 8 * width / 11);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.share);
        // Counted here rather than on accept, so closing the dialog still uses up the single
        // allowed offer.
        saves.setIntParam("sharegamenum",
                saves.getIntParam("sharegamenum", 0) + 1);

        AutoResizeTextViewNew title = dialog.findViewById(R.id.share_title);
        title.setTextSize(200f);
        title.setTypeface(dp.getCommonHandler().getDialogFont());
        LayoutParams lp = new LayoutParams((int) (1.07 * (11 * width / 14)), (int) (width / 8 * 1.15f));
        title.setLayoutParams(lp);
        lp.gravity = Gravity.CENTER;
        title.setBackgroundResource(R.drawable.bg_header_menu1x);
        title.setPadding(width / 15, width / 50, width / 15, width / 40);
        title.setGravity(Gravity.LEFT);

        Resources res = ch.getContext().getResources();

        AutoResizeTextViewNew text = dialog.findViewById(R.id.share_text);
        // The localized message template receives the app name as its argument.
        text.setText(String.format(res.getString(R.string.dialog_share_message),
                res.getText(R.string.app_name)));
        // The body text size is set directly from the width (54 for 1080) rather than starting
        // from the large value used for the titles.
        text.setTextSize(width / 20);
        text.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
        text.setTypeface(dp.getCommonHandler().getDialogFont());

        lp = new LayoutParams((int) ((10 * width / 16) * 1.15f),
                (int) ((width / 1.6 )* 1.15f / 2));

        text.setPadding(width / 15, 0, width / 15, 0);

        lp.gravity = Gravity.CENTER;
        text.setLayoutParams(lp);
        text.setGravity(Gravity.CENTER);

        Button b = dialog.findViewById(R.id.share_ok);
        b.setTypeface(dp.getCommonHandler().getDialogFont());
        b.setGravity(Gravity.CENTER);
        buttons[0] = b;
        // Accepting marks the game as shared before any share app is resolved, so the flag is set
        // even when no app can take the text.
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EventTracker.getInstance().trackEvent(EventTracker.TrackerCategory.FEATURE,
                        EventTracker.TrackerAction.REFER,
                        EventTracker.TrackerLabel.ACCEPT,
                        1);
                saves.setBooleanParam("sharegame", true);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The shared text is filled with the app name, the saved score and the package
                // name, in that order, so the template's placeholders must match that order.
                sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(dp
                                .getCommonHandler().getContext().getResources()
                                .getString(R.string.send_text),
                        dp.getCommonHandler().getContext().getResources()
                                .getText(R.string.app_name), saves.getSavedScore(),
                        dp.getCommonHandler().getContext().getPackageName()));
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(dp
                                .getCommonHandler().getContext().getResources()
                                .getText(R.string.send_subj) + "", dp
                                .getCommonHandler().getContext().getResources()
                                .getText(R.string.app_name)));
                sendIntent.setType("text/plain");
                try {
                    // resolveActivity returns null when no installed app handles text/plain, in
                    // which case nothing is launched; the catch covers a handler that disappears
                    // between the check and the launch.
                    if (sendIntent.resolveActivity(dp.getCommonHandler().getContext().getPackageManager()) != null) {
                        dp.getCommonHandler()
                                .getContext()
                                .startActivity(
                                        Intent.createChooser(
                                                sendIntent,
                                                dp.getCommonHandler()
                                                        .getContext()
                                                        .getResources()
                                                        .getText(R.string.send_to)));
                    }
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        b = dialog.findViewById(R.id.share_close);
        b.setTypeface(dp.getCommonHandler().getDialogFont());
        b.setGravity(Gravity.CENTER);
        buttons[1] = b;
        // Closing only tracks a reject event and dismisses; the offer has already been counted.
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EventTracker.getInstance().trackEvent(EventTracker.TrackerCategory.FEATURE,
                        EventTracker.TrackerAction.REFER,
                        EventTracker.TrackerLabel.REJECT,
                        0);
                dialog.dismiss();
            }
        });

        // DialogSettings receives the fresh metrics before the two button layouts are taken from
        // it.
        DialogSettings.setNewDialogParams(displayMetrics);

        //format menu buttons
        buttons[0].setLayoutParams(DialogSettings
                .setOneDialogParamsMenuRight(displayMetrics));
        buttons[1].setLayoutParams(DialogSettings
                .setOneDialogParamsMenuLeft(displayMetrics));
        // Picks the button with the longer label; the strict comparison keeps index 0 on a tie or
        // when both labels are empty, and the size computed for it is applied to both so the
        // labels match.
        int maxLength = 0;
        int maxIndex = 0;
        for (int i = 0; i < 2; i++) {
            if (buttons[i].getText().length() > maxLength) {
                maxLength = buttons[i].getText().length();
                maxIndex = i;
            }
        }

        ObbevelActivity commonActivity = (ObbevelActivity) dp.getCommonHandler();
        float tSize = commonActivity.getButtonTextSize(buttons[maxIndex]);
        tSize = tSize / 1.5f;
        buttons[0].setTextSize(tSize);
        buttons[1].setTextSize(tSize);

        DialogsHandler.showDialogWithoutNovigation(dialog);
    }

    /*
     * Shows dialog for Rating Game
     */
    public static void showRateDialog(final SavesHandler saves) {

        // The cap counts taps on the rating bar, not dialog showings; each tap adds one, so two
        // taps in one dialog, or one in each of two dialogs, stop all later rate dialogs.
        if(saves.getIntParam("amountDialogRateShowing", 0) < 2) {
            final DataProvider dp = DataProvider.getInstance();
            final ICommonHandler ch = dp.getCommonHandler();

            displayMetrics = new DisplayMetrics();
            ((Activity) ch.getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // "gameratenum" rises on every showing that passes the cap, which feeds the cap
            // checked in isSomethingToShow.
            saves.setIntParam("gameratenum",
                    saves.getIntParam("gameratenum", 0) + 1);
            final Dialog dialog = new Dialog(ch.getContext(),
                    android.R.style.Theme_Translucent);
            int width = displayMetrics.widthPixels;
            final Window window = dialog.getWindow();
            window.setLayout((int) ((11 * width / 14) * 1.15f), 8 * width / 11);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.rate_dialog);

            // The title row is a layout holding the title and a close icon, sized like the other
            // headers (907 x 155 for 1080); the title inside is narrower, at 11/15 of the width,
            // to leave room for the icon.
            LinearLayout titleLayout = dialog.findViewById(R.id.title_layout);
            LayoutParams lp = new LayoutParams((int) (1.07 * (11 * width / 14)), (int) (width / 8 * 1.15f));
            titleLayout.setLayoutParams(lp);
            lp.gravity = Gravity.CENTER;

            AutoResizeTextViewNew title = dialog.findViewById(R.id.rate_title);
            title.setTextSize(200f);
            title.setTypeface(dp.getCommonHandler().getDialogFont());
            LayoutParams lp2 = new LayoutParams(11 * width / 15, (int) (width / 8 * 1.15f));
            lp2.gravity = Gravity.CENTER;
            title.setLayoutParams(lp2);
            title.setPadding(width / 15, width / 50, width / 15, width / 40);
            title.setGravity(Gravity.LEFT);

            final ImageView close = dialog.findViewById(R.id.cancel_rate_dialog);
            // The close icon is 7/108 of the width square, 70 pixels for 1080.
            LayoutParams lp4 = new LayoutParams(7 * width / 108, 7 * width / 108);
            lp4.gravity = Gravity.CENTER;
            close.setLayoutParams(lp4);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            final AutoResizeTextViewNew text = dialog.findViewById(R.id.rate_text);
            text.setTextSize(width / 20f);
            text.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
            text.setTypeface(dp.getCommonHandler().getDialogFont());

            // The body text is a fifth of the base block high (155 for 1080), leaving room for the
            // stars and the button below it.
            LayoutParams lp3 = new LayoutParams((int) ((10 * width / 16) * 1.15f),
                    (int) ((width / 1.6) * 1.15f / 5));

            lp3.setMargins(0, width / 27, 0, 0);

            text.setPadding(width / 15, 0, width / 15, 0);

            lp3.gravity = Gravity.CENTER;
            text.setLayoutParams(lp3);
            text.setGravity(Gravity.CENTER);

            final CustomRatingBar customRatingBar = dialog.findViewById(R.id.rating_bar);

            // Each star is sized to a ninth of the width, 120 pixels for 1080.
            customRatingBar.updateSizeOfView(width / 9, width / 9);

            LayoutParams lp5 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp5.gravity = Gravity.CENTER_HORIZONTAL;
            lp5.setMargins(0, width / 27, 0, 0);
            customRatingBar.setLayoutParams(lp5);

            final Button rate = dialog.findViewById(R.id.rate_button);
            // INVISIBLE rather than GONE keeps the button's space reserved, so the dialog does not
            // resize when a star tap reveals it.
            rate.setVisibility(View.INVISIBLE);
            rate.setTypeface(dp.getCommonHandler().getDialogFont());
            rate.setGravity(Gravity.CENTER);
            rate.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    // Only a full five-star rating marks the game rated and opens the store page;
                    // any lower rating just closes the dialog, so later triggers may offer it
                    // again until the cap is reached.
                    if (customRatingBar.getRating() >= 5) {
                        saves.setBooleanParam("gamerate", true);
                        EventTracker.getInstance().trackEvent(EventTracker.TrackerCategory.FEATURE,
                                EventTracker.TrackerAction.RATE,
                                EventTracker.TrackerLabel.ACCEPT,
                                1);
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id="
                                        + dp.getCommonHandler().getContext().getPackageName()));
                        dp.getCommonHandler().getContext()
                                .startActivity(intent);
                    }
                    dialog.dismiss();
                }

            });
            // A tap on the rating bar both reveals the rate button and counts toward the two-tap
            // cap checked at the top.
            customRatingBar.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rate.setVisibility(View.VISIBLE);
                    saves.setIntParam("amountDialogRateShowing", saves.getIntParam("amountDialogRateShowing", 0) +1);
                }
            });

            //format menu buttons

            LayoutParams lp6 = new LayoutParams( 11 * displayMetrics.widthPixels / 36, (int)(displayMetrics.widthPixels / 10 * 1.15f) );
            // The button is 11/36 of the width by a tenth of it times 1.15 (330 x 124 for 1080),
            // centered below the stars.
            lp6.gravity = Gravity.CENTER;
            lp6.setMargins(0, width / 27, 0, 0);
            rate.setPadding(0,0,0,0);
            rate.setLayoutParams(lp6);


            // As in the other dialogs, the computed button text size is divided by 1.5 before it
            // is applied.
            float tSize = ((ObbevelActivity) dp.getCommonHandler()).getButtonTextSize(rate);
            tSize = tSize / 1.5f;
            rate.setTextSize(tSize);

            DialogsHandler.showDialogWithoutNovigation(dialog);
        }
    }

    public static void rateDialog(final SavesHandler saves) {

        // Builds a two-button rate dialog from the rate layout. Unlike showRateDialog, it has no
        // tap cap, and accepting opens the store page with no star rating involved; each showing
        // still adds to "gameratenum".
        final DataProvider dp = DataProvider.getInstance();
        final ICommonHandler ch = dp.getCommonHandler();

        final Dialog dialog = new Dialog(ch.getContext(),
                android.R.style.Theme_Translucent);
        displayMetrics = new DisplayMetrics();

        ((Activity) ch.getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        Button[] buttons = new Button[2];
        final Window window = dialog.getWindow();
        window.setLayout((int) ((11 * width / 14) * 1.15f), 8 * width / 11);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rate);
        // Counted at display time, so a rejected dialog still counts as an offer.
        saves.setIntParam("gameratenum", saves.getIntParam("gameratenum", 0) + 1);

        AutoResizeTextViewNew title = dialog.findViewById(R.id.rate_title);
        title.setTextSize(200f);
        title.setTypeface(dp.getCommonHandler().getDialogFont());
        LayoutParams lp = new LayoutParams((int) (1.07 * (11 * width / 14)), (int) (width / 8 * 1.15f));
        lp.gravity = Gravity.CENTER;
        title.setBackgroundResource(R.drawable.header_rate);
        title.setLayoutParams(lp);
        title.setPadding(width / 15, width / 50, width / 15, width / 40);
        title.setGravity(Gravity.LEFT);

        AutoResizeTextViewNew text = dialog.findViewById(R.id.rate_text);
        text.setTextSize(width / 20f);
        text.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
        text.setTypeface(dp.getCommonHandler().getDialogFont());

        lp = new LayoutParams((int) ((10 * width / 16) * 1.15f),
                (int) ((width / 1.6) * 1.15f / 2));

        text.setPadding(width / 15, 0, width / 15, 0);

        lp.gravity = Gravity.CENTER;
        text.setLayoutParams(lp);
        text.setGravity(Gravity.CENTER);

        Button b = dialog.findViewById(R.id.rate_ok);
        b.setTypeface(dp.getCommonHandler().getDialogFont());
        b.setGravity(Gravity.CENTER);
        buttons[0] = b;
        // Accept tracks the event, marks the game rated, opens the store page for this package and
        // then dismisses; the rated flag blocks every rate branch in the trigger methods.
        b.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                EventTracker.getInstance().trackEvent(EventTracker.TrackerCategory.FEATURE,
                        EventTracker.TrackerAction.RATE,
                        EventTracker.TrackerLabel.ACCEPT,
                        1);
                saves.setBooleanParam("gamerate", true);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + dp.getCommonHandler().getContext().getPackageName()));
                dp.getCommonHandler().getContext().startActivity(intent);
                dialog.dismiss();
            }

        });

        b = dialog.findViewById(R.id.rate_close);
        b.setTypeface(dp.getCommonHandler().getDialogFont());
        b.setGravity(Gravity.CENTER);
        buttons[1] = b;
        // Reject only tracks the event and dismisses, leaving "gamerate" unset so later triggers
        // may offer again.
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EventTracker.getInstance().trackEvent(EventTracker.TrackerCategory.FEATURE,
                        EventTracker.TrackerAction.RATE,
                        EventTracker.TrackerLabel.REJECT,
                        0);
                dialog.dismiss();
            }
        });

        //format menu buttons
        DialogSettings.setNewDialogParams(displayMetrics);
        // Close goes on the left and accept on the right, the same placement the share dialog
        // uses.
        buttons[1].setLayoutParams(DialogSettings
                .setOneDialogParamsMenuLeft(displayMetrics));
        buttons[0].setLayoutParams(DialogSettings
                .setOneDialogParamsMenuRight(displayMetrics));

        // As in the share dialog, the longer label sets a text size shared by both buttons, with
        // index 0 winning ties.
        int maxLength = 0;
        int maxIndex = 0;
        for (int i = 0; i < 2; i++) {
            if (buttons[i].getText().length() > maxLength) {
                maxLength = buttons[i].getText().length();
                maxIndex = i;
            }
        }

        float tSize = ((ObbevelActivity) dp.getCommonHandler()).getButtonTextSize(buttons[maxIndex]);
        tSize = tSize / 1.5f;
        buttons[0].setTextSize(tSize);
        buttons[1].setTextSize(tSize);

        DialogsHandler.showDialogWithoutNovigation(dialog);
    }

}
