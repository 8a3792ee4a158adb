package com.obbevel.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obbevel.billing.BillingStandIn;
import com.obbevel.common.activity.DataProvider;
import com.obbevel.common.ad.AdHandler;
import com.obbevel.common.ad.service.RewardedAdListener;
import com.obbevel.common.ad.service.RewardedVideo;
import com.obbevel.common.dialogs.DialogsHandler;
import com.obbevel.common.popup.PopupManager;
import com.obbevel.common.record.RecordHandler;
import com.obbevel.common.saves.SavesHandler;
import com.obbevel.common.sound.MusicManager;
import com.obbevel.common.tracking.EventTracker;
import com.obbevel.common.util.AppExecutors;
import com.obbevel.common.util.CheckInternetConnectionWithoutAsyncTask;
import com.obbevel.notification.AlarmReceiverO;
import com.obbevel.notification.NotificationService;
import com.obbevel.notification.RecordPush;

import java.util.concurrent.Callable;

/**
 * Base of the maker's game screens. It holds what every game shares: screen metrics and fonts,
 * the saves, ads and records handlers, the idle-player nudge, the privacy and exit dialogs,
 * purchases through the store, text fitting and button press effects, full-screen window flags
 * and the reminder scheduled when the player leaves.
 */
public abstract class ObbevelActivity extends Activity implements ICommonHandler, IGameHandler {

    private static final String TAG = "ObbevelActivity";

    /** Quiet spell after which an idle player is nudged towards the hint. */
    public static final long INACTIVE_DELAY_MS = 20000;
    /** Nudges at most this often per level (reset by resetInactiveEvents). */
    private static final int MAX_NUDGES_PER_LEVEL = 2;
    /** Saves key: the privacy policy was accepted. */
    static final String PRIVACY_ACCEPTED_KEY = "PrivacyPolicyAccepted";

    /** Ads were removed by a purchase: no ads and no rate/share links. */
    public static boolean NO_AD_NO_LINKS = false;
    /** The rewarded video running is a bonus (reward dialog) video, not a hint video. */
    public static boolean BONUS = false;
    /**
     * These fonts are shared by every screen in the process; onCreate resets both to the defaults.
     */
    public static Typeface GAME_FONT = Typeface.DEFAULT_BOLD;
    public static Typeface DIALOG_FONT = Typeface.DEFAULT;
    /** An update notice was shown this session; the tutorial prompt then waits. */
    protected static boolean UPDATE_SHOWN = false;

    public View mainGameView;

    protected SavesHandler saves;
    protected AdHandler adHandler;
    protected RecordHandler recordHandler;
    protected DisplayMetrics displayMetrics;

    protected boolean inactiveCheckEnabled = false;
    protected boolean isInFront = false;
    protected boolean inMenu = false;
    protected boolean showHintAfterRewarded = false;

    protected Handler hintHandler;
    protected Runnable hintThread;

    /**
     * inactiveNudges counts nudges since resetInactiveEvents. inactiveTimerArmed marks a pending
     * nudge, so onResume can re-arm the timer that onPause removed.
     */
    private int inactiveNudges = 0;
    private boolean inactiveTimerArmed = false;
    /**
     * Keeps the session count at one per activity instance, although onStart runs at every return
     * to the foreground.
     */
    private boolean sessionCounted = false;
    /**
     * Set only when onStop stopped the music, so onResume restarts the music only in that case.
     */
    private boolean musicPausedByStop = false;
    private View immersiveRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before any content view is set, so this comes right
        // after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        displayMetrics = new DisplayMetrics();
        readDisplayMetrics();

        GAME_FONT = Typeface.DEFAULT_BOLD;
        DIALOG_FONT = Typeface.DEFAULT;

        // The main looper runs the nudge on the UI thread, whichever thread re-arms it.
        hintHandler = new Handler(Looper.getMainLooper());
        hintThread = new Runnable() {
            @Override
            public void run() {
                // Cleared first, because this run used up the pending timer and onResume must not
                // re-arm it. The nudge shows only while the screen is in front and not finishing.
                inactiveTimerArmed = false;
                if (inactiveCheckEnabled && isInFront && !isFinishing()) {
                    userInactiveAction();
                }
            }
        };
    }

    private void readDisplayMetrics() {
        try {
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        } catch (RuntimeException e) {
            displayMetrics.setTo(getResources().getDisplayMetrics());
        }
        // Falls back to the resources' metrics when the window manager call throws or reports a
        // zero size.
        if (displayMetrics.widthPixels <= 0 || displayMetrics.heightPixels <= 0) {
            displayMetrics.setTo(getResources().getDisplayMetrics());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The subclass creates the saves in its onCreate, so the session is counted here.
        if (!sessionCounted && saves != null) {
            sessionCounted = true;
            saves.increaseSessionsCount();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() returning the latest intent, not the one that started the activity.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInFront = true;
        if (musicPausedByStop) {
            musicPausedByStop = false;
            int music = getMusicMainResource();
            // A 0 resource means the game has no main music.
            if (music != 0) {
                MusicManager.getInstance().play(music);
            }
        }
        // onPause removed the pending nudge; re-arm it with a full delay so it is not lost.
        if (inactiveTimerArmed) {
            checkIfUserInactive();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isInFront = false;
        // inactiveTimerArmed stays set, so onResume knows to re-arm the timer.
        if (hintHandler != null) {
            hintHandler.removeCallbacks(hintThread);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Music is stopped, and flagged for restart, only once the saves exist.
        if (saves != null) {
            MusicManager.getInstance().stop();
            musicPausedByStop = true;
        }
        // Runs at every stop, so the reminder is scheduled again each time the player leaves.
        scheduleReminder();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending nudge so it cannot run on a destroyed activity.
        if (hintHandler != null) {
            hintHandler.removeCallbacks(hintThread);
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // displayMetrics is null before onCreate creates it. Re-reading updates the sizes after a
        // handled change such as a rotation.
        if (displayMetrics != null) {
            readDisplayMetrics();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // immersiveRoot stays null until setWindowFlags has run, so the flags are reapplied only
        // after that.
        if (hasFocus && immersiveRoot != null) {
            applyImmersiveFlags(immersiveRoot);
        }
    }

    /**
     * The menu button and the menu key open the game's own menu dialog, not the platform panel.
     */
    @Override
    public void openOptionsMenu() {
        showMenuDialogNew();
    }

    /**
     * Schedules the next reminder notification for this game: from API 26 through the job alarm,
     * before it through the repeating push alarm.
     */
    private void scheduleReminder() {
        DataProvider dp = DataProvider.getInstance();
        // Without a DataProvider there is no game name, and nothing is scheduled.
        if (dp == null) {
            return;
        }
        String game = dp.getGameName();
        String className = getClass().getName();
        Context app = getApplicationContext();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(app, AlarmReceiverO.class);
                intent.putExtra(NotificationService.gameParam, game);
                intent.putExtra(NotificationService.classParam, className);
                AlarmReceiverO.setAlarm(true, intent, app);
            } else {
                RecordPush.repeat(game, className, app);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "reminder not scheduled: " + e);
        }
    }

    // ---------------------------------------------------------------- ICommonHandler

    @Override
    public Typeface getDialogFont() {
        // Never null; it falls back to the platform default.
        return DIALOG_FONT != null ? DIALOG_FONT : Typeface.DEFAULT;
    }

    public SavesHandler getSaves() {
        return saves;
    }

    public AdHandler getAdHandler() {
        return adHandler;
    }

    // ---------------------------------------------------------------- game hooks

    public abstract void start(boolean playSaved);

    public abstract void showRecords(String mode, boolean showNextFaze, boolean closable);

    public abstract void updateHintsButton();

    public abstract boolean isAdOpened();

    public abstract void setAdOpened(boolean opened);

    protected abstract int getMusicMainResource();

    protected abstract int getDescMain();

    public abstract boolean isInstant();

    public abstract void showMenuDialogNew();

    /**
     * Extra row for the settings dialog; the base game has none.
     */
    public View getMenuAddition(Dialog dialog) {
        return null;
    }

    // ---------------------------------------------------------------- idle player

    /**
     * (Re)arms the idle timer: after a quiet spell of {@link #INACTIVE_DELAY_MS} without a new
     * call, userInactiveAction runs.
     */
    public void checkIfUserInactive() {
        // While checks are disabled, or before onCreate has made the handler, the timer is not
        // armed.
        if (!inactiveCheckEnabled || hintHandler == null) {
            return;
        }
        // Removing first makes repeated calls restart the 20 s wait instead of queueing several
        // nudges.
        hintHandler.removeCallbacks(hintThread);
        hintHandler.postDelayed(hintThread, INACTIVE_DELAY_MS);
        inactiveTimerArmed = true;
    }

    /**
     * Stops the idle timer and starts the nudge count again (a new level).
     */
    public void resetInactiveEvents() {
        if (hintHandler != null) {
            hintHandler.removeCallbacks(hintThread);
        }
        inactiveTimerArmed = false;
        inactiveNudges = 0;
    }

    /**
     * The player has been idle: shows a short popup pointing at the hint, at most twice per level,
     * and arms the timer again for the next nudge.
     */
    public void userInactiveAction() {
        // Returning here leaves the timer unarmed, so no more nudges follow until
        // checkIfUserInactive is called again.
        if (inactiveNudges >= MAX_NUDGES_PER_LEVEL || isFinishing() || isAdOpened()) {
            return;
        }
        // Without saves the nudge still shows; with saves it also needs canShowHint.
        if (saves != null && !saves.canShowHint()) {
            return;
        }
        inactiveNudges++;
        // The value sent is this nudge's number within the level, 1 or 2.
        EventTracker.getInstance().trackEvent("Inactive", "Nudge", getClass().getSimpleName(), inactiveNudges);
        if (mainGameView != null) {
            PopupManager.showPopupAt(this, mainGameView, getString(R.string.core_inactive_hint), -1, 36,
                    2500, GAME_FONT, 0);
        }
        // Re-arms only while another nudge is allowed: with a limit of 2, the first nudge re-arms
        // the timer and the second does not.
        if (inactiveNudges < MAX_NUDGES_PER_LEVEL) {
            checkIfUserInactive();
        }
    }

    // ---------------------------------------------------------------- dialogs

    private SavesHandler ensureSaves() {
        // Dialogs and purchases can come before the subclass has made the saves. Without a
        // DataProvider the game name passed is null.
        if (saves == null) {
            DataProvider dp = DataProvider.getInstance();
            saves = new SavesHandler(this, dp != null ? dp.getGameName() : null);
        }
        return saves;
    }

    private Dialog createDialog(int layoutRes) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutRes);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            // The dialog is 6/7 of the screen width, e.g. 925 px on a 1080 px screen. Without
            // metrics it fills the width.
            int width = displayMetrics != null && displayMetrics.widthPixels > 0
                    ? displayMetrics.widthPixels * 6 / 7 : ViewGroup.LayoutParams.MATCH_PARENT;
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    private static void callQuietly(Callable<Void> callback) {
        if (callback == null) {
            return;
        }
        // A failing callback is logged and swallowed, so it cannot crash the dialog click that ran
        // it.
        try {
            callback.call();
        } catch (Exception e) {
            Log.e(TAG, "callback failed", e);
        }
    }

    /**
     * Shows the privacy policy once. When it is accepted the answer is stored and the callback
     * runs; once accepted, later calls run the callback straight away.
     */
    public void showPrivacyPolicyDialog(final Callable<Void> onAccepted) {
        final SavesHandler s = ensureSaves();
        // Already accepted: the callback runs at once and no dialog is shown.
        if (s.getBooleanParam(PRIVACY_ACCEPTED_KEY, false)) {
            callQuietly(onAccepted);
            return;
        }
        final Dialog dialog = createDialog(R.layout.core_privacy_dialog);
        // Neither back nor an outside tap closes it, so Accept is the only way on and the callback
        // cannot be skipped.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        TextView title = dialog.findViewById(R.id.core_privacy_title);
        TextView text = dialog.findViewById(R.id.core_privacy_text);
        Button link = dialog.findViewById(R.id.core_privacy_link);
        Button accept = dialog.findViewById(R.id.core_privacy_accept);
        title.setTypeface(getDialogFont(), Typeface.BOLD);
        text.setTypeface(getDialogFont());
        link.setTypeface(getDialogFont());
        link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        accept.setTypeface(getDialogFont());
        animateButton(accept);

        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.getInstance().trackEvent("Privacy", "OpenLink", "dialog", 0);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.core_privacy_url)));
                // With no app to open the link, the failure is only logged.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "no browser for the privacy policy");
                }
            }
        });
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored before the callback runs, so the dialog does not come back even if the
                // callback fails.
                s.setBooleanParam(PRIVACY_ACCEPTED_KEY, true);
                EventTracker.getInstance().trackEvent("Privacy", "Accept", "dialog", 1);
                dialog.dismiss();
                callQuietly(onAccepted);
            }
        });
        DialogsHandler.showDialogWithoutNovigation(dialog);
    }

    /**
     * Asks whether to quit; quitting saves what is held (beforeQuit) and closes the game.
     */
    public void showExitDialog() {
        final Dialog dialog = createDialog(R.layout.core_exit_dialog);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(android.content.DialogInterface d, int keyCode, KeyEvent event) {
                // Back cancels on key release and the event is consumed; the key press is left to
                // the default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    d.cancel();
                    return true;
                }
                return false;
            }
        });

        TextView title = dialog.findViewById(R.id.core_exit_title);
        TextView text = dialog.findViewById(R.id.core_exit_text);
        Button stay = dialog.findViewById(R.id.core_exit_stay);
        Button quit = dialog.findViewById(R.id.core_exit_quit);
        title.setTypeface(getDialogFont(), Typeface.BOLD);
        text.setTypeface(getDialogFont());
        stay.setTypeface(getDialogFont());
        quit.setTypeface(getDialogFont());
        animateButton(stay);
        animateButton(quit);

        stay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        quit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.getInstance().trackEvent("Session", "Stop", "back", 0);
                dialog.dismiss();
                // beforeQuit runs before finish, so the saves are written while the activity is
                // still alive.
                beforeQuit();
                finish();
            }
        });
        DialogsHandler.showDialogWithoutNovigation(dialog);
    }

    /**
     * Runs before the game closes: stops the idle timer and the music and writes the saves to
     * storage at once, so nothing pending is lost when the process ends.
     */
    public void beforeQuit() {
        if (hintHandler != null) {
            hintHandler.removeCallbacks(hintThread);
        }
        inactiveTimerArmed = false;
        if (saves != null) {
            MusicManager.getInstance().stop();
            DataProvider dp = DataProvider.getInstance();
            String gameName = dp != null ? dp.getGameName() : null;
            // SavesHandler keeps its data in the preferences named "obbevel_" + game name; a
            // commit waits until earlier asynchronous writes have reached storage.
            SharedPreferences prefs = getSharedPreferences("obbevel_" + gameName, Context.MODE_PRIVATE);
            // The empty commit adds no data. A false result is only logged, and quitting goes on.
            if (!prefs.edit().commit()) {
                Log.w(TAG, "saves not written before quitting");
            }
        }
    }

    // ---------------------------------------------------------------- text sizes and buttons

    /**
     * Text size in sp (as Button.setTextSize(float) takes it) at which the button's label fits
     * its width and height.
     */
    public float getButtonTextSize(Button b) {
        float px = fitTextSizePx(b);
        // scaledDensity includes the user's font scale, e.g. 60 px at scaledDensity 3 gives 20 sp.
        float scaled = displayMetrics != null && displayMetrics.scaledDensity > 0
                ? displayMetrics.scaledDensity : getResources().getDisplayMetrics().scaledDensity;
        // A zero density would divide by zero, so 1 is used instead.
        return px / (scaled > 0 ? scaled : 1f);
    }

    /**
     * Text size in pixels at which the view's text fits its width and height.
     */
    public float getFitTextSize(TextView tv) {
        return fitTextSizePx(tv);
    }

    /**
     * Shrinks from the view's inner height down until the widest line of the text and all its
     * lines fit the view's inner box. The box is the laid-out size, else the layout parameters'
     * fixed size, else a share of the screen.
     */
    private float fitTextSizePx(TextView tv) {
        int screenWidth = displayMetrics != null && displayMetrics.widthPixels > 0
                ? displayMetrics.widthPixels : getResources().getDisplayMetrics().widthPixels;
        int width = tv.getWidth();
        int height = tv.getHeight();
        ViewGroup.LayoutParams lp = tv.getLayoutParams();
        if (width <= 0 && lp != null && lp.width > 0) {
            width = lp.width;
        }
        if (height <= 0 && lp != null && lp.height > 0) {
            height = lp.height;
        }
        if (width <= 0) {
            // Not measured and no fixed size: a third of the screen is assumed, e.g. 360 px wide
            // on a 1080 px screen, with a third of that as the height.
            width = screenWidth / 3;
        }
        if (height <= 0) {
            height = Math.max(1, width / 3);
        }
        // Only 90% of each inner side is used, leaving a margin around the text.
        float availWidth = Math.max(1, width - tv.getPaddingLeft() - tv.getPaddingRight()) * 0.9f;
        float availHeight = Math.max(1, height - tv.getPaddingTop() - tv.getPaddingBottom()) * 0.9f;

        CharSequence content = tv.getText();
        // Empty text is measured as a single "W", so a size can still be found.
        String text = content == null || content.length() == 0 ? "W" : content.toString();
        if (tv.isAllCaps()) {
            // Measures the capitals the view shows when it is set to all caps.
            text = text.toUpperCase();
        }
        // Each line is measured on its own for width; the height must hold all the lines together.
        String[] lines = text.split("\n");

        // A copy, so the sizes tried here never change the view's own paint.
        Paint paint = new Paint(tv.getPaint());
        Typeface typeface = tv.getTypeface();
        if (typeface != null) {
            paint.setTypeface(typeface);
        }
        float minSize = 6f;
        // Starts at the inner height and steps down 1 px at a time, stopping at 6 px even if the
        // text still does not fit. A 100 px inner height starts at 90.
        float size = Math.max(minSize, availHeight);
        while (size > minSize) {
            paint.setTextSize(size);
            Paint.FontMetrics fm = paint.getFontMetrics();
            float lineHeight = fm.descent - fm.ascent;
            float widest = 0;
            for (String line : lines) {
                widest = Math.max(widest, paint.measureText(line));
            }
            if (widest <= availWidth && lineHeight * lines.length <= availHeight) {
                break;
            }
            size -= 1f;
        }
        return size;
    }

    /**
     * Press effect for buttons: shrinks a little while pressed and springs back on release. The
     * touch is not consumed, so the click still happens.
     */
    public void animateButton(View v) {
        v.setOnTouchListener(new PressEffect(0.92f, 1f));
    }

    /**
     * Press effect for image buttons: shrinks and dims while pressed, restored on release. The
     * touch is not consumed, so the click still happens.
     */
    public void animateButtonTouchListener(View v) {
        v.setOnTouchListener(new PressEffect(0.88f, 0.7f));
    }

    private static class PressEffect implements View.OnTouchListener {
        private final float pressedScale;
        private final float pressedAlpha;

        PressEffect(float pressedScale, float pressedAlpha) {
            this.pressedScale = pressedScale;
            this.pressedAlpha = pressedAlpha;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Cancels a running animation so the press and release animations never run
                    // against each other on a quick tap.
                    view.animate().cancel();
                    view.animate().scaleX(pressedScale).scaleY(pressedScale).alpha(pressedAlpha)
                            .setDuration(80).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    view.animate().cancel();
                    view.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(80).start();
                    break;
                default:
                    break;
            }
            // Returning false lets the view's own handling run, so the click and the pressed state
            // still work.
            return false;
        }
    }

    // ---------------------------------------------------------------- window

    /**
     * Full-screen window with the status and navigation bars hidden until swiped in; applied
     * again whenever the window regains focus.
     */
    public void setWindowFlags(View root) {
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Kept so onWindowFocusChanged can apply the flags again.
        immersiveRoot = root;
        applyImmersiveFlags(root);
    }

    @SuppressWarnings("deprecation")
    private void applyImmersiveFlags(View root) {
        if (root == null) {
            return;
        }
        // These flags serve older releases; from API 30 the insets controller below also hides the
        // bars.
        root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    // ---------------------------------------------------------------- connectivity

    /**
     * Checks the internet connection in the background and answers on the main thread.
     */
    public void isOnline(CheckInternetConnectionWithoutAsyncTask.BooleanCallback cb) {
        new CheckInternetConnectionWithoutAsyncTask(this, AppExecutors.getInstance())
                .checkInternetConnection(cb);
    }

    // ---------------------------------------------------------------- purchases

    public void purchase10Hints() {
        purchase(BillingStandIn.SKU_HINTS_10, 10, false);
    }

    public void purchase20HintsAndNoAds() {
        purchase(BillingStandIn.SKU_HINTS_20_NO_ADS, 20, true);
    }

    public void purchase25Hints() {
        purchase(BillingStandIn.SKU_HINTS_25, 25, false);
    }

    public void purchaseNoAds() {
        // No hints with this purchase, so the paid message is the no-ads text.
        purchase(BillingStandIn.SKU_NO_ADS, 0, true);
    }

    /**
     * Runs the store's purchase flow; when paid, grants the hints and/or removes the ads.
     */
    private void purchase(final String sku, final int hints, final boolean noAds) {
        EventTracker.getInstance().trackEvent("Purchase", "Start", sku, 0);
        BillingStandIn.launchPurchase(this, sku, new BillingStandIn.PurchaseListener() {
            @Override
            public void onPurchaseResult(String paidSku, boolean paid) {
                // An unpaid result grants nothing.
                if (!paid) {
                    EventTracker.getInstance().trackEvent("Purchase", "NotPaid", paidSku, 0);
                    Toast.makeText(ObbevelActivity.this, R.string.core_purchase_not_paid, Toast.LENGTH_SHORT).show();
                    return;
                }
                EventTracker.getInstance().trackEvent("Purchase", "Paid", paidSku, 1);
                SavesHandler s = ensureSaves();
                if (hints > 0) {
                    s.setNumberOfHints(s.getNumberOfHints() + hints);
                    updateHintsButton();
                }
                if (noAds) {
                    s.setAdRemoved(true);
                    // The static flag takes effect in this process at once, before the saves are
                    // read again.
                    NO_AD_NO_LINKS = true;
                    updateNoAds(true);
                }
                String message = hints > 0 ? getString(R.string.core_purchase_hints, hints)
                        : getString(R.string.core_purchase_no_ads);
                Toast.makeText(ObbevelActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ---------------------------------------------------------------- ads

    /**
     * Runs after the game has built its ad handler: a player who removed the ads gets no banner.
     */
    public void initAdHandler() {
        // Call after adHandler is set; with a null handler updateNoAds does nothing.
        if (saves != null && saves.isAdRemoved()) {
            NO_AD_NO_LINKS = true;
            updateNoAds(true);
        }
    }

    /**
     * Hides (true) or shows the banner area.
     */
    public void updateNoAds(boolean hide) {
        if (adHandler != null) {
            adHandler.setNoAds(hide);
        }
    }

    private boolean adsRemoved() {
        // Either the in-process flag or the stored purchase removes the ads, so a restarted
        // process still honours the purchase.
        return NO_AD_NO_LINKS || (saves != null && saves.isAdRemoved());
    }

    /**
     * Plays a rewarded video; afterHint true uses the rewarded hint right away when it closes.
     * With no video loaded the ad handler reports the failure to the listener.
     */
    public void showVideo(boolean afterHint) {
        showHintAfterRewarded = afterHint;
        if (adHandler != null) {
            // A hint video reports to the game itself: the reward dialog's bonus video put its
            // own listener in place (and set BONUS), then cleared the listener when it closed.
            if (afterHint && this instanceof RewardedAdListener) {
                BONUS = false;
                adHandler.setRewardedAdListener((RewardedAdListener) this);
            }
            adHandler.showRewardedVideo();
        }
    }

    public boolean isRewardedAdIsLoaded() {
        return adHandler != null && adHandler.isRewardedAdLoaded();
    }

    public RewardedVideo getRewardedVideoAd() {
        return adHandler == null ? null : adHandler.getRewardedVideo();
    }

    /**
     * The menu dialog shows banners: there are banners and the ads were not removed.
     */
    public boolean hasMenuBanner() {
        // A null or empty banner list means no banner.
        return adHandler != null && !adsRemoved() && adHandler.getBanners() != null
                && adHandler.getBanners().size() > 0;
    }

    /**
     * An interstitial is loaded and may be shown: the ads were not removed and none is open.
     */
    public boolean isAdMobInterReady() {
        // A removed-ads or open-ad answer ends the check before the ad service is asked.
        boolean ready = adHandler != null && !adsRemoved() && !adHandler.isAdOpened()
                && adHandler.getAdService().isInterstitialReady();
        Log.v(TAG, "interstitial ready: " + ready);
        return ready;
    }

    /**
     * Shows an interstitial between levels unless the ads were removed.
     */
    public void showAdNow() {
        if (adHandler != null && !adsRemoved()) {
            adHandler.showInterstitial();
        }
    }

    public void showObbevelOfferAds() {
        if (adHandler != null) {
            adHandler.showObbevelOfferAds();
        }
    }

    public int getAdHeight() {
        // 0 without an ad handler, so a layout can subtract it in every case.
        return adHandler == null ? 0 : adHandler.getAdHeight();
    }
}
