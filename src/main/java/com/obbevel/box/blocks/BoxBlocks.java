/*
 * Runs one screen of a block-fitting puzzle: the player drags figures from a tray onto a grid
 * until no free cell is left or no remaining figure fits anywhere. A level enters through
 * start(Level, boolean), which resets the shared placement state and calls initGameField to build
 * the header, the board and the tray. Touch then flows through startFigureMove, moveFigureMove
 * (which previews through drawFigureAt), stopFigureMove, destroyCells and checkSolutions, which
 * ends in showEndLevelDialog and then either levelComplete or restoreLastMove. Placed figures live
 * in three Vectors kept at matching indices, and figureCells is one scratch list shared by
 * preview, placement, take-back and hints. Around play the activity also handles ads and
 * rewarded-video hints, a hint shop, level sharing by code or link, and a sign-in chain that
 * merges saved progress from Firestore, its local cache or an instant-app cookie before startGame
 * runs.
 */
package com.obbevel.box.blocks;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.work.Data;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.instantapps.InstantApps;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PlayGamesAuthProvider;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.Source;
import com.obbevel.box.blocks.figures.Figure;
import com.obbevel.box.blocks.figures.FigureLayout;
import com.obbevel.box.blocks.levels.DifficultyProcessor;
import com.obbevel.box.blocks.levels.Generator;
import com.obbevel.box.blocks.levels.Level;
import com.obbevel.box.blocks.levels.LevelThread;
import com.obbevel.box.blocks.levels.LevelsBuilder;
import com.obbevel.box.blocks.levels.LevelsUtil;
import com.obbevel.box.blocks.util.GameData;
import com.obbevel.box.blocks.util.Progress;
import com.obbevel.box.blocks.util.SizeUtil;
import com.obbevel.common.Game;
import com.obbevel.common.ICommonHandler;
import com.obbevel.common.ObbevelActivity;
import com.obbevel.common.activity.DataProvider;
import com.obbevel.common.ad.AdDelayParams;
import com.obbevel.common.ad.AdHandler;
import com.obbevel.common.ad.service.InterstitialAdListener;
import com.obbevel.common.ad.service.RewardedAdListener;
import com.obbevel.common.ad.service.RewardedVideo;
import com.obbevel.common.dialogs.DialogSettings;
import com.obbevel.common.dialogs.DialogsHandler;
import com.obbevel.common.performance.PerfTracker;
import com.obbevel.common.popup.PopupManager;
import com.obbevel.common.record.RateShareNoAdsHandler;
import com.obbevel.common.record.RecordHandler;
import com.obbevel.common.saves.SavesHandler;
import com.obbevel.common.score.ScoreDialog;
import com.obbevel.common.share.ShareDataHandler;
import com.obbevel.common.share.ShareResultListener;
import com.obbevel.common.sound.MusicManager;
import com.obbevel.common.sound.SoundManager;
import com.obbevel.common.sound.SoundType;
import com.obbevel.common.tracking.EventTracker;
import com.obbevel.common.tracking.TrackingHelper;
import com.obbevel.common.ui.AutoResizeTextViewNew;
import com.obbevel.common.ui.Board;
import com.obbevel.common.ui.Cell;
import com.obbevel.common.ui.CellElem;
import com.obbevel.common.ui.CellEmpty;
import com.obbevel.common.ui.Type;
import com.obbevel.common.util.Point;
import com.obbevel.common.vibro.VibroManager;
import com.shobhitpuri.custombuttons.GoogleSignInButton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;

/**
 * The activity is its own rewarded and interstitial ad listener. The isAdOpened flag that those
 * callbacks set is what keeps onStop from writing progress while an ad covers the screen.
 */
public class BoxBlocks extends ObbevelActivity implements RewardedAdListener,InterstitialAdListener {

   /**
    * When true, updateHeader wires two shortcuts: tapping the level number adds 100 to the total
    * games count, and tapping the score resets that count to 0. Each tap is followed by a fresh
    * start(false).
    */
   public static boolean TEST_MODE = false;

    /**
     * Keys the saves, the data provider and the share handlers. In loadFromShared, the text
     * "boxblocks/" inside an incoming URI marks a shared-level link.
     */
    public static final String GAME_NAME = "boxblocks";
    public static int LEVEL_STATUS_NO_MOVES = 1;
    static final String MY_AD_UNIT_ID = "YOUR_BANNER_AD_UNIT_ID";
    static final String MY_NATIVE_ID = "YOUR_NATIVE_AD_UNIT_ID";
    static final String REWARDED_UNIT_ID = "YOUR_REWARDED_AD_UNIT_ID";

    /**
     * Result of checkHints. Index 0 is 1 when a hint can be shown and 0 otherwise, index 1 points
     * into level.getHints(), and index 2 points into figuresHint and figuresLayouts.
     * updateVideoButton refreshes it and showHint reads it.
     */
    public int[] hints;

    private RelativeLayout global;
    private ResourceHandler resHandler;
    public LinearLayout main;

    public RelativeLayout top;
    public LinearLayout l2;
    public LinearLayout splash;



    private TextView levelString;
    private TextView pointsString;

    public int levelColor = Color.YELLOW;
    public int posColor = Color.GREEN;
    public int holdColor = Color.GREEN;
    public int gameMode=100;


    HashMap<String, Type> typeHashMap = new HashMap<>();

    private Board board = null;
    /**
     * A new Game replaces this one in every start. Its busy flag gates every touch handler: it is
     * set while a placement is being evaluated and cleared by checkSolutions or restoreLastMove.
     */
    private Game game = new Game(this,0);

    Handler handler = new Handler();

    boolean started = false;

    /**
     * Rises by 1 for each figure the player takes back and by 2 when a level ends with no fit. It
     * is reset in start and handed to DifficultyProcessor only when a level is completed.
     */
    int levelErrors=0;

    /**
     * sharedLevel is true while a level loaded by code is played, and sharedLevelCode is that
     * code. currentLevelSharedCode is the code issued when the player shares the current ordinary
     * level. Both kinds of code key the "code=" flags that keep one shared level from unlocking
     * progress twice.
     */
    boolean sharedLevel=false;
    String sharedLevelCode=null;
    String currentLevelSharedCode=null;

    /**
     * Starts at 1 and grows with each completed level, so the interstitial branch in start only
     * runs from the second level played in this activity onward.
     */
    private int levelsPerSession = 1;


    View levelsLayout;
    View menuHeaderLayout;
    View navLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only views and services are prepared here. Gameplay waits for startGame, which the
        // progress load begun by the sign-in chain in onResume triggers.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        global = findViewById(R.id.global);
        main = findViewById(R.id.main);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setGravity(Gravity.FILL_VERTICAL);
        mainGameView = main;

        setWindowFlags(global);

        // The default Firebase app must exist before FirebaseAuth.getInstance on the next line can
        // return an instance.
        FirebaseApp.initializeApp(getApplicationContext());

        mAuth = FirebaseAuth.getInstance();
        // initCommonUtils creates saves, so every saves call below depends on running after it.
        initCommonUtils();
        saves.setBooleanParam("hasAdapter", true);
        saves.setBooleanParam("gameWithLevels", true);
        saves.setShowHint(true);


        // Runs on the first launch only. The flag is recorded and music is switched off; later
        // launches keep whatever music setting the player chose since.
        if(saves.getBooleanParam("DefaultMusicStateDisabled", false) == false) {
            saves.setBooleanParam("DefaultMusicStateDisabled", true);
            saves.setMusic(false);
        }

        l2 = findViewById(R.id.l2);
        splash = findViewById(R.id.splash);

        // The splash image stays in l2 until startGame removes it.
        splash.setBackgroundResource(R.drawable.label);

        levelsLayout = findViewById(R.id.image_container);
        menuHeaderLayout = findViewById(R.id.menuheader);
        navLayout = findViewById(R.id.navigation);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and menu both open the exit dialog and consume the key. If showing the dialog
        // throws, the key falls through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_MENU)) {
            try {
                showExitDialog();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void startGame() {
        // Set before the 1500 ms delay. Progress loads that finish in the meantime call startGame
        // only when this is false or a newer level was restored, so a normal launch schedules one
        // start.
        gameAlreadyStarted = true;
        handler.postDelayed(new Runnable() {
            public void run() {
                // Everything below runs inside the callback handed to showPrivacyPolicyDialog, so
                // the board is built only from there.
                showPrivacyPolicyDialog(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // During the tutorial no ad reload is queued. Otherwise the reload is
                        // posted 10 ms later and skipped if adHandler is still null at that
                        // moment.
                        if(!isShowTutorial()) {
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    if(adHandler!=null)
                                        adHandler.reloadAd();
                                }
                            }, 10);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initAdHandler();
                            }
                        });

                        // The splash is dropped from l2 before the first level is built.
                        l2.removeView(splash);

                        // A shared link in the launch intent takes priority. loadFromShared
                        // returns false only when there is no such link, and only then does the
                        // stored or generated level start here.
                        if (!loadFromShared(getIntent(), true)) {
                            start(false);
                        }

                        if(!isInstant()) {
                            isAdMobInterReady();
                        }

                        // First-run bookkeeping: BonusOpen3 is set once (unless an update notice
                        // was shown) so the tutorial start is reported a single time.
                        if(!saves.isBonusOpen3() && !UPDATE_SHOWN)
                        {
                            saves.setBonusOpen3(true);
                            TrackingHelper.startTutorial(saves);
                        }

                        if(isShowTutorial())
                            showTutorial();
                        return null;
                    }
                });
            }
        }, 1500);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A link arriving while the activity already runs loads that level. Because fromStart is
        // false, a lookup that returns no data leaves the current game running instead of starting
        // another.
        super.onNewIntent(intent);
        loadFromShared(intent, false);
    }

    protected boolean loadFromShared(Intent intent, final boolean fromStart){
        Uri data = intent.getData();
        // The code is whatever follows the last "boxblocks/" in the URI. That marker is 10
        // characters long, so a link ending in "boxblocks/12345" yields "12345".
        if (data != null && data.toString().lastIndexOf(GAME_NAME+"/")>-1) {
            String sharedLevelCode = data.toString().substring(data.toString().lastIndexOf(GAME_NAME+"/") + 10);
            ShareDataHandler shareDataHandler = new ShareDataHandler(new ShareResultListener() {
                @Override
                public void notifyLevelLoaded(Object levelData, String code) {
                    // Three outcomes. Data that parses starts as a shared level. Data that does
                    // not parse shows the failure dialog with the code and starts the usual level.
                    // No data starts the usual level only when called from startGame.
                    if(levelData!=null){
                        EventTracker.getInstance().trackEvent("ShareLevel", "LoadLinkLevel", code, 1);
                        if(LevelsBuilder.restoreLevelFromString(levelData+"")!=null)
                            startShared(LevelsBuilder.restoreLevelFromString(levelData+""), code);
                        else{
                            DialogsHandler.showInfoDialog(R.string.level_loading, String.format(getResources().getString(R.string.level_loading_fail), code), R.string.dialog_ok, Gravity.CENTER);
                            start(false);
                        }
                    } else if(fromStart)
                        start(false);
                }

                @Override
                public void currentLevelShared(String code) {
                }
            }, saves, GAME_NAME, null);
            shareDataHandler.loadSharedLevel(this, sharedLevelCode);
            // Returning true tells startGame that a load is in flight, so it does not start a
            // level itself. The listener above starts one when needed.
            return true;
        }
        return false;
    }

    private void showInfoDialog() {
        DialogsHandler.showInfoDialog(R.string.welcome, R.string.help_content, R.string.dialog_ok);
        TrackingHelper.startTutorial(saves);
    }

    public DisplayMetrics getMetrics() {
        return displayMetrics;
    }

    private void initCommonUtils() {
        // Order matters. ResourceHandler, DataProvider and the sound, music and vibration
        // singletons come first, then the SavesHandler. Performance and GameData are then
        // initialised with that saves instance, so nothing that touches saves may run before this
        // method.
        resHandler = new ResourceHandler(this);
        DataProvider.initInstance(this, this, GAME_NAME);
        SoundManager.getInstance().init(this);
        MusicManager.getInstance().init(this, R.raw.music);
        VibroManager.getInstance().init(this);
        saves = new SavesHandler(this, GAME_NAME);

        Performance.initInstance(this, saves);
        PerfTracker.getInstance().registerVisit();

        GameData.initInstance(saves, this);

        TrackingHelper.firstStartGame(saves);

        // Enables the inherited inactivity check that checkIfUserInactive and resetInactiveEvents
        // feed. userInactiveAction below suppresses its action during the tutorial.
        inactiveCheckEnabled = true;
    }

    @Override
    public void initAdHandler() {
        String FLURRY_KEY = "YOUR_FLURRY_KEY";
        String FLURRY_KEY_DEBUG = "YOUR_FLURRY_DEBUG_KEY";
        long DIGODS_KEY = 100000;
        String FYBER_APP_ID = "YOUR_FYBER_APP_ID";


        AdDelayParams.initInstance(this,"30;60;10");
        adHandler = new AdHandler((Activity)getContext());
        adHandler.initAdService(FYBER_APP_ID, DIGODS_KEY, FLURRY_KEY, FLURRY_KEY_DEBUG, isInstant(), AdDelayParams.INSTANCE.getBannerStartTime(), AdDelayParams.INSTANCE.getInterStartTime(), AdDelayParams.INSTANCE.getInterDelay());
        adHandler.setInterstitialAdListener(this);
        adHandler.setRewardedAdListener(this);
        adHandler.getAdService().setVideoRequestAllowed(true);


        // The ad layout is filled only on screens at least 320 px tall.
        if (displayMetrics.heightPixels >= 320) {
            RelativeLayout adLayout = ((Activity)getContext()).findViewById(R.id.adLayout);
            adHandler.fillAdLayout(adLayout);
        }

        // RecordHandler is bound to this adHandler. The header's score column and the menu's
        // records and settings items all go through it.
        recordHandler = new RecordHandler(saves, adHandler);

        adHandler.setInterstitialAdId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        // SizeUtil is given the ad height plus a seventh of the screen width. For example, a 150
        // px ad on a 1080 px-wide screen gives 150 + 154 = 304 px.
        SizeUtil.initInstance(displayMetrics, getAdHeight() + displayMetrics.widthPixels / 7);
        super.initAdHandler();
    }

    /**
     * Ordinary start. Because shared is false, the level is stored in saves, so a later
     * start(false) can restore it.
     */
    public void start(Level level) {
        start(level, false);
    }

    public void startShared(Level level, String sharedLevelCode) {
        // Must be set before start runs, because updateLevel (called while the header is built)
        // shows "#" followed by this code.
        this.sharedLevelCode = sharedLevelCode;
        start(level, true);
    }

    /**
     * Resets every piece of per-level state (Game, the placement vectors, figureCells, the error
     * count and the board) before initGameField builds the views. This is the one path every level
     * takes into play.
     */
    public void start(Level level, boolean shared) {
        sharedLevel=shared;
        currentLevelSharedCode = null;

        // Shared levels are not stored, so start(false) after a shared level brings back the last
        // ordinary level.
        if (!shared) {
            try {
                LevelsBuilder.storeLevel(saves, level);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Storing happens before this check, so a level begun while the activity is finishing is
        // still saved even though nothing is built.
        if(this.isFinishing()){
            return;
        }

        // The saved score counter grows by one on every start that passes the finishing check,
        // shared levels included. The menu's share text reads this counter.
        saves.setSavedScore(saves.getSavedScore() + 1);

        this.level = level;

        started=false;
        game= new Game(this,0);

        placedFiguresPoints = new Vector<>();
        placedFigures = new Vector<>();
        placedLayouts = new Vector<>();

        levelErrors=0;

        // The old preview points are dropped so deselectCells cannot repaint cells of a board that
        // no longer exists.
        figureCells.removeAllElements();
        removed = null;
        // The board model gets the level's size and is handed to the new Game before initGameField
        // fills it through LevelsUtil.fillBoard.
        board = new Board(this.level.getRows(), this.level.getCols());
        game.initGame(board);

        initGameField(this.level);

        updateHintsButton();

        resetInactiveEvents();
        checkIfUserInactive();

        // Music resumes only while the activity is in front.
        if (isInFront) {
            MusicManager.getInstance().play(R.raw.music);
        }

        // From the second level of the session, for ordinary levels only, and in an instant app
        // only when the ad handler allows it. A due offer ad wins; otherwise an interstitial shows
        // when Level.getLevel() is above 5. The ad is reloaded in either case.
        if(levelsPerSession>1 && !sharedLevel &&(!isInstant() || adHandler.showInterstitialInInstantMode())) {
            if(adHandler!=null&&adHandler.isObbevelOfferAdsNeedToShow()){
                showObbevelOfferAds();
            }else if (Level.getLevel()> 5) {
                showAdNow();
            }
            adHandler.reloadAd();
        }else{
            // Otherwise a one-time notice about sharing appears once the level number reaches 55.
            // It is skipped on levels where Level.getLevel() − 1 is a multiple of 10, the same
            // levels for which levelComplete opens the high-score dialog: level 60 qualifies,
            // level 61 does not.
            if ((Level.getLevel()-1) % 10 != 0 && GameData.getInstance().getLevelNumber() >= 55 && !saves.isBonusOpen4())
            {
                saves.setBonusOpen4(true);
                showShareInfoDialog();
            }
        }
    }

    private void showShareInfoDialog() {
        DialogsHandler.showInfoDialog(R.string.share_level_title, R.string.share_info, R.string.dialog_ok);
    }

    /**
     * Starts the stored level (with none stored, restoreLevel hands out a level for the current
     * level number). If restoring throws, a fresh level is generated.
     */
    @Override
    public void start(boolean playSaved) {
        try{
            start(LevelsBuilder.restoreLevel(saves));
        }catch (Exception e){
            e.printStackTrace();
            start(Generator.generateNewLevel(GameData.getInstance().getLevelNumber()));
        }

    }



    @Override
    public void notifyBoardAdater() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                fieldLayout.invalidate();
                fieldLayout.refreshDrawableState();
            }
        });

    }

    /**
     * scoreLayout holds the header row that updateHeader rebuilds. scoreViewSize is its measured
     * height, which setupGrid and moveFigureMove use to place the board.
     */
    private LinearLayout scoreLayout;
    int scoreViewSize;
    LinearLayout figLayout;

    /**
     * Adds three children to main in this order: header (index 0), board (index 1) and tray (index
     * 2). restoreCells(true) relies on the tray being child 2.
     */
    private void initGameField(final Level level) {

        main.removeAllViews();

        scoreLayout = new LinearLayout(this);

        scoreLayout.setHorizontalGravity(Gravity.CENTER);
        scoreLayout.setPadding(2,2,2,2);
        scoreLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.trans_back));

        updateHeader();
        updateHintsButton();
        main.addView(scoreLayout);

        // The board view is an anonymous RelativeLayout whose touch handler lets the player pick a
        // placed figure back off the board by pressing any of its cells.
        fieldLayout = new RelativeLayout(this) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // While the game is busy, touches on the board pass through.
                if( game.isBusy())
                    return false;
                Point cell = getGridCell(event.getX(),event.getY(),fieldLayout,board);
                if (cell == null)
                    return false;
                if( event.getAction()==MotionEvent.ACTION_DOWN ) {
                    // Any press on the board cancels a pending run of hintThread on hintHandler.
                    hintHandler.removeCallbacks(hintThread);
                    // touching a figure placed by the player takes it back off the board
                    for(Vector<Point> figurePoints : placedFiguresPoints) {
                        // The position found here is the shared index into placedFiguresPoints,
                        // placedFigures and placedLayouts.
                        int index = placedFiguresPoints.indexOf(figurePoints);
                        // Figures placed by a hint cannot be taken back, and no figure can be
                        // taken back during the tutorial.
                        if( placedFigures.get(index).isSetByHint()||isShowTutorial() ) {
                            continue;
                        }
                        for (Point p : figurePoints) {
                            if (p.getCol() == cell.getCol() && p.getRow() == cell.getRow()) {
                                // Taking a figure back costs one error point.
                                levelErrors++;
                                // figureCells is pointed at the removed cell list so
                                // restoreCells(false) resets exactly those cells. It is cleared
                                // afterwards.
                                figureCells = placedFiguresPoints.remove(index);
                                restoreCells(false);
                                // The figure returns to figuresSet, so figureExist considers it
                                // again and checkHints can match it.
                                figuresSet.add(placedFigures.remove(index));
                                figureCells.clear();
                                updateVideoButton();
                                // Removing the slot from placedLayouts also makes it visible in
                                // the tray again, so it can be dragged anew.
                                placedLayouts.remove(index).setVisibility(VISIBLE);
                                notifyBoardAdater();
                                // step falls by one, so the tutorial can show its previous pointer
                                // again.
                                step--;
                                removeHand();
                                showTutorial();
                                // Returning at once matters. The enclosing for-each is iterating
                                // placedFiguresPoints, which was just changed, and continuing the
                                // loop would make its iterator throw.
                                return true;
                            }
                        }
                    }
                }
                // Lifting a finger re-runs the inactivity check.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    checkIfUserInactive();
                }
                return false;
            }
        };

        // Zeroed before setupGrid measures. They are recomputed below for this level's size.
        gapX=0;
        gapY=0;

        setupGrid(fieldLayout,scoreLayout, level.getFigures().size(), board, -1);
        // The board's square side plus its top padding. showTutorial uses it to place the hand
        // below the board.
        fieldHeight = height+paddingY;

        int figuresHeight = displayMetrics.widthPixels;

        // The board sits on an 8-cell grid unless neither side equals 8, in which case a 7-cell
        // grid is used. A smaller level is centred inside that grid by gapX and gapY.
        int gridSize = 8;
        if(level.getCols()!=8 && level.getRows()!=8) {
            gridSize = 7;
        }

        // Half the unused rows go above the board. For example, height 1080, grid 8 and 6 rows
        // give 1080/8 = 135, then /2 = 67, then ×2 = 134 px. Integer division happens before the
        // multiply, so the gap can be a few pixels short of exact centring.
        gapY=height/gridSize/2* (gridSize -level.getRows());
        gapX=height/gridSize/2* (gridSize -level.getCols());


        SizeUtil.getInstance().getBoardPaddingX(scoreViewSize);

        // The bottom padding takes gapY alone, matching setupGrid, which also pads only the top by
        // paddingY.
        fieldLayout.setPadding(gapX+paddingX,paddingY+gapY,gapX+paddingX,gapY);

        LevelsUtil.fillBoard(this, game, board, level);


        // cellSize depends on the grid, not the level, so cells have the same size for every level
        // on one screen, e.g. 1080/8 = 135 px. Every later pixel-to-cell conversion divides by
        // this value.
        cellSize = (displayMetrics.widthPixels-2*paddingX)/gridSize;
        for (int i = 0; i < board.getRows(); i++) {
            for (int j = 0; j < board.getCols(); ++j) {
                // Each cell view is positioned only by margins of col × cellSize and row ×
                // cellSize inside fieldLayout's padding.
                addViewToGrid(board.get(i, j));
            }
        }

        main.addView(fieldLayout);

        figuresLayout = new LinearLayout(this);

        figuresLayout.setGravity(Gravity.CENTER);
        figuresLayout.setBackgroundResource(R.drawable.trans_back);

        final int holdElemShiftY = displayMetrics.widthPixels;


        // figuresLayouts and figuresHint are filled in the level's figure order, so an index into
        // one is valid in the other. showHint relies on this when it uses hints[2] for both lists.
        figuresLayouts = new ArrayList<>();
        figuresSet = new ArrayList<>();
        figuresHint = new ArrayList<>();

        // The tray always has at least six equal square slots. On a 1080 px screen, 4 figures each
        // get 1080/6 = 180 px, while 9 figures get 120 px.
        int figCount = level.getFigures().size() < 7 ? 6 : level.getFigures().size();

        for (final Figure fig : level.getFigures()) {
            final FigureLayout figLayout = new FigureLayout(this,displayMetrics.widthPixels/figCount);
            figLayout.setGravity(Gravity.CENTER);

            figuresLayouts.add(figLayout);
            figuresSet.add(fig);
            figuresHint.add(fig);
            // Tray icons use the two-argument addFigureCells, which sizes each cell as the slot
            // width divided by the figure's volume.
            addFigureCells(figLayout, fig);

            figuresLayout.addView(figLayout, displayMetrics.widthPixels/figCount, displayMetrics.widthPixels/figCount);
            // One listener per tray slot drives the drag. DOWN creates dragFigure, MOVE
            // repositions it and refreshes the preview, and UP places the figure or sends it back.
            figLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, MotionEvent event) {
                    if (game.isBusy())
                        return false;
                    if (fig == null) {
                        return false;
                    }
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if(dragFigure!=null)
                        {
                            // The horizontal shift turns the slot-relative touch x into a screen
                            // x. It adds the slot's left edge and subtracts half the drag view's
                            // width and a fifth of a cell.
                            moveFigureMove(figLayout, fig, event.getX(), event.getY(), holdElemShiftY, v.getLeft()-dragFigure.getWidth()/2-cellSize/5);
                        }
                        // MOVE is consumed even before a drag exists, so the gesture stays with
                        // this slot.
                        return true;
                    }
                    else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // In the tutorial, step 0 accepts only the first figure and step 1 only
                        // the second.
                        if(isShowTutorial()) {
                            if(step==0 && level.getFigures().indexOf(fig)!=0)
                                return false;
                            else if(step==1 && level.getFigures().indexOf(fig)!=1)
                                return false;
                        }
                        // A slot whose figure is on the board is invisible and cannot be picked up
                        // again.
                        if(figLayout.getVisibility()==View.INVISIBLE)
                            return false;
                        hintHandler.removeCallbacks(hintThread);
                        // One drag at a time: a press while dragFigure already exists is refused.
                        if(dragFigure == null)
                        {
                            startFigureMove(fig);
                            return true;
                        }

                        return false;
                    }
                    else if(event.getAction() == MotionEvent.ACTION_UP)
                    {
                        // UP always ends the drag. stopFigureMove decides from the preview whether
                        // the figure lands.
                        stopFigureMove(figLayout,fig, false, event.getX(), event.getY());
                        return true;
                    }
                    else {
                        return false;
                    }
                }

            });
        }

        // The tray gets a fixed id so showHint can find its y position with findViewById.
        figuresLayout.setId(R.id.figuresLayout);
        main.addView(figuresLayout, displayMetrics.widthPixels, displayMetrics.widthPixels/figCount);
        main.invalidate();
        // Busy is cleared only once all views exist, so touches before that point are ignored.
        game.setBusy(false);

  }

    int gapX;
    int gapY;

    /**
     * Shared by the shop's price buttons and its video button. It dispatches on the view tag, and
     * every branch ends by cancelling the shop dialog if one is showing.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String tag = String.valueOf(view.getTag());
            switch (tag){
                case BoxBlocks.BUTTON_INAPP1:
                    purchase10Hints();
                    break;
                case BoxBlocks.BUTTON_INAPP2:
                    // With ads removed and NO_AD_NO_LINKS set, the second panel sells 25 hints.
                    // Otherwise it sells 20 hints together with ad removal, matching the panel
                    // showShopDialog builds.
                    if(BoxBlocks.NO_AD_NO_LINKS && saves.isAdRemoved()) {
                        purchase25Hints();
                    }else{
                        purchase20HintsAndNoAds();
                    }
                    break;
                case "VIDEO":
                    // The video is shown only when the rewarded ad is a RewardedVideo that reports
                    // a loaded video. Otherwise the tap just closes the dialog.
                    if(getRewardedVideoAd() != null && (getRewardedVideoAd() instanceof RewardedVideo) && ((RewardedVideo) getRewardedVideoAd()).isVideoLoaded())
                        showVideo(true);
                    break;
            }
            if(shopDialog!=null)
                shopDialog.cancel();
        }
    };

    /**
     * Computes the board's square side (this.height) and the centring padding for the space left
     * under the ad, the header and a tray row of width/6. A topShift of -1 means the header is
     * measured here; any other value is taken as the header height.
     */
    protected void setupGrid(View fieldLayout,LinearLayout scoreLayout, int minSize, Board board, int topShift) {

        this.scoreViewSize = topShift;

        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, View.MeasureSpec.AT_MOST);
        if (topShift == -1) {
            // The header is measured against an exact screen width and at most the screen height,
            // so its height is known before any layout pass.
            scoreLayout.measure(widthMeasureSpec, heightMeasureSpec);
            scoreViewSize = scoreLayout.getMeasuredHeight();
        }

        // At 1080×1920 with a 150 px ad and a 180 px header, 1920 − (150 + 180 + 1080/6) = 1410 px
        // remain. That is taller than the width, so paddingY = (1410 − 1080)/2 = 165 and the board
        // side is 1080.
        int height = getAdHeight() + scoreViewSize;
        height += displayMetrics.widthPixels/6;
        height = displayMetrics.heightPixels - height;
        int cellPixels = displayMetrics.widthPixels/cellSize;

        int width = displayMetrics.widthPixels;

        paddingX=paddingY=0;


        if(width>height) {
            // On a wide screen, the horizontal padding is half the excess width, scaled by the
            // display's width-to-height ratio.
            paddingX = (int) (((width-height)*((double)displayMetrics.widthPixels/displayMetrics.heightPixels))/2);
        }else{
            paddingY = (height-width)/2;
        }

        if(width>height) {
            this.height=height;
        }
        else {
            this.height=width;
        }

        if(width>height) {
            fieldLayout.setPadding(paddingX,0,paddingX,0);
        }
        else{
            fieldLayout.setPadding(0,paddingY,0,0);
        }

    }

    protected Point getGridCell(float x, float y, View grid, Board gameBoard) {
        // The padding is removed and the rest divided by a per-cell size derived from the view's
        // own size. The casts truncate toward zero, so a point less than one cell before the first
        // row or column still gives 0. Only negative indices return null; an index past the last
        // row or column is returned as is, and the board handler's comparison with placed cells
        // then matches nothing.
        int col = (int) ((x - (gapX + paddingX)) / ((grid.getWidth() -(gapX+paddingX)*2) / gameBoard.getCols()));
        int row = (int) (((y - (gapY + paddingY)) / ((grid.getHeight() -gapY*2-paddingY) / gameBoard.getRows())));

        if ((row < 0) || (col < 0)) {
            return null;
        }
        return new Point(row, col);
    }

    int paddingX = 0;
    int paddingY = 0;

    private void addViewToGrid(Cell v) {
        // The cell is removed before it is added, so re-adding a view already inside fieldLayout
        // does not throw. With 135 px cells, row 2 and col 3 lands at left 405, top 270.
        fieldLayout.removeView(v);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cellSize,cellSize);
        params.leftMargin = v.getCol() * cellSize;
        params.topMargin = v.getRow() * cellSize;

        fieldLayout.addView(v, params);
    }

    private final Handler mHandler = new Handler();

    /**
     * dragFigure is the floating copy that follows the finger or flies during a hint. It is added
     * to global while in use and is null otherwise, and several methods test it to know whether a
     * drag is under way.
     */
    FigureLayout dragFigure = null;
    /**
     * The tray slot hidden during a move, remembered so onPause can show it again.
     */
    FigureLayout movingOrigialFigure = null;
    /**
     * The three Vectors are parallel: entry i of each holds one placed figure's cells, the figure
     * itself and its tray slot. stopFigureMove and showHint append to all three together, and
     * every removal takes the same index from all three, so any change must keep them in step.
     */
    Vector<Vector<Point>> placedFiguresPoints = new Vector<>();
    Vector<Figure> placedFigures = new Vector<>();
    Vector<FigureLayout> placedLayouts = new Vector<>();

    private void startFigureMove(Figure fig) {
        // The drag view is built with board-sized cells and stays invisible until the first MOVE,
        // so a tap without movement never shows it.
        double size = displayMetrics.widthPixels / 2.5;
        dragFigure = new FigureLayout(this, (int) size);
        if(fig!=null) {
            try{
                addFigureCells(dragFigure, fig, cellSize);
                dragFigure.setVisibility(View.INVISIBLE);
                // The tutorial hand disappears as soon as a drag starts.
                removeHand();
                global.addView(dragFigure);
            }catch(Exception e){
                e.printStackTrace();
            }


        }

    }

    private void moveFigureMove(FigureLayout v, final Figure fig, float x, float y, int yBorder, float shiftX) {
        // On each MOVE the last preview is cleared, the drag position is mapped to a board cell,
        // the figure is previewed there if that cell is on the board, and the drag view is moved
        // with its position clamped to the screen.
        v.setVisibility(View.INVISIBLE);
        movingOrigialFigure = v;
        dragFigure.setVisibility(View.VISIBLE);


        board.get(0,0).invalidate();
        x += shiftX;

        int fShift=(paddingY+scoreViewSize);
        // The touch y is relative to the tray slot, which lies below the header and the board.
        // Adding the header height, the top padding, both gaps and the board height converts it to
        // board coordinates. Half the drag view and half a cell are then taken off, which lifts
        // the figure above the finger.
        y = fShift+gapY*2+level.getRows()*cellSize+y-dragFigure.getHeight()/2-cellSize/2;

        deselectCells();
        figureCells.clear();

        // board cell under the centre of the figure's first cell
        int minX = gapX+paddingX;
        int minY = fShift+gapY;
        // Adding half a cell before dividing rounds to the nearest cell: with cellSize 135, minX 0
        // and x = 200, (67 + 200)/135 = 1. Integer division truncates toward zero, so positions up
        // to about one and a half cells before the board still map to index 0.
        int col = ((int) (cellSize/2 + x) - minX) / cellSize;
        int row = ((int) (cellSize/2 + y) - minY) / cellSize;
        final Point p = new Point(row, col);
        // Only an anchor inside the board is previewed. The figure's other cells are
        // bounds-checked inside drawFigureAt.
        if (p.getCol() < level.getCols() && p.getCol() >= 0 && p.getRow() < level.getRows() && p.getRow() >= 0) {
            // The preview is drawn on the UI thread. Any exception there is swallowed, which
            // leaves no preview for that move.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        drawFigureAt(fig, p);
                        notifyBoardAdater();
                    }catch(Exception e){

                    }
                }
            });
        } else {
            // Off the board, the preview stays empty and the board is redrawn without it.
            deselectCells();
            figureCells.clear();
            notifyBoardAdater();
        }



        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // The drag view's top-left corner is clamped to keep it on screen. On a 1080 px screen
        // with a 432 px-wide drag view, any x above 648 becomes 648.
        x = x <= 0? 0 : x;
        params.leftMargin = (int) (dragFigure.getWidth()+x > displayMetrics.widthPixels? displayMetrics.widthPixels-dragFigure.getWidth() : x);
        y = y < 0? 0 : y;
        params.topMargin =(int) (dragFigure.getHeight()+y > displayMetrics.heightPixels? displayMetrics.heightPixels-dragFigure.getHeight() : y);
        dragFigure.setLayoutParams(params);

    }

    /**
     * A drop counts only if the preview covered every cell of the figure (figureCells.size()
     * equals its volume). Otherwise the figure goes back to the tray. The game stays busy until
     * checkSolutions clears it.
     */
    private void stopFigureMove(FigureLayout v, Figure fig, boolean free,float x, float y) {

        if(figureCells.size() == fig.getVolume()) {

            // The tray slot stays hidden while its figure is on the board.
            v.setVisibility( View.INVISIBLE);
            figuresSet.remove(fig);
            game.setBusy(true);
            // The copy newF is taken before destroyCells, because destroyCells clears figureCells,
            // which is the very list passed to it.
            Vector<Point> newF = new Vector<>();
            newF.addAll(figureCells);
            placedFiguresPoints.add(newF);
            placedFigures.add(fig);
            placedLayouts.add(v);
            destroyCells(figureCells, fig,1);
            // step counts placements minus take-backs, and the tutorial ends once it passes 1.
            step++;
        }
        else
        {
            // A drop without a full preview sends the figure back to its tray slot.
            v.setVisibility( View.VISIBLE);
        }
        // The tutorial pointer and the hint button are refreshed after either outcome.
        showTutorial();
        updateVideoButton();
        movingOrigialFigure = null;
        deselectCells();
        figureCells.clear();
        notifyBoardAdater();
        global.removeView(dragFigure);
        dragFigure = null;
    }

    /**
     * Scratch list of board points shared by several steps: the live preview, the cells of a
     * figure being placed, taken back or hinted, and the cells handed to restoreCells. Whoever
     * fills it must clear it when done, because deselectCells repaints whatever it still holds.
     */
    Vector<Point> figureCells = new Vector<>();
    boolean newFigDraw = false;
    Type curType = null;
    Cell lastCell = null;
    Point lastPoint = null;

    /**
     * Previews fig with its origin at p. Cells are highlighted and added to figureCells only when
     * every point lands on a free CellElem inside the board. A partial fit shows nothing.
     */
    private void drawFigureAt(final Figure fig, final Point p) {


        // First pass: counts how many of the figure's points land inside the board on a free
        // CellElem. Points are offset from p directly, since shift is (0, 0).
        int volumetest = 0;
        Point shift = new Point(0,0);
        for(Point pointfg : fig.getPoints()) {
                int col = p.getCol()+pointfg.getCol()-shift.getCol();
                int row = p.getRow()+pointfg.getRow()-shift.getRow();
                if(row>=0&&col>=0&&row<board.getRows()&&col<board.getCols()&&board.get(row,col) instanceof CellElem)
                    volumetest++;
            }
        if( volumetest <= 0 )
        {
            shift = null;
        }

        // highlight only when the whole figure fits on free cells
        if(volumetest == fig.getVolume())
        {

                // Second pass paints each cell as a preview and records it.
                for(Point pointfg : fig.getPoints()) {
                    int col = p.getCol()+pointfg.getCol()-shift.getCol();
                    int row = p.getRow()+pointfg.getRow()-shift.getRow();

                    if(!(board.get(row,col) instanceof CellElem))
                        continue;
                    // The old image's callback is cleared before the image is replaced, so that
                    // drawable no longer refers to this cell view.
                    if(board.get(row,col).getImage()!=null)
                        board.get(row,col).getImage().setCallback(null);
                    board.get(row,col).setBackgroundDrawable(getResources().getDrawable(R.drawable.level1));
                    board.get(row,col).setImage(resHandler.getResource(fig.getSpecType()));
                    ((CellElem) board.get(row,col)).setCustomAlpha(150);
                    // Only painted cells enter figureCells, so stopFigureMove sees a full count
                    // exactly when this pass ran.
                    figureCells.add(new Point(row,col));

                }
        }
        fieldLayout.invalidate();
    }

    @Override
    public void showRecords(String mode, boolean showNextFaze, boolean closable) {
        saves.setScoreTab("total");
        ScoreDialog.showScoreDialog(closable);
    }

    /**
     * Tags matched by onClickListener. The video panel's button is tagged with the literal "VIDEO"
     * in addShopPannel, and that literal is what the listener matches.
     */
    private static final String BUTTON_INAPP1 = "10Hints";
    private static final String BUTTON_INAPP2 = "20/25Hints";
    private static final String BUTTON_VIDEO = "Video";
    ImageView menu = null;
    ImageView showVideoButton = null;
    /**
     * hintCount shows the number of hints left over the hint button. plus is the badge shown in
     * its place when no hints remain.
     */
    AutoResizeTextViewNew hintCount = null;
    ImageView plus = null;


    /**
     * Level number from which the header's share button and the menu's code-loading row appear.
     */
    private static final int SHARE_GAMES_START = 55;

    /**
     * Rebuilds the header row from scratch as five columns, each a fifth of the width: menu,
     * level, score, share and hints. It reads adHandler, SizeUtil and level, so it can run only
     * after initAdHandler and after start has set level.
     */
    public void updateHeader(){
        scoreLayout.removeAllViews();
        TableLayout tableLayout = new TableLayout(this);
        tableLayout.setStretchAllColumns(true);
        TableRow scoreRow = new  TableRow(this);
        // For example, 1080/5 = 216 px per column.
        int scoreWidth = displayMetrics.widthPixels/5;

        scoreRow.setGravity(Gravity.CENTER_VERTICAL);

        newElemView = new FigureLayout(this,displayMetrics.widthPixels/4);

        final TextView levelText = new TextView(this);
        levelText.setGravity(Gravity.CENTER_HORIZONTAL);
        levelText.setTypeface(GAME_FONT);
        levelText.setTextColor(Color.WHITE);
        levelText.setText(R.string.stage);

        final TextView pointText = new TextView(this);
        pointText.setGravity(Gravity.CENTER_HORIZONTAL);
        pointText.setTypeface(GAME_FONT);
        pointText.setTextColor(Color.WHITE);
        pointText.setText(R.string.stat_score);

        levelString = new TextView(this);
        levelString.setGravity(Gravity.CENTER_HORIZONTAL);
        levelString.setTextSize(150);
        levelString.setTypeface(GAME_FONT);
        levelString.setTextColor(Color.WHITE);
        levelString.setPadding(0,0,0,displayMetrics.widthPixels/64);

        pointsString = new TextView(this);
        pointsString.setGravity(Gravity.CENTER_HORIZONTAL);
        pointsString.setTextSize(150);
        pointsString.setTypeface(GAME_FONT);
        pointsString.setTextColor(Color.WHITE);
        pointsString.setPadding(0,0,0,displayMetrics.widthPixels/64);

        nextElemView = new FigureLayout(this,displayMetrics.widthPixels/7);

        TableLayout tl1 = new TableLayout(this);
        tl1.setStretchAllColumns(true);

        TableLayout tl2 = new TableLayout(this);
        tl2.setStretchAllColumns(true);

        final LinearLayout menuLayout = new LinearLayout(this);
        menuLayout.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        menu = new ImageView(this);
        int but = R.drawable.b_menu;
        // The menu icon shows its ad variant until the menu ad has been shown, and only if
        // hasMenuBanner is true.
        if(!adHandler.getObbevelMenuAdShowed() && hasMenuBanner()){
            but = R.drawable.b_menu_ad;
        }
        menu.setBackground(getResources().getDrawable(but));
        animateButtonTouchListener(menu);

        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu button stays unclickable until a menu dialog built by showMenuDialogNew
                // is cancelled or dismissed; its listeners there re-enable the button. Repeated
                // taps in the meantime do nothing.
                menu.setClickable(false);
                menu.setBackground(getResources().getDrawable(R.drawable.b_menu));
                openOptionsMenu();
            }
        });
        LinearLayout.LayoutParams params_menu = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins scale with the width, e.g. 1080 × 0.13 = 140 px on the left and 32 px on the
        // other sides.
        params_menu.setMargins((int) (displayMetrics.widthPixels*0.13),(int) (displayMetrics.widthPixels*0.03),
                (int) (displayMetrics.widthPixels*0.03),  (int) (displayMetrics.widthPixels*0.03));

        TableRow menuRow = new TableRow(this);
        menuRow.setGravity(Gravity.CENTER);
        TableRow menuRow2 = new TableRow(this);
        menuRow2.setGravity(Gravity.CENTER);

        menuLayout.addView(menu, SizeUtil.getInstance().getHeaderButWidthOnLevel(), SizeUtil.getInstance().getHeaderButHeightOnLevel());

        // updateLevel fills levelString, which needs sharedLevel and sharedLevelCode as set by
        // start.
        updateLevel();
        menuLayout.setPadding(0,displayMetrics.widthPixels/64,0,displayMetrics.widthPixels/64);

        tl1.addView(menuLayout, scoreWidth, displayMetrics.widthPixels*2/18);
        tl1.setGravity(Gravity.BOTTOM);

        LinearLayout linearLayoutRec = new LinearLayout(this);
        linearLayoutRec.setOrientation(LinearLayout.VERTICAL);
        linearLayoutRec.setGravity(Gravity.CENTER);
        LinearLayout linearLayoutCur = new LinearLayout(this);
        linearLayoutCur.setGravity(Gravity.CENTER);
        linearLayoutCur.setOrientation(LinearLayout.VERTICAL);

        pointsString.setText(saves.getSavedTOTALScore()+"");

        pointText.setTextColor(Color.parseColor("#a3edff"));
        levelText.setTextColor(Color.parseColor("#a3edff"));

        pointsString.setShadowLayer(10, 0, 0, Color.parseColor("#2a1e1a"));
        levelString.setShadowLayer(10, 0, 0, Color.parseColor("#2a1e1a"));


        final LinearLayout titleLayout = new LinearLayout(this);
        titleLayout.setGravity(Gravity.CENTER);
        final ImageView infoRecIcon = new ImageView(this);
        infoRecIcon.setBackground(getResources().getDrawable(R.drawable.inforec));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(displayMetrics.widthPixels/30, displayMetrics.widthPixels/30);
        layoutParams.gravity=Gravity.TOP;

        titleLayout.addView(pointText,displayMetrics.widthPixels/6-displayMetrics.widthPixels/30,displayMetrics.widthPixels/18);
        titleLayout.addView(infoRecIcon,layoutParams);
        pointText.setGravity(Gravity.CENTER);
        linearLayoutCur.setGravity(Gravity.CENTER);
        // Tapping the score column opens the record table if the total already equals the global
        // one. Otherwise the total is submitted, with the saved name if there is one.
        linearLayoutRec.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
            // The title is disabled for 500 ms after each tap.
            titleLayout.setEnabled(false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    titleLayout.setEnabled(true);
                }
            }, 500);
                if(saves.getSavedTOTALScore() == saves.getGlobalSavedTOTALScore()) {
                    EventTracker.getInstance().trackEvent("Records","JustWatch",level.getUIName(),1);
                    showRecords("classic", false, true);
                } else {
                    if(saves.getSavedNameForScore() != null && !"".equals(saves.getSavedNameForScore())) {
                        EventTracker.getInstance().trackEvent("Records","SubmitWithName",level.getUIName(),1);
                        recordHandler.submitRecord(saves.getSavedNameForScore(), saves.getSavedTOTALScore(), "classic", saves.getSavedAddon(), true, true, true);
                    } else {
                        EventTracker.getInstance().trackEvent("Records","SubmitNoName",level.getUIName(),1);
                        recordHandler.submitToGlobal(saves.getSavedTOTALScore(), "classic", saves.getSavedAddon(), true, true, true);
                    }
                }
            }
        });

        linearLayoutRec.addView(titleLayout,scoreWidth,displayMetrics.widthPixels/18);
        linearLayoutRec.addView(pointsString,scoreWidth,displayMetrics.widthPixels*2/18);

        linearLayoutCur.addView(levelText,scoreWidth, displayMetrics.widthPixels/18);
        linearLayoutCur.addView(levelString,scoreWidth,displayMetrics.widthPixels*2/18);

        // both titles get the smaller of the two fitting sizes
        float pointTextSize = getFitTextSize(pointText);
        float levelTextSize  = getFitTextSize(levelText);
        if(pointTextSize<=levelTextSize)
        {
            pointText.setTextSize(TypedValue.COMPLEX_UNIT_PX,pointTextSize-2);
            levelText.setTextSize(TypedValue.COMPLEX_UNIT_PX,pointTextSize-2);
        }
        else
        {
            pointText.setTextSize(TypedValue.COMPLEX_UNIT_PX,levelTextSize-2);
            levelText.setTextSize(TypedValue.COMPLEX_UNIT_PX,levelTextSize-2);
        }
        levelText.setGravity(Gravity.CENTER);
        pointText.setGravity(Gravity.CENTER);

        // The large numbers also share the smaller fitted size, set in pixels 15 px below it,
        // while the titles above sit 2 px below theirs.
        float textSizePx = getFitTextSize(pointsString);
        float textSizePxLevel = getFitTextSize(levelString);

        if(textSizePx<=textSizePxLevel)
        {
            pointsString.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSizePx-15);
            levelString.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSizePx-15);
        }
        else
        {
            pointsString.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSizePxLevel-15);
            levelString.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSizePxLevel-15);
        }

        LinearLayout linearLayoutWrapperShare = new LinearLayout(this);
        linearLayoutWrapperShare.setOrientation(LinearLayout.VERTICAL);
        linearLayoutWrapperShare.setGravity(Gravity.CENTER);
        ImageView shareButton = new ImageView(this);
        shareButton.setImageDrawable(getResources().getDrawable(R.drawable.menu_share));
        shareButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        animateButtonTouchListener(shareButton);
        // The share button hands the serialised level to ShareDataHandler. The code it returns
        // becomes currentLevelSharedCode, and levelComplete then shares the "code=" flag with that
        // code, so solving this level and later loading it by code does not unlock it twice.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareDataHandler shareDataHandler = new ShareDataHandler(new ShareResultListener() {
                    @Override
                    public void notifyLevelLoaded(Object levelData, String code) {
                        // Loads by code from here are handled like startup links, except that no
                        // data does nothing.
                        if(levelData!=null){
                            EventTracker.getInstance().trackEvent("ShareLevel", "LoadLevel", code, 1);
                            if(LevelsBuilder.restoreLevelFromString(levelData+"")!=null)
                                startShared(LevelsBuilder.restoreLevelFromString(levelData+""),code);
                            else{
                                DialogsHandler.showInfoDialog(R.string.level_loading,String.format(getResources().getString(R.string.level_loading_fail), code),R.string.dialog_ok, Gravity.CENTER);
                                start(false);
                            }
                        }
                    }

                    @Override
                    public void currentLevelShared(String code) {
                        EventTracker.getInstance().trackEvent("ShareLevel","GetCode",code,1);
                        currentLevelSharedCode = code;
                    }
                }, saves, GAME_NAME, LevelsBuilder.levelToString(level));
                shareDataHandler.showShareDialog(BoxBlocks.this);
            }
        });
        LinearLayout linearLayoutShare = new LinearLayout(this);
        linearLayoutShare.setGravity(Gravity.CENTER);
        linearLayoutShare.addView(shareButton,displayMetrics.widthPixels/6-displayMetrics.widthPixels/13,displayMetrics.widthPixels/6-displayMetrics.widthPixels/11);
        linearLayoutWrapperShare.addView(linearLayoutShare,scoreWidth, displayMetrics.widthPixels*2/18);
        linearLayoutWrapperShare.setGravity(Gravity.BOTTOM);
        LinearLayout linearLayoutWrapperHint = new LinearLayout(this);
        linearLayoutWrapperHint.setOrientation(LinearLayout.VERTICAL);
        linearLayoutWrapperHint.setGravity(Gravity.CENTER);
        // The hint button starts hidden and unclickable; the updateHintsButton call near the end
        // of this method decides its real state.
        showVideoButton = new ImageView(this);
        showVideoButton.setImageResource(R.drawable.hint_off);
        showVideoButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        animateButtonTouchListener(showVideoButton);
        RelativeLayout layoutHints = new RelativeLayout(this);
        layoutHints.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(displayMetrics.widthPixels/6-displayMetrics.widthPixels/13,displayMetrics.widthPixels/6-displayMetrics.widthPixels/11);
        params.topMargin = (displayMetrics.widthPixels/72);
        layoutHints.addView(showVideoButton, params);
        hintCount = new AutoResizeTextViewNew(this);
        hintCount.setGravity(Gravity.CENTER);
        hintCount.setTextColor(Color.WHITE);
        // The badge is width/28.8, e.g. 37 px on a 1080 px screen.
        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams((int)(displayMetrics.widthPixels/28.8),(int)(displayMetrics.widthPixels/28.8));
        layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutHints.addView(hintCount,layoutParams1);
        linearLayoutWrapperHint.addView(layoutHints, scoreWidth, displayMetrics.widthPixels*2/18);
        linearLayoutWrapperHint.setGravity(Gravity.BOTTOM);

        showVideoButton.setClickable(false);
        showVideoButton.setVisibility(View.INVISIBLE);
        plus = new ImageView(this);
        plus.setBackgroundResource(R.drawable.btn_plus);
        plus.setVisibility(View.INVISIBLE);
        // The plus badge uses the same parameters as hintCount, so the two occupy the same corner.
        layoutHints.addView(plus,layoutParams1);
        updateHintsButton();
        TableLayout tableLayout2 = new TableLayout(this);
        tableLayout2.setStretchAllColumns(true);
        scoreRow.addView(tl1, displayMetrics.widthPixels/5, displayMetrics.widthPixels/6);
        scoreRow.addView(linearLayoutCur, displayMetrics.widthPixels/5, displayMetrics.widthPixels/6);
        scoreRow.addView(linearLayoutRec, displayMetrics.widthPixels/5, displayMetrics.widthPixels/6);
        scoreRow.addView(linearLayoutWrapperShare, displayMetrics.widthPixels/5, displayMetrics.widthPixels/6);
        scoreRow.addView(linearLayoutWrapperHint, displayMetrics.widthPixels /5, displayMetrics.widthPixels/6);

        // The share button keeps its space in the row but stays invisible below level 55.
        if(GameData.getInstance().getLevelNumber()<SHARE_GAMES_START)
            shareButton.setVisibility(View.INVISIBLE);
        else
            shareButton.setVisibility(View.VISIBLE);

        tableLayout.addView(scoreRow);
        scoreLayout.addView(tableLayout);

        if(TEST_MODE) {
            levelString.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saves.setSavedTOTALGames(saves.getSavedTOTALGames() + 100);
                    start(false);

                }
            });
        }

        if(TEST_MODE) {
            pointsString.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saves.setSavedTOTALGames(0);
                    start(false);
                }
            });
        }



    }

    public int[] checkHints()
    {
        int[] result = new int[3];
        result[0] = 0;
        result[1] = -1;
        result[2] = -1;

        for (int i=0;i<level.getHints().size();i++)
        {
            for (int j=0;j<figuresSet.size();j++)
            {
                for (int f=0;f<figuresHint.size();f++)
                {
                    if( level.getHints().get(i).getFig().equalsToFigure(figuresHint.get(f))
                            && figuresSet.get(j).equalsToFigure(figuresHint.get(f)) )
                    {
                        result[0] = 1;
                        result[1] = i;
                        result[2] = f;
                        break;
                    }
                }
                if( result[0]>0 ) {
                    break;
                }
            }
            if( result[0]>0 ) {
                break;
            }
        }
        return result;
    }

    @Override
    public void updateNoAds(boolean hide) {
        super.updateNoAds(hide);
        // The button refresh is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateVideoButton();
            }
        });
    }

    @Override
    public void updateHintsButton(){
        // The badge shows the count while hints remain; updateVideoButton then redoes the
        // visibility of every hint widget.
        if(hintCount!=null){
            if(saves.getNumberOfHints()>0) {
                hintCount.setText(String.valueOf(saves.getNumberOfHints()));
                hintCount.setVisibility(View.VISIBLE);
            } else if(hintCount.getVisibility()!=View.INVISIBLE){
                hintCount.setVisibility(View.INVISIBLE);
            }
        }
        updateVideoButton();
    }

    public void updateVideoButton() {

        if (showVideoButton != null) {
            showVideoButton.setImageResource(R.drawable.hint_off);
            showVideoButton.setEnabled(true);
            showVideoButton.setVisibility(View.GONE);
            hintCount.setVisibility(View.INVISIBLE);
            plus.setVisibility(View.INVISIBLE);
            if(saves.canShowHint()){
                hints = checkHints();
                showVideoButton.setClickable(true);
                showVideoButton.setVisibility(View.VISIBLE);
                hintCount.setVisibility(View.VISIBLE);
                plus.setVisibility(View.VISIBLE);
                if(saves.getNumberOfHints() == 0){
                    if(saves.isPlayPassUser()){
                        showVideoButton.setEnabled(false);
                        showVideoButton.setVisibility(View.GONE);
                        hintCount.setVisibility(View.INVISIBLE);
                        plus.setVisibility(View.INVISIBLE);
                        showVideoButton.setClickable(false);
                    }else {
                        showVideoButton.setImageResource(R.drawable.hint_on);
                        hintCount.setVisibility(View.INVISIBLE);
                        showVideoButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                EventTracker.getInstance().trackEvent("Hint", "TapNoInet", level.getUIName(), 0);
                                showShopDialog();
                            }
                        });
                    }
                }
                else if(saves.getNumberOfHints()>0 && figuresSet != null && figuresHint != null && level.getHints() != null && !level.getHints().isEmpty() && !figuresHint.isEmpty() && !figuresSet.isEmpty() && hints[0] > 0) {
                    showVideoButton.setClickable(true);
                    plus.setVisibility(View.INVISIBLE);
                    showVideoButton.setImageResource(R.drawable.hint_on);
                    showVideoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventTracker.getInstance().trackEvent("Hint", "Click", level.getUIName(), 0);
                            showHint();
                        }
                    });
                }
                else if(!figuresSet.isEmpty() && hints[0] > 1){
                    if(saves.getNumberOfHints()>0)
                        plus.setVisibility(View.INVISIBLE);
                    else
                        hintCount.setVisibility(View.INVISIBLE);
                    showVideoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventTracker.getInstance().trackEvent("Hint","TapNoHints",level.getUIName(),0);
                            DialogsHandler.showNoHintsDialog();
                        }
                    });
                }
                else {
                    showVideoButton.setImageResource(R.drawable.hint_off);
                    showVideoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventTracker.getInstance().trackEvent("Hint", "TapNoHints", level.getUIName(), 0);
                            DialogsHandler.showNoHintsDialog();
                        }
                    });
                    if(saves.getNumberOfHints()>0)
                        plus.setVisibility(View.INVISIBLE);
                    else
                        hintCount.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    public void showHint() {

        // A missing or stale match only refreshes the button.
        if( hints==null || hints[0]<=0 ) {
            updateHintsButton();
            return;
        }

        // The window stays untouchable until the delayed runnable clears the flag, so no drag can
        // start during the flight.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // The hint position's x is used as the row and y as the column, matching Point(row, col)
        // elsewhere.
        Point pH = new Point(level.getHints().get(hints[1]).getPos().x,level.getHints().get(hints[1]).getPos().y);
        Set<Integer> rows = new HashSet<>();
        int minCol = Integer.MAX_VALUE;
            for (Point p : level.getHints().get(hints[1]).getFig().getPoints()) {
                int col = pH.getCol() + p.getCol();
                int row = pH.getRow() + p.getRow();
                rows.add(row);
                // figureCells receives the hint's cells here, and it is what the delayed runnable
                // later hands to destroyCells.
                figureCells.add(new Point(row, col));
                if (col < minCol)
                    minCol = col;
            }
        // Flight target: the distinct rows are averaged and rounded up, so rows {2, 3} give 2.5
        // and then row 3; the leftmost column is taken. A one-row figure aims one cell lower.
        double midRow = 0;
        for (int row : rows) {
            midRow += row;
        }
        midRow /= rows.size();
        int centRow = (int) Math.ceil(midRow);
        final float moveY;
        float rowY = board.get(centRow, minCol).getY();
        if(rows.size() == 1)
            moveY = rowY + board.get(centRow, minCol).getHeight();
        else
            moveY = rowY;
        final float moveX = board.get(centRow, minCol).getX();

        // figures placed where the hint goes are taken back off the board
        for ( Point p : level.getHints().get(hints[1]).getFig().getPoints() )
        {
            int col = pH.getCol() + p.getCol();
            int row = pH.getRow() + p.getRow();
            // For each hint cell, the first placed figure covering it is lifted and its cells
            // reset to free BALL_0 cells. The break right after the removal keeps the for-each
            // from continuing over the changed Vector.
            for(Vector<Point> figurePoints : placedFiguresPoints ) {
                int index = placedFiguresPoints.indexOf(figurePoints);
                boolean destroed = false;
                for (Point p2 : figurePoints) {
                    if (p2.getCol() == col && p2.getRow() == row) {
                        destroed = true;
                        for(Point point : placedFiguresPoints.remove(index)){
                            fieldLayout.removeView(board.get(point.getRow(),point.getCol()));
                            board.insert(point.getRow(),point.getCol(),new CellElem(this, game,point.getRow(),point.getCol(),Type.BALL_0));
                            board.get(point.getRow(),point.getCol()).setBackgroundDrawable(getResources().getDrawable(R.drawable.ball_0));
                            board.get(point.getRow(),point.getCol()).setPadding(0);
                            addViewToGrid(board.get(point.getRow(),point.getCol()));
                        }
                        // The lifted figure goes back to figuresSet and its tray slot reappears,
                        // so it can be dragged again.
                        figuresSet.add(placedFigures.remove(index));
                        placedLayouts.remove(index).setVisibility(View.VISIBLE);
                        fieldLayout.invalidate();
                        notifyBoardAdater();
                        break;
                    }
                }
                if(destroed)
                    break;
            }
        }

        dragFigure = new FigureLayout(this, (int) (displayMetrics.widthPixels / 2.5));

        // hints[2] indexes both lists, which were built in step; figuresHint is trimmed below and
        // figuresLayouts in the runnable.
        final FigureLayout elemView = figuresLayouts.get(hints[2]);
        final Figure fig = figuresHint.get(hints[2]);
        elemView.setVisibility(View.INVISIBLE);

        try {
            if( figuresHint.get(hints[2])!=null )
            {
                addFigureCells(dragFigure, fig, cellSize);
                global.addView(dragFigure);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        // The copy starts at the tray slot's x and the tray's y and is translated toward the
        // target cell over 1000 ms. The runnable below is posted with the same 1000 ms delay.
        dragFigure.setX(elemView.getX());
        dragFigure.setY(main.findViewById(R.id.figuresLayout).getY());

        dragFigure.animate().translationX(moveX).translationY(moveY).setDuration(1000).start();
        handler.postDelayed( new Runnable() {
            @Override
            public void run() {
                // Marking the figure as set by a hint protects it from take-back by touch and from
                // restoreLastMove.
                fig.setSetByHint(true);
                figuresSet.remove(fig);
                game.setBusy(true);
                Vector<Point> newF = new Vector<>();
                newF.addAll(figureCells);
                placedFiguresPoints.add(newF);
                placedFigures.add(fig);
                // The slot leaves figuresLayouts, so later hint indices skip it, and joins
                // placedLayouts as the third parallel entry.
                figuresLayouts.remove(elemView);
                placedLayouts.add(elemView);
                // destroyCells clears figureCells and calls checkSolutions, which may end the
                // level right here.
                destroyCells(figureCells, fig,1);
                updateVideoButton();
                deselectCells();
                figureCells.clear();
                notifyBoardAdater();
                global.removeView(dragFigure);
                dragFigure = null;
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            }
        },1000);

        // The hint is charged here, before the flight finishes.
        saves.setNumberOfHints(saves.getNumberOfHints()-1);

        // figuresHint loses entry hints[2] by index and the stored hint is dropped, so checkHints
        // will not offer it again.
        figuresHint.remove(hints[2]);
        level.getHints().remove(hints[1]);
        updateHintsButton();


    }

    private void updateLevel() {
        // A shared level shows "#" and its code instead of the level name.
        if (!sharedLevel) {
            levelString.setText("" + level.getUIName());
        } else {
            levelString.setText("#" + sharedLevelCode);
        }
    }

    private void addFigureCells(FigureLayout figureLayout, Figure fig) {
        // Cell size is the slot width divided by the figure volume: a 180 px slot and a 4-cell
        // figure give 45 px cells, so even a straight bar of four fits across the slot.
        addFigureCells(figureLayout, fig, figureLayout.getFigureWidth() / fig.getVolume());
    }

    private void addFigureCells(FigureLayout figureLayout, Figure fig, int size) {
        int cols = 0;
        int rows = 0;
        for (Point p : fig.getMainPoints()) {
            if (p.getCol() + 1 > cols) {
                cols = p.getCol() + 1;
            }
            if (p.getRow() + 1 > rows) {
                rows = p.getRow() + 1;
            }
        }
        // Each main point becomes a CellElem of the figure's type at (col × size, row × size)
        // inside the FigureLayout.
        for (Point p : fig.getMainPoints()) {
            CellElem elem = new CellElem(this, game, 0, 0, fig.getSpecType());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
            params.leftMargin = p.getCol() * size;
            params.topMargin = p.getRow() * size;
            figureLayout.addView(elem, params);
        }
    }

    public void showShopDialog() {

        shopDialog = new Dialog(this);
        shopDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        shopDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        shopDialog.setCancelable(true);

        // The dialog is width/1.2 by width/1.7, e.g. 900 × 635 px on a 1080 px screen.
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (displayMetrics.widthPixels /  1.2D), (int) (displayMetrics.widthPixels /  1.7D));
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final RelativeLayout shopLayout = (RelativeLayout) inflater.inflate(R.layout.dialog_shop, null);
        shopDialog.setContentView(shopLayout, params);

        final AutoResizeTextViewNew shopTitle = shopDialog.findViewById(R.id.shop_title);
        shopTitle.setTextSize(displayMetrics.widthPixels / 9);
        shopTitle.setTypeface(getDialogFont());
        shopTitle.setBackgroundResource(R.drawable.header_hint2);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(displayMetrics.widthPixels / 1.295),(int)(displayMetrics.widthPixels/7.2));
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        shopTitle.setLayoutParams(layoutParams);

        shopTitle.setText(R.string.hint_title);
        shopTitle.setPadding(displayMetrics.widthPixels/15, displayMetrics.widthPixels/48,0,displayMetrics.widthPixels/48);
        shopTitle.setGravity(Gravity.LEFT);

        final LinearLayout linearLayout = new LinearLayout(this);



        final LinearLayout linearLayoutPrice3 = addShopPannel(R.string.x10, R.string.price0_99, BUTTON_INAPP1);
        final LinearLayout linearLayoutPrice1 = addShopPannel(R.string.x1, R.string.showvideo, BUTTON_VIDEO);
        final LinearLayout linearLayoutPrice2;
        if(BoxBlocks.NO_AD_NO_LINKS && saves.isAdRemoved())
            linearLayoutPrice2 = addShopPannel(R.string.x25, R.string.price1_99, BUTTON_INAPP2);
        else
            linearLayoutPrice2= addShopPannel(R.string.x20, R.string.price2_99, BUTTON_INAPP2);

        linearLayout.addView(linearLayoutPrice1);
        linearLayout.addView(linearLayoutPrice3);
        linearLayout.addView(linearLayoutPrice2);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params1.addRule(RelativeLayout.CENTER_HORIZONTAL);


        params1.setMargins(0,displayMetrics.widthPixels/5,0,0);
        shopLayout.addView(linearLayout,params1);



        shopDialog.setCanceledOnTouchOutside(true);
        shopDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setVideoHintButton(null);
            }
        });

        DialogsHandler.showDialogWithoutNovigation(shopDialog);

    }
    Dialog shopDialog = null;
    @Override
    public void videoClosed() {
        updateButton();
        if(saves.getNumberOfHints()>0&&!BONUS&&showHintAfterRewarded)
            showHint();
        BONUS = false;
        setAdOpened(false);
    }

    @Override
    public void videoRewarded() {
        if(BONUS) {
            saves.setNumberOfHints(saves.getNumberOfHints()+2);
            updateHintsButton();
        }
        else {
            saves.setNumberOfHints(saves.getNumberOfHints()+1);
            updateHintsButton();
        }
    }

    @Override
    public void videoFailed() {
        updateButton();
        setAdOpened(false);
    }

    @Override
    public void videoLoaded() {

    }

    @Override
    public void updateButton() {
        updateVideoHintButton();
    }

    @Override
    public void videoOpened() {
        Log.v("TestGame","Rewarded Opened");
        setAdOpened(true);
    }

    @Override
    public void interClosed() {
        setAdOpened(false);
    }

    @Override
    public void interOpened() {
        Log.v("TestGame","Inter Opened");
        setAdOpened(true);
    }

    @Override
    public void interFailed() {
        setAdOpened(false);
    }

    /**
     * True from an ad's open callback until its close or failure callback. onStop skips saving
     * while it is true.
     */
    private boolean isAdOpened = false;

    @Override
    public boolean isAdOpened(){
        return isAdOpened;
    }

    @Override
    public void setAdOpened(boolean opened){
        this.isAdOpened = opened;
    }

    /**
     * Set by addShopPannel when the video panel is built, and cleared to null when the shop is
     * cancelled.
     */
    public void setVideoHintButton(VideoButton videoHintButton) {
        this.videoHintButton = videoHintButton;
    }

    public VideoButton getVideoHintButton() {
        return videoHintButton;
    }

    private VideoButton videoHintButton;
    /**
     * Callback type for the VideoButton's change listener registered in addShopPannel.
     */
    public interface OnChangeListener{
        public void onChange();
    }

    public void updateVideoHintButton() {
        if(getVideoHintButton()!=null){
            getVideoHintButton().update();
        }
    }

    private LinearLayout addShopPannel(int text, int price, String buttonTag) {
        // Builds one vertical panel: a caption row, an icon with the quantity text, and either a
        // price Button tagged buttonTag or, for the showvideo panel, a VideoButton registered
        // through setVideoHintButton. Both kinds of button route clicks to onClickListener.
        LinearLayout linearLayout2 = new LinearLayout(this);
        linearLayout2.setOrientation(LinearLayout.VERTICAL);
        AutoResizeTextViewNew textView2 = new AutoResizeTextViewNew(this);
        // The caption view is added to every panel, but it holds the "no ads" text only on the
        // price2_99 panel.
        if(price == R.string.price2_99){
            textView2.setText(R.string.noAds);
            textView2.setTypeface(getDialogFont());
            textView2.setShadowLayer(0, 0,0,0);
            textView2.setTextColor(Color.parseColor("#2e6fba"));
            textView2.setTextSize((float) (displayMetrics.widthPixels/24*1.2));
            textView2.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
        }
        linearLayout2.addView(textView2, new LinearLayout.LayoutParams((int) (displayMetrics.widthPixels/6.02*1.2), (int) (displayMetrics.widthPixels/24*1.2)));

        LinearLayout linearLayout3 = new LinearLayout(this);
        ImageView iconView2 = new ImageView(this);
        AutoResizeTextViewNew textView3 = new AutoResizeTextViewNew(this, false);

        textView3.setLayoutParams(new LinearLayout.LayoutParams((int) (displayMetrics.widthPixels/9.6*1.2), (int) (displayMetrics.widthPixels/13.09*1.2)));
        textView3.setTextSize((float) (displayMetrics.widthPixels/21.18*1.2));
        textView3.setGravity(Gravity.CENTER);
        textView3.setShadowLayer(0,0,0,0);

        iconView2.setBackgroundResource(R.drawable.hint_on);
        textView3.setText(text);
        textView3.setTypeface(getDialogFont());
        textView3.setTextColor(Color.parseColor("#2e6fba"));

        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams((int) (displayMetrics.widthPixels/16.36*1.2), (int) (displayMetrics.widthPixels/13.09*1.2/1.2));

        layoutParams2.gravity = Gravity.CENTER;
        linearLayout3.addView(iconView2,layoutParams2);
        linearLayout3.addView(textView3);


        linearLayout2.addView(linearLayout3, new LinearLayout.LayoutParams((int) (displayMetrics.widthPixels/6.02*1.2), (int) (displayMetrics.widthPixels/13.09*1.2)));


        if(price != R.string.showvideo){
            Button button = new Button(this);
            button.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
            button.setBackgroundResource(R.drawable.b_menu_fill3);
            button.setGravity(Gravity.CENTER_VERTICAL);
            animateButton(button);
            button.setText(price);
            button.setTag(buttonTag);
            button.setTypeface(getDialogFont());
            button.setOnClickListener(onClickListener);
            button.setTextColor(Color.WHITE);
            button.setShadowLayer(3, -1,2,Color.BLACK);
            button.setGravity(Gravity.CENTER);
            button.setPadding(0, 0, 0, 0);

            linearLayout2.addView(button,new LinearLayout.LayoutParams( (int) (displayMetrics.widthPixels/5.97*1.2), (int) (displayMetrics.widthPixels/10.43*1.2)));

            // The button's text size is fitted after the button has been added with its final
            // size.
            float finalTextSize = getButtonTextSize(button);
            button.setTextSize(finalTextSize);
        }else{
            final VideoButton videoHintButton = new VideoButton(this);
            videoHintButton.setTag("VIDEO");
            setVideoHintButton(videoHintButton);
            videoHintButton.setOnCellsChangeListener(new OnChangeListener() {
                @Override
                public void onChange() {
                    videoHintButton.onChange();
                }
            });
            videoHintButton.ensureVideoLayout(displayMetrics.widthPixels/8,displayMetrics.widthPixels/12,displayMetrics.widthPixels/24);
            videoHintButton.setOnClickListener(onClickListener);
            animateButton(videoHintButton);
            linearLayout2.addView(videoHintButton,new LinearLayout.LayoutParams( (int) (displayMetrics.widthPixels/5.97*1.2), (int) (displayMetrics.widthPixels/10.43*1.2)));
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.setMargins(displayMetrics.widthPixels/43, 0, displayMetrics.widthPixels/43, 0);
        linearLayout2.setLayoutParams(layoutParams);
        return linearLayout2;
    }

    /**
     * The level being played. Every start replaces it, and the header, the hints and the
     * end-of-level code read it.
     */
    Level level;

    /**
     * These overrides of the shared game interface return fixed values or do nothing in this game.
     */
    @Override
    public Type genRandomType() {
        return null;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public boolean processSingleClickDown(Cell cell) {
        return true;
    }

    @Override
    public boolean processSingleClickCancel() {
        return false;
    }

    @Override
    public boolean processSingleClickUp() {
        return false;
    }

    @Override
    public boolean performTwoSelectAction(Cell cell1, Cell cell2) {
        return false;
    }

    @Override
    public int getNextElems() {
        return 0;
    }

    @Override
    protected int getMusicMainResource() {
        return R.raw.music;
    }

    @Override
    public com.obbevel.common.level.Level getCurrentLevel() {
        return null;
    }

    @Override
    public void skipTurn() {

    }

    @Override
    public void updateProgress(int percentage) {

    }

    @Override
    public void activateBonusDone(int quality) {

    }

    @Override
    public int getButtonWidth() {
        return displayMetrics.widthPixels/3 <= 150 ? displayMetrics.widthPixels/3 : 150;
    }

    @Override
    public int getButtonHeight() {
        return displayMetrics.widthPixels/7 <= 75 ? displayMetrics.widthPixels/7 : 75;
    }

    @Override
    protected int getDescMain() {
        return 0;
    }

    /**
     * The tutorial pointer view, null whenever none is shown.
     */
    ImageView hand = null;
    int fieldHeight = 0;

    /**
     * Placements minus take-backs on the current level. The tutorial reads it to pick which figure
     * may move and where the hand points.
     */
    int step = 0;

    /**
     * The tutorial applies only on level number 0 before TUTORIAL_DONE is saved. The first call
     * that finds step above 1 saves that flag, so the tutorial stays off afterwards even if a
     * take-back lowers step again.
     */
    public boolean isShowTutorial() {
        if(saves.getBooleanParam("TUTORIAL_DONE", false))
            return false;
        if(GameData.getInstance().getLevelNumber()>0)
            return false;
        if(step>1) {
            saves.setBooleanParam("TUTORIAL_DONE", true);
            return false;
        }
        return true;
    }
    public void showTutorial() {
        // Each call replaces the hand with a new one for the current step.
        if(!isShowTutorial())
            return;
        RelativeLayout globalLayout = findViewById(R.id.global);
        removeHand();
        hand = new ImageView(this);
        hand.setImageDrawable(getResources().getDrawable(R.drawable.hand));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        int cell = displayMetrics.widthPixels/6;
        params.width = displayMetrics.widthPixels/4;
        params.height = displayMetrics.widthPixels/4;
        int wshift = displayMetrics.widthPixels/30;
        int hShift = -cell/2;
        // At step 0 the hand swings left; at step 1 it swings right and starts further right.
        if(step==0)
            wshift *=-1;
        // On a 1080 px screen: cell 180, hand 270 px, left margin 288 at step 0 and 504 at step 1,
        // top margin fieldHeight + 180. The hand then moves up by fieldHeight/2 − 90.
        params.leftMargin = (int) (cell*1.6) + (step==1?displayMetrics.widthPixels/5:0);
        params.topMargin = fieldHeight+cell;

        final AnimationSet sa = new AnimationSet(true);
        TranslateAnimation a = new TranslateAnimation(0, wshift, 0, -fieldHeight/2-hShift);
        a.setDuration(1300);
        a.setStartOffset(300);
        ScaleAnimation sc = new ScaleAnimation(2,1,2,1,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        sc.setDuration(300);

        // When the animation ends, the hand is hidden, the same set restarts 400 ms later, and 300
        // ms after that the image changes to the circle. Every step checks hand for null, because
        // removeHand may have run in between.
        sa.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(hand!=null) {
                    hand.setVisibility(View.INVISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(hand!=null) {
                                hand.setImageDrawable(getResources().getDrawable(R.drawable.hand));
                                hand.startAnimation(sa);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(hand!=null)
                                            hand.setImageDrawable(getResources().getDrawable(R.drawable.hand_circle));
                                    }
                                },300);
                            }

                        }
                    },400);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        sa.addAnimation(sc);
        sa.addAnimation(a);


        hand.setAnimation(sa);
        sa.start();
        hand.setLayoutParams(params);
        globalLayout.addView(hand);



        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(hand!=null)
                    hand.setImageDrawable(getResources().getDrawable(R.drawable.hand_circle));
            }
        },500);
    }

    private void removeHand() {
        // Setting hand to null is what stops the pending tutorial runnables, since each of them
        // checks it.
        if(hand!=null) {
            if(hand.getAnimation()!=null) {
                hand.clearAnimation();
            }
            if(hand.getParent()!=null)
                ((ViewGroup) hand.getParent()).removeView(hand);
            hand = null;
        }
    }

    private void deselectCells() {
        // Restores only the look of the cells in figureCells and leaves their classes as they are.
        // After a placement, destroyCells has already cleared the list, so nothing is repainted.
        for(Point point : figureCells) {


            board.get(point.getRow(),point.getCol()).setBackgroundDrawable(getResources().getDrawable(R.drawable.ball_0));
            board.get(point.getRow(),point.getCol()).setImage(null);
            if(board.get(point.getRow(),point.getCol()) instanceof CellElem)
                ((CellElem) board.get(point.getRow(),point.getCol())).setCustomAlpha(255);
        }

    }

    /**
     * With win set, the cells in figureCells fly off the screen in a random 2.7–3.6 s fall, after
     * the tray (child 2 of main) is removed. Otherwise they are reset to free LEVEL_0 cells.
     */
    private void restoreCells(boolean win) {
        // The hint button is refreshed first, since figuresSet may have changed.
        updateVideoButton();
        if(win) {

            // On a win the tray (child 2 of main) is removed and the board is stretched to fill
            // main.
            main.removeView(main.getChildAt(2));
            fieldLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            fieldLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            fieldLayout.setPadding(0,fieldLayout.getPaddingTop(),0,0);

            Random random = new Random();
            for(Point point : figureCells) {

                int angle = 360;
                // Cells with an odd row and an odd column spin the opposite way.
                if(point.getRow()%2!=0 && point.getCol() %2!=0) {
                    angle *= -1;
                }

                // Each falling cell is brought to the front so it draws over its neighbours.
                board.get(point.getRow(),point.getCol()).getParent().bringChildToFront(board.get(point.getRow(),point.getCol()));

                board.get(point.getRow(),point.getCol()).animate().translationY(displayMetrics.heightPixels+500).setDuration(random.nextInt(901)+2800).setStartDelay(100).rotation(angle).setDuration(random.nextInt(901)+2700).setStartDelay(100);

            }

        } else {
            // Each cell is replaced by a new LEVEL_0 CellElem view, so the board model sees the
            // cell as free again.
            for(Point point : figureCells) {
                fieldLayout.removeView(board.get(point.getRow(),point.getCol()));
                board.insert(point.getRow(),point.getCol(),new CellElem(this, game,point.getRow(),point.getCol(),Type.LEVEL_0));
                board.get(point.getRow(),point.getCol()).setBackgroundDrawable(getResources().getDrawable(R.drawable.ball_0));
                board.get(point.getRow(),point.getCol()).setPadding(0);
                addViewToGrid(board.get(point.getRow(),point.getCol()));
            }
        }
        notifyBoardAdater();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    FigureLayout newElemView;
    FigureLayout nextElemView;


    @Override
    public int getSoundResource(SoundType soundType) {
        // The ResourceHandler is created here if missing, so this call also works before
        // initCommonUtils has run.
        if (resHandler == null) {
            resHandler = new ResourceHandler(this);
        }

        return resHandler.getSoundResource(soundType);
    }

    public boolean destroyCells(final Vector<Point> cells, final Figure fig, int music) {
        // Marks each cell as occupied: the free CellElem view is swapped for a CellEmpty painted
        // with the figure's image. figureCells is then cleared and checkSolutions runs at once.
        // music is the sound id; the callers here pass 1. The method returns true on its single
        // path.
        SoundManager.getInstance().playSound(music);
        VibroManager.getInstance().vibrate();
        for(int i = 0;i<cells.size();i++) {
                fieldLayout.removeView(board.get(cells.get(i).getRow(),cells.get(i).getCol()));
                board.insert(cells.get(i).getRow(),cells.get(i).getCol(),new CellEmpty(this, game,cells.get(i).getRow(),cells.get(i).getCol()));
                board.get(cells.get(i).getRow(),cells.get(i).getCol()).setImage(null);
                board.get(cells.get(i).getRow(),cells.get(i).getCol()).setBGImage(resHandler.getResource(fig.getSpecType()));
                board.get(cells.get(i).getRow(),cells.get(i).getCol()).setPadding(0);
                addViewToGrid(board.get(cells.get(i).getRow(),cells.get(i).getCol()));
        }
        notifyBoardAdater();
        figureCells.clear();
        checkSolutions(true);
        return true;
    }

    protected void destroyCell(Cell currentCell, Figure currentFig) {
        // Changes only the board model, putting a CellElem of the figure's type at the cell's
        // position; no view is added.
        int row = currentCell.getRow();
        int col = currentCell.getCol();
        board.insert(row, col, new CellElem(this, game, row, col, currentFig.getSpecType()));
    }

    @Override
    public boolean checkSolutions(boolean animate) {
        notifyBoardAdater();
        if( figureExist() )
        {
            checkIfUserInactive();
            game.setBusy(false);
            return false;
        }

        boolean complete = false;

        // A leftover drag view is removed before the result is shown.
        if(global!=null && dragFigure!=null) {
            global.removeView(dragFigure);
            dragFigure = null;
        }
        VibroManager.getInstance().vibrate();
        MusicManager.getInstance().stop();

        complete = true;

        // the level is complete when no free cell is left
        for (int i = 0; i < board.getRows(); i++)// for every row
            for (int j = 0;j<board.getCols();j++) {// and every cell in row
                if(board.get(i,j) instanceof CellElem)
                    complete = false;
            }

        if (complete) {
            hintHandler.removeCallbacks(hintThread);
            DifficultyProcessor.setLastLevelErrors(levelErrors);
            // Placed figures are walked from last to first, and each one's cells are sent falling
            // off screen.
            for(int i = placedFiguresPoints.size() - 1; i>=0;i--) {
                figureCells = placedFiguresPoints.remove(i);
                restoreCells(true);
                figureCells.clear();
                game.setBusy(false);
                notifyBoardAdater();
            }

        } else {
            // A level that ends with no fit adds two error points.
            levelErrors+=2;
        }
        showEndLevelDialog(complete);
        return false;
    }

    private boolean figureExist() {

        for (Figure fig : figuresSet) {
            if( figureExist(fig) ) {
                return true;
            }
        }

         return false;
    }

    private boolean figureExist(Figure f) {
        // Every board cell is tried as the origin. The count includes only the figure's points
        // that stay inside the board and satisfy board.isElemAt, and a full count means the figure
        // fits there. A 3-cell row at origin (0, 6) on 8 columns has a point at column 8, which is
        // skipped, so the count stops at 2.
        if( f == null )
            return false;

        for (int i = 0;i<board.getRows();i++) {
            for (int j = 0;j<board.getCols();j++) {
                int counter = 0;
                for ( Point p : f.getPoints() ) {
                    if( p.getRow()+i < board.getRows())
                        if(p.getCol()+j < board.getCols() )
                            if( board.isElemAt(p.getRow()+i,p.getCol()+j) ) {
                                counter++;
                            }
                }

                if( f.getVolume() == counter ) {
                    return true;
                }
            }
        }

        return false;
    }

    private void showEndLevelDialog(final boolean completed) {

        // True when this level's share code was solved before: the loaded code for a shared level,
        // or the code issued for the current ordinary level if one was issued.
        boolean levelCompleted=false;
        if(!sharedLevel){
            if(currentLevelSharedCode!=null)
                levelCompleted = saves.getBooleanParam("code="+currentLevelSharedCode,false);
        }else{
            levelCompleted = saves.getBooleanParam("code="+sharedLevelCode,false);
        }

        String pointsExpr = getPointsString(level.getScore());

        // Replaying an already solved shared level shows no points.
        if(sharedLevel && levelCompleted){
            pointsExpr="";
        }


        if (completed) {
            levelsPerSession++;
            SoundManager.getInstance().playSound(3);
            saves.increaseGamesNum();
            saves.setGlobalSavedTOTALScore(-1);
            if(sharedLevel) {
                EventTracker.getInstance().trackEvent("LevelShared","Complete",sharedLevelCode,1);
            }
            else {
                PerfTracker.getInstance().registerLevelDone();
                EventTracker.getInstance().trackEvent("Level", "Complete", saves.getSavedTOTALGames() + "", 1);
            }
        } else {
            if(sharedLevel){
                EventTracker.getInstance().trackEvent("LevelShared","Failed",sharedLevelCode,1);
            }else{
                if(saves.getSavedTOTALGames()<50)
                    EventTracker.getInstance().trackEvent("Level", "Failed", saves.getSavedTOTALGames() + "", 1);
            }
            SoundManager.getInstance().playSound(4);
        }
        String textPopup = "\n"+String.format(
                getResources().getString(R.string.level_done),
                ((sharedLevel)?"#"+sharedLevelCode:""+level.getUIName()),
                pointsExpr);

        // The total games count grows only for ordinary levels.
        if(completed && !sharedLevel) {
            saves.setSavedTOTALGames(saves.getSavedTOTALGames() + 1);
        }

        int levelDoneTime =   2620;

        if(!completed) {
            textPopup = "\n" + getResources().getString(R.string.level_failure) + "\n";
            levelDoneTime = 1500;
        }

        PopupManager.showPopupAt(this, findViewById(R.id.main), textPopup, -1, 18, levelDoneTime, GAME_FONT, 0);
        handler.postDelayed(new Runnable() {
            public void run() {
                // A null level at that moment cancels the follow-up.
                if( level == null )
                {
                    return;
                }
                if (completed) {
                    // In an instant app with an offer ad due, the board is cleared and the tray
                    // hidden, and the ad is shown instead of moving on.
                    if (adHandler.isObbevelOfferAdsNeedToShow() && isInstant()) {
                        fieldLayout.removeAllViews();
                        figuresLayout.setVisibility(View.INVISIBLE);
                        showObbevelOfferAds();
                    } else {
                        levelComplete();
                    }
                } else {
                    // On failure the last player-placed figure returns to the tray and play
                    // continues on the same board.
                    restoreLastMove();
                }

            }
        },levelDoneTime);
    }

    /**
     * Unlocks the next level unless this one's share code was already solved, then starts the
     * next level. Online, a player who has neither signed in nor declined it is also signed in.
     * High scores are shown on levels where (level − 1) is a multiple of 10.
     */
    @Override
    public void levelComplete() {
        // The unlock and the "code=" flag below run only when the code was not solved before.
        boolean levelCompleted=false;
        if(!sharedLevel){
            if(currentLevelSharedCode!=null)
                levelCompleted = saves.getBooleanParam("code="+currentLevelSharedCode,false);
        }else{
            levelCompleted = saves.getBooleanParam("code="+sharedLevelCode,false);
        }
        if(!levelCompleted){
            GameData.getInstance().unlockLevel(level);
            if(sharedLevel || currentLevelSharedCode!=null)
                saves.setBooleanParam("code="+(sharedLevel ? sharedLevelCode : currentLevelSharedCode),true);
        }

        final boolean levelCompletedFinal = levelCompleted;
        // The next level is started inside isOnline's callback. A silent sign-in is started first
        // when online and the player has neither a full session nor a declined sign-in.
        isOnline(online -> {
            if (online && !(signedInAccount!=null&&user!=null||saves.getBooleanParam("SignInWasCancelled", false))) {
                signInSilently();
            }
            // Ordinary levels continue with LevelThread.getLevel(). A shared level returns to the
            // stored ordinary level through start(false).
            if(!sharedLevel)
                start(LevelThread.getLevel(),false);
            else
                start(false);
            // Levels that do not show the high-score dialog go to the rate, share and no-ads
            // prompt instead.
            if(!levelCompletedFinal && (Level.getLevel()-1) % 10 == 0){
                recordHandler.showHighScoreDialog();
            }else{
                RateShareNoAdsHandler.handleRateShare(saves, true, isInstant());
            }
        });

    }

    public String getPointsString(int points) {

        if (points == 0) {
            return "";
        } else if (points == 1) {
            return String.format(getResources().getString(R.string.point), points);
        } else if (points == 2 || points == 3 || points == 4) {
            return String.format(getResources().getString(R.string.points1), points);
        } else {
            return String.format(getResources().getString(R.string.points2), points);
        }
    }

    @Override
    public Drawable getResource(Type elemType) {
        // The ResourceHandler is created on demand, so drawables can be requested before
        // initCommonUtils.
        if (resHandler == null) {
            resHandler = new ResourceHandler(this);
        }
        return resHandler.getResource(elemType);
    }

    public ResourceHandler getResHandler() {
        return resHandler;
    }

    @Override
    public Drawable getResourceSpec(Type type, int srcNumb) {
        return null;
    }

    public static Bitmap toGrayscale(Bitmap src) {
        // Draws src through a zero-saturation colour matrix into a new ARGB_8888 bitmap of the
        // same size; src itself is left unchanged.
        Bitmap gray = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas cv = new Canvas(gray);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        cv.drawBitmap(src, 0, 0, paint);
        return gray;
    }



    private void restoreLastMove() {
        // Undoes only the most recent placement, and only when it was not set by a hint. With
        // nothing placed, index is −1 and only busy is cleared.
        int index = placedFiguresPoints.size() - 1;
        if (index > -1 && !placedFigures.get(index).isSetByHint()) {
            figureCells = placedFiguresPoints.remove(index);
            restoreCells(false);
            if(index > -1 && index<placedFigures.size() )
                figuresSet.add(placedFigures.remove(index));
            if(figureCells!=null)
                figureCells.clear();
            placedLayouts.remove(index).setVisibility(View.VISIBLE);
        }
        game.setBusy(false);
        notifyBoardAdater();
    }

    /**
     * figuresLayout is the tray row; fieldLayout is the board view that initGameField creates.
     */
    LinearLayout figuresLayout = null;
    RelativeLayout fieldLayout = null;

    int height = 0;

    /**
     * Stays -1 until initGameField sets it; setupGrid reads it before that first assignment.
     */
    int cellSize = -1;

    /**
     * figuresLayouts holds the tray slots in figuresHint order. figuresSet holds the figures not
     * on the board. figuresHint holds the figures not yet used by a hint.
     */
    ArrayList<FigureLayout> figuresLayouts = new ArrayList<>();
    ArrayList<Figure> figuresSet = new ArrayList<>();
    ArrayList<Figure> figuresHint = new ArrayList<>();

    @Override
    public View getMenuAddition(final Dialog dialog) {

        if(GameData.getInstance().getLevelNumber()<SHARE_GAMES_START)
            return super.getMenuAddition(dialog);

        // row for loading a shared level by its code
        LinearLayout lay = new LinearLayout(this);
        lay.setOrientation(LinearLayout.HORIZONTAL);
        lay.setGravity(Gravity.CENTER);

        AutoResizeTextViewNew shareLoadText = new AutoResizeTextViewNew(this);
        shareLoadText.setSingleLine(false);

        shareLoadText.setTextSize(200);
        shareLoadText.setText(R.string.share_load_text);
        shareLoadText.setTypeface(getDialogFont());
        shareLoadText.setTextColor(Color.WHITE);

        final EditText share_level_input = new EditText(this);
        share_level_input.setBackgroundResource(R.drawable.edittext_border);
        share_level_input.setSingleLine(true);
        share_level_input.setInputType(InputType.TYPE_CLASS_NUMBER);
        share_level_input.setTextColor(Color.WHITE);

        LinearLayout loadButtonLayout = new LinearLayout(this);
        loadButtonLayout.setGravity(Gravity.CENTER);
        loadButtonLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.button));

        AutoResizeTextViewNew loadButtonText = new AutoResizeTextViewNew(this);
        loadButtonText.setTextColor(Color.WHITE);
        loadButtonText.setText(R.string.share_load_button);
        loadButtonText.setTextSize(200);
        loadButtonText.setPadding(displayMetrics.widthPixels/100,0,displayMetrics.widthPixels/60,displayMetrics.widthPixels/100);
        loadButtonText.setTypeface(getDialogFont());
        loadButtonText.setGravity(Gravity.CENTER);

        loadButtonLayout.addView(loadButtonText,(int)(displayMetrics.widthPixels/6.5),displayMetrics.widthPixels/12);
        loadButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ShareDataHandler shareDataHandler = new ShareDataHandler(new ShareResultListener() {
                    @Override
                    public void notifyLevelLoaded(Object levelData, String code) {
                        if(levelData!=null){
                            EventTracker.getInstance().trackEvent("ShareLevel", "LoadLinkLevel", code, 1);
                            if(LevelsBuilder.restoreLevelFromString(levelData+"")!=null)
                                startShared(LevelsBuilder.restoreLevelFromString(levelData+""), code);
                            else{
                                DialogsHandler.showInfoDialog(R.string.level_loading, String.format(getResources().getString(R.string.level_loading_fail), code), R.string.dialog_ok, Gravity.CENTER);
                                start(false);
                            }
                        }
                    }

                    @Override
                    public void currentLevelShared(String code) {
                    }
                }, saves, GAME_NAME, null);
                // A code that returns no data does nothing here; a code whose data does not parse
                // shows the failure dialog and starts the usual level.
                shareDataHandler.loadSharedLevel(BoxBlocks.this, share_level_input.getText().toString());
            }
        });

        lay.addView(shareLoadText, displayMetrics.widthPixels/4, displayMetrics.widthPixels/14);
        lay.addView(new View(this),displayMetrics.widthPixels/70, displayMetrics.widthPixels/70);
        lay.addView(share_level_input, displayMetrics.widthPixels/5, displayMetrics.widthPixels/10);
        lay.addView(new View(this),displayMetrics.widthPixels/50, displayMetrics.widthPixels/50);
        lay.addView(loadButtonLayout, displayMetrics.widthPixels/6, displayMetrics.widthPixels/10);


        return lay;
    }

    Figure removed = null;

    boolean isUnlim = false;

    FirebaseFirestore db;
    FirebaseAuth mAuth;
    FirebaseUser user = null;
    GoogleSignInOptions signInOptions;
    GoogleSignInAccount signedInAccount = null;
    String uID;
    /**
     * Firestore document for uID. getDocument creates it on demand, and sign-out sets it back to
     * null.
     */
    private DocumentReference progress;

    /**
     * gameAlreadyStarted is set by startGame. signInStarted is set by the first signInSilently, so
     * onResume does not start the chain again.
     */
    boolean gameAlreadyStarted = false;
    boolean signInStarted = false;

    @Override
    protected void onStart() {
        super.onStart();
        // Caches the current Firebase user so onResume and signInSilently can tell whether a
        // Firebase session already exists.
        user = mAuth.getCurrentUser();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The sign-in and progress chain is started here only until the game has started, and only
        // once. Instant-app migration runs alongside it; the method itself returns early inside an
        // instant app.
        if( (signedInAccount==null || user==null ) && !gameAlreadyStarted && !signInStarted) {
            signInSilently();
            migrateDataFromInstantApp();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // A drag in progress is cancelled: the hidden tray slot comes back, the preview is cleared
        // and the drag view is detached, so no figure is left floating when the player returns.
        if(dragFigure!=null) {
            if(movingOrigialFigure!=null)
                movingOrigialFigure.setVisibility(View.VISIBLE);
            deselectCells();
            figureCells.clear();
            notifyBoardAdater();
            ViewGroup group = (ViewGroup) dragFigure.getParent();
            if(group!=null)
                group.removeView(dragFigure);
            dragFigure = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v("TestGame","onStop");
        // Progress is saved to Firestore and, inside an instant app, to the cookie only once the
        // game has started and while no ad is open.
        if(!isAdOpened() && gameAlreadyStarted) {
            storeDataFirestore();
            storeCookie();
        }
    }

    private void setViewFroPopups(GoogleSignInAccount account) { // view used to show the games popups
        GamesClient gamesClient = Games.getGamesClient(this.getContext(), account);
        View view = findViewById(android.R.id.content);
        gamesClient.setViewForPopups(view);
        gamesClient.setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    }

    private void startSignInIntent() {
        // Request code 10012 is handled in onActivityResult.
        GoogleSignInClient client = GoogleSignIn.getClient(getContext(), signInOptions);
        startActivityForResult(client.getSignInIntent(), 10012);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10012) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            System.out.println("TestGame!!!! google sign in result: " + result.getStatus());
            // On success the cancellation flag is cleared and progress loads: with the existing
            // Firebase user, after a Firebase sign-in with the server auth code, or from cache
            // when there is no code.
            if (result.isSuccess()) {
                saves.setBooleanParam("SignInWasCancelled", false);
                signedInAccount = result.getSignInAccount();
                setViewFroPopups(signedInAccount);
                System.out.println("TestGame!!!! signed in: success " + signedInAccount.getEmail());
                if(user != null) {
                    loadDataFirestore(user);
                } else {
                    if (signedInAccount.getServerAuthCode() != null && !signedInAccount.getServerAuthCode().isEmpty()) {
                        firebaseAuthWithGoogle(signedInAccount.getServerAuthCode());
                    } else {
                        loadDataFirestore(null);
                    }
                }
            } else {
                // Status 12501 is recorded as a cancellation, which makes later signInSilently
                // calls skip to cached progress until a successful interactive sign-in clears it.
                // Every failure loads cached progress.
                if(result.getStatus().getStatusCode() == 12501) {
                    saves.setBooleanParam("SignInWasCancelled", true);
                }
                if(result.getStatus().getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED) {
                    System.err.println("TestGame!!!! signed in: error  sign_in_required "  );
                }
                loadDataFirestore(null);
                System.err.println("TestGame!!!!+signed in: error " + result.getStatus().getStatusMessage());
            }
        }

        if(requestCode == 10013)
        {
            // Request 10013 retries the silent sign-in on RESULT_OK when either the account or the
            // Firebase user is missing.
            if(resultCode == Activity.RESULT_OK && (signedInAccount == null || user == null))
                signInSilently();
        }
    }

    @Override
    public boolean isInstant() {
            return InstantApps.getPackageManagerCompat(this).isInstantApp();
    }

    int sign_in_required_num = 0;

    private void signInSilently() {
        // Builds the options once, with a server auth code request, and then branches on past
        // refusal, the existing session and connectivity.
        signInStarted = true;
        System.out.println("TestGame!!! Start Sign in (cancelled) = "+saves.getBooleanParam("SignInWasCancelled", false));

        if( signInOptions == null ) {
            signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).
                                    requestServerAuthCode(getString(R.string.default_web_client_id)).
                                    build();
        }
        System.out.println("TestGame!!! SignInOptions:"+signInOptions.toString());

        // A player who declined sign-in goes straight to cached progress.
        if(saves.getBooleanParam("SignInWasCancelled", false)) {
            loadDataFirestore(null);
            return;
        }

        signedInAccount = GoogleSignIn.getLastSignedInAccount(this);
        // With both a Firebase user and a Google account that holds the needed scopes, progress
        // loads straight from the cloud.
        if (user != null && signedInAccount != null)
        {
            if(GoogleSignIn.hasPermissions(signedInAccount, signInOptions.getScopeArray()))
            {
                setViewFroPopups(signedInAccount);
                System.out.println("TestGame!!!! already signed in: " + signedInAccount.getEmail());
                loadDataFirestore(user);
            }
        }
        else
        {
            // Otherwise, when online, a silent sign-in is tried and its server auth code exchanged
            // for a Firebase credential; a failure opens the interactive sign-in screen. When
            // offline, progress loads with whatever Firebase user is cached.
            isOnline(online -> {
                if (online) {
                    GoogleSignInClient signInClient = GoogleSignIn.getClient(getContext(), signInOptions);
                    signInClient.silentSignIn().addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
                        @Override
                        public void onSuccess(GoogleSignInAccount googleSignInAccount) {
                            signedInAccount = googleSignInAccount;
                            setViewFroPopups(signedInAccount);
                            System.out.println("TestGame!!!! silent signed in: success " + signedInAccount.getEmail());
                            if (signedInAccount.getServerAuthCode() != null && !signedInAccount.getServerAuthCode().isEmpty()) {
                                firebaseAuthWithGoogle(signedInAccount.getServerAuthCode());
                            } else {
                                loadDataFirestore(null);
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            System.err.println("TestGame!!!!+silent signed in: failture");
                            startSignInIntent();
                        }
                    });
                } else {
                    System.err.println("TestGame!!!!+ disconnected");
                    loadDataFirestore(user);
                }
            });
        }
    }

    private void firebaseAuthWithGoogle(String token) {
        // Trades the server auth code for a Play Games credential. Both outcomes go on to load
        // progress: online with the user on success, from cache otherwise.
        if(token != null) {
            AuthCredential credential = PlayGamesAuthProvider.getCredential(token);
            mAuth.signInWithCredential(credential).addOnCompleteListener(BoxBlocks.this, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        user = mAuth.getCurrentUser();
                        System.out.println("TestGame!!!! signInWithCredential:success user = " + user.getUid());
                        loadDataFirestore(user);
                    } else {
                        System.err.println("TestGame!!!! signInWithCredential:failure" + task.getException());
                        loadDataFirestore(null);
                    }
                }
            });
        } else {
            loadDataFirestore(null);
        }
    }

    private void loadDataFirestore(FirebaseUser user) {
        // With no user an empty id is passed, which setUID ignores, so an earlier id survives.
        setUID(user!=null?user.getUid():"");
        // The instance is configured once, with on-disk persistence and an unlimited cache, before
        // its first read, since Firestore accepts settings only before it is used.
        if( db == null ) {
            db = FirebaseFirestore.getInstance();
            FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                    .setPersistenceEnabled(true)
                    .setCacheSizeBytes(FirebaseFirestoreSettings.CACHE_SIZE_UNLIMITED)
                    .build();
            db.setFirestoreSettings(settings);
        }

        // Every path of the sign-in chain ends here, and each branch below leads to startGame
        // unless the game is already running and no newer level was restored.
        if( user == null || getDocument() == null ) {
            System.out.println("TestGame!!! Load offline progress");
            loadOfflineDataFirestore();
        } else {
            System.out.println("TestGame!!! Load online progress");
            loadOnlineDataFirestore();
        }
    }

    private DocumentReference getDocument() {
        if( progress == null ) {
            // The document is created only for a non-empty id and then kept until sign-out.
            if( uID != null && !uID.isEmpty())
                progress = db.collection("users_game_progress").document(uID);
        }
        return progress;
    }

    private void setUID(String uid) {
        // Null or empty ids are ignored, so uID changes only to a real id; sign-out clears it
        // directly.
        if( uid != null && !uid.isEmpty()) {
            uID = uid;
        }
    }

    private void loadOnlineDataFirestore() {
        // Reads this user's progress document and merges it into the local saves.
        getDocument().get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                System.out.println("TestGame!!! Load online progress: success");
                boolean startNewGame = false;

                Progress progress = documentSnapshot.toObject(Progress.class);
                if (progress != null) {
                    // Cloud progress wins when it is at least as far as the local one: local 40
                    // and cloud 42 adopts 42 together with its score and stored level, while local
                    // 45 keeps the local data. Hints take the larger count, and the no-ads flag is
                    // adopted only while ads are not removed locally.
                    if (saves.getSavedTOTALGames() <= progress.getGameLevel()) {
                        saves.setSavedTOTALGames(progress.getGameLevel());
                        saves.setSavedTOTALScore(progress.getGameScore());
                        LevelsBuilder.storeLevel(saves, progress.getLevel());
                        startNewGame = true;
                    }
                    if(saves.getNumberOfHints()<=progress.getNumberOfHints())
                        saves.setNumberOfHints(progress.getNumberOfHints());

                    if(!saves.isAdRemoved()) {
                        NO_AD_NO_LINKS = progress.isNoAds();
                        saves.setAdRemoved(progress.isNoAds());
                    }
                }
                // The game is started again when cloud data replaced the level, even if it was
                // already running, so that level is loaded.
                if (!gameAlreadyStarted || startNewGame)
                    startGame();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                System.out.println("TestGame!!! Load online progress: failure "+e.getMessage());
                // A failed cloud read falls back to the local cache.
                loadOfflineDataFirestore();
            }
        });
    }

    private void loadOfflineDataFirestore() {
        // Reads the whole cached collection and uses the last document in the snapshot, then
        // applies the same merge rules as the online load.
        db.collection("users_game_progress").get(Source.CACHE).addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot querySnapshot) {
                System.out.println("TestGame!!! Load offline progress: success");
                boolean startNewGame = false;

                Progress progress = null;
                if(querySnapshot.getDocuments().size() > 0) {
                    progress = querySnapshot.getDocuments().get(querySnapshot.size() - 1).toObject(Progress.class);
                }

                if (progress != null) {
                    if (saves.getSavedTOTALGames() <= progress.getGameLevel()) {
                        saves.setSavedTOTALGames(progress.getGameLevel());
                        saves.setSavedTOTALScore(progress.getGameScore());
                        LevelsBuilder.storeLevel(saves, progress.getLevel());
                        startNewGame = true;
                    }
                    if(saves.getNumberOfHints()<=progress.getNumberOfHints())
                        saves.setNumberOfHints(progress.getNumberOfHints());

                    if(!saves.isAdRemoved()) {
                        NO_AD_NO_LINKS = progress.isNoAds();
                        saves.setAdRemoved(progress.isNoAds());
                    }
                }
                if( !gameAlreadyStarted || startNewGame)
                    startGame();
            }
            }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                System.out.println("TestGame!!! Load offline progress: failure "+e.getMessage());
                // Even when the cache cannot be read, the game still starts if it has not.
                if(!gameAlreadyStarted)
                    startGame();
            }
        });
    }

    private void storeDataFirestore() {
        Progress progress = null;
        // Writes only when there is an id, a Google account and a document, so signed-out players
        // save nothing to the cloud. The merge write is started without any listener for its
        // result.
        if( uID != null && signedInAccount != null && getDocument() != null ) {
            Log.v("TestGame","" + getDocument());
            progress = new Progress(GameData.getInstance().getLevelNumber(), LevelsBuilder.getStoredLevel(saves), saves.getSavedTOTALScore(), saves.getNumberOfHints(),NO_AD_NO_LINKS&&saves.isAdRemoved());
            Log.v("TestGame","" + progress);
            getDocument().set(progress, SetOptions.merge());
            Log.v("TestGame","set listenter");
        }
    }

    private Data createStoreData() {
        // Packs the same five progress fields and the Firebase id into a WorkManager Data map
        // under fixed keys.
        Data.Builder data = new Data.Builder();
        data.putInt("GameLevel",GameData.getInstance().getLevelNumber());
        data.putString("Level", LevelsBuilder.getStoredLevel(saves));
        data.putInt("GameScore",saves.getSavedTOTALScore());
        data.putInt("NumberOfHints",saves.getNumberOfHints());
        data.putBoolean("NoAds",NO_AD_NO_LINKS&&saves.isAdRemoved());
        data.putString("FirebaseUID",uID);
        return data.build();
    }


    @Override
    public void beforeQuit() {
        super.beforeQuit();
    }

    @Override
    public void showObbevelOfferAds() {
        super.showObbevelOfferAds();
    }

    private void migrateDataFromInstantApp() {

        // Runs only in the installed app. It reads the instant-app cookie, merges it with the same
        // rules as the cloud load, then clears it so the migration happens once. A cookie that
        // fails to deserialise is logged and left in place.
        if( !isInstant() ) {
            try {
                byte[] cookie = InstantApps.getPackageManagerCompat(this).getInstantAppCookie();
                if (cookie != null && cookie.length > 0) {
                    Progress progress = (Progress) convertFromBytes(cookie);
                    if (saves.getSavedTOTALGames() <= progress.getGameLevel()) {
                        saves.setSavedTOTALGames(progress.getGameLevel());
                        saves.setSavedTOTALScore(progress.getGameScore());
                        LevelsBuilder.storeLevel(saves, progress.getLevel());
                    }
                    if (saves.getNumberOfHints() <= progress.getNumberOfHints()) {
                        saves.setNumberOfHints(progress.getNumberOfHints());
                    }
                    if(!saves.isAdRemoved()) {
                        NO_AD_NO_LINKS = progress.isNoAds();
                        saves.setAdRemoved(progress.isNoAds());
                    }
                    InstantApps.getPackageManagerCompat(this).setInstantAppCookie(null);
                }
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private void storeCookie() {
        // Runs only inside an instant app. The serialised Progress is written only if it fits the
        // cookie's maximum size; otherwise nothing is stored.
        if( isInstant() ) {
            try {
                Progress progress = new Progress(GameData.getInstance().getLevelNumber(), LevelsBuilder.getStoredLevel(saves), saves.getSavedTOTALScore(), saves.getNumberOfHints(), NO_AD_NO_LINKS && saves.isAdRemoved());
                byte[] data = convertToBytes(progress);
                if (data.length <= InstantApps.getPackageManagerCompat(this).getInstantAppCookieMaxSize()) {
                    InstantApps.getPackageManagerCompat(this).setInstantAppCookie(data);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private byte[] convertToBytes(Object object) throws IOException {
        // Plain Java serialisation. A non-serialisable object makes writeObject throw
        // NotSerializableException, an IOException that storeCookie catches.
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             ObjectOutputStream out = new ObjectOutputStream(bos))
        {
            out.writeObject(object);
            return bos.toByteArray();
        }
    }

    private Object convertFromBytes(byte[] bytes) throws IOException, ClassNotFoundException {
        // Reads back one object written by convertToBytes; the caller casts it to Progress.
        try (ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
             ObjectInputStream in = new ObjectInputStream(bis)) {
            return in.readObject();
        }
    }

    @Override
    public void showAdNow() {
        // In an instant app, interstitials show only when the ad handler allows them.
        if(!isInstant() || adHandler.showInterstitialInInstantMode())
            super.showAdNow();
    }

    @Override
    public void showMenuDialogNew() {
        try {
            final DataProvider dataProvider = DataProvider.getInstance();
            ICommonHandler handler = dataProvider.getCommonHandler();

            final Dialog dialog = new Dialog(handler.getContext());
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.cancel();
                        return true;
                    }
                    return false;
                }
            });

            final String version = "v2.24";
            // displayMetrics is refreshed from the window each time the menu opens, and every size
            // below scales from its width.
            displayMetrics = new DisplayMetrics();
            ((Activity) handler.getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            final int width = displayMetrics.widthPixels;

            boolean dialogHasBanner = false;

            // Collects the labelled items for the text-size pass: play, settings, help, no-ads or
            // about, records, global scores and exit. Exactly seven are added, which fills the
            // array.
            Button[] buttons = new Button[7];

            dialog.setContentView(R.layout.dialog);

            // The menu is width·11/14·1.15 by width·10/9·1.15, with the integer steps first. On
            // 1080 px that is 11880/14 = 848, giving 975, and 1200, giving 1380.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (width * 11 / 14 * 1.15f),(int) (width * 10 / 9 * 1.15f));

            LinearLayout linearLayout = dialog.findViewById(R.id.scroll_linear);
            boolean adsRemoved = (saves.isAdRemoved() || NO_AD_NO_LINKS);
            // Each banner is bannerHeight tall (1080·8.8/36·1.15, about 303 px on 1080), and the
            // menu is pushed down by the number of banners times that height. The window then
            // takes the full screen height.
            if (adHandler.getBanners() != null && adHandler.getBanners().size() > 0 && !adsRemoved) {
                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                int bannerHeight = (int) (width*8.8/36*1.15f);

                layoutParams.setMargins(0, adHandler.getBanners().size()*bannerHeight, 0, 0);
                dialog.getWindow().setLayout((int) (width * 11 / 14 * 1.15f), ViewGroup.LayoutParams.MATCH_PARENT);
                LinearLayout.LayoutParams el_params = new LinearLayout.LayoutParams((int) (width * 11 / 14 * 1.15f),
                        bannerHeight
                );
                for (int i = 0; i < adHandler.getBanners().size(); i++) {
                    // Each banner is detached from its current parent first, because a view can
                    // have only one parent.
                    if(adHandler.getBanners().get(i).getParent()!=null) {
                        ((ViewGroup) adHandler.getBanners().get(i).getParent()).removeView(adHandler.getBanners().get(i));
                    }
                    linearLayout.addView(adHandler.getBanners().get(i),el_params);
                }

                dialogHasBanner = true;
            } else {
                dialog.getWindow().setLayout((int) (width * 11 / 14 * 1.15f), (int) (width * 10.2 / 9 * 1.15f));
            }


            layoutParams.gravity = Gravity.CENTER;

            dialog.getWindow().findViewById(R.id.menu).setLayoutParams(layoutParams);

            final AutoResizeTextViewNew title = dialog.findViewById(R.id.title);
            title.setTextSize(200);
            title.setTypeface(dataProvider.getCommonHandler().getDialogFont());
            title.setShadowLayer(0, 0, 0, 0);
            title.setGravity(Gravity.LEFT);
            layoutParams = new LinearLayout.LayoutParams(width*20/27, (int) ((width / 8)*1.15f));
            layoutParams.gravity = Gravity.LEFT;
            title.setLayoutParams(layoutParams);
            title.setPadding(width / 15, width / 50, width / 15, width / 40);

            final ImageView exit = dialog.findViewById(R.id.exit);
            layoutParams = new LinearLayout.LayoutParams(width / 15, width / 15);
            layoutParams.gravity = Gravity.CENTER;
            exit.setLayoutParams(layoutParams);
            exit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });


            int count = 0;

            Button menuPlay = dialog.findViewById(R.id.menu_play);
            menuPlay.setTypeface(dataProvider.getCommonHandler().getDialogFont());
            menuPlay.setGravity(Gravity.CENTER);
            menuPlay.setPadding(0, 0, 0, width / 144);
            buttons[count++] = menuPlay;
            // Inside the menu state, the play item explains duel rules instead of starting a new
            // game.
            if(inMenu) {
                menuPlay.setText(R.string.duel_menu_item);
                menuPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventTracker.getInstance().trackMenuEvent("DuelRule");
                        DialogsHandler.showDuelInfoDialog();
                        dialog.cancel();
                    }
                });
            } else {
                menuPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventTracker.getInstance().trackMenuEvent("NewGame");
                        dialog.cancel();
                        start(true);
                    }
                });
            }

            Button menuSettings = dialog.findViewById(R.id.menu_settings);
            menuSettings.setTypeface(dataProvider.getCommonHandler().getDialogFont());
            menuSettings.setGravity(Gravity.CENTER);
            buttons[count++] = menuSettings;

            final boolean finalHasBanner = dialogHasBanner;
            menuSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    EventTracker.getInstance().trackMenuEvent("Settings");
                    recordHandler.showSettingsDialog(BoxBlocks.this, finalHasBanner);
                }
            });

            Button menuHelp = dialog.findViewById(R.id.menu_help);
            menuHelp.setTypeface(dataProvider.getCommonHandler().getDialogFont());
            menuHelp.setGravity(Gravity.CENTER);
            buttons[count++] = menuHelp;
            menuHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    EventTracker.getInstance().trackMenuEvent("Help");
                    DialogsHandler.showInfoDialog(R.string.help, R.string.help_content, R.string.dialog_ok, finalHasBanner);
                }
            });

            Button menuBanners = dialog.findViewById(R.id.menu_about_noads);
            menuBanners.setTypeface(dataProvider.getCommonHandler().getDialogFont());
            menuBanners.setGravity(Gravity.CENTER);
            // The no-ads purchase item appears only while ads are shown; otherwise the same slot
            // opens the about dialog.
            if (!NO_AD_NO_LINKS && !saves.isAdRemoved()) {
                menuBanners.setText(R.string.menu_no_ads);
                buttons[count++] = menuBanners;
                menuBanners.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        purchaseNoAds();
                        EventTracker.getInstance().trackMenuEvent("NoAds");
                        dialog.cancel();
                    }
                });
            } else {
                menuBanners.setText(R.string.menu_about);
                menuBanners.setBackgroundResource(R.drawable.b_menu_no_fill2);
                menuBanners.setTextColor(Color.parseColor("#2e6fba"));
                buttons[count++] = menuBanners;
                menuBanners.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        EventTracker.getInstance().trackMenuEvent("About");
                        DialogsHandler.showAboutDialog(finalHasBanner);

                    }
                });
            }

            Button menuRecord = dialog.findViewById(R.id.menu_record);
            menuRecord.setTypeface(dataProvider.getCommonHandler().getDialogFont());
            menuRecord.setGravity(Gravity.CENTER);
            buttons[count++] = menuRecord;
            menuRecord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    EventTracker.getInstance().trackMenuEvent("Highscores");
                    recordHandler.showHighScoreDialog(finalHasBanner);
                }
            });

            Button menuGlobalManu = dialog.findViewById(R.id.menu_global);
            menuGlobalManu.setTypeface(dataProvider.getCommonHandler().getDialogFont());
            menuGlobalManu.setGravity(Gravity.CENTER);
            buttons[count++] = menuGlobalManu;
            menuGlobalManu.setText(getResources().getString(R.string.menu_global_scores).toUpperCase());
            menuGlobalManu.setSingleLine(true);
            menuGlobalManu.setLines(1);
            menuGlobalManu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    EventTracker.getInstance().trackMenuEvent("GlobalScores");
                    showRecords("classic", false, true);
                }
            });

            final TextView menuPrivacy = dialog.findViewById(R.id.menu_privacy);
            menuPrivacy.setTypeface(dataProvider.getCommonHandler().getDialogFont());
            menuPrivacy.setGravity(Gravity.CENTER);
            menuPrivacy.setPaintFlags(menuPrivacy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            menuPrivacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    try {
                        EventTracker.getInstance().trackMenuEvent("Privacy");
                        // The page opens only if some activity can handle it, and any exception is
                        // ignored.
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://studio.example/?page_id=583"));
                        menuPrivacy.setTextColor(Color.RED);
                        if (myIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(myIntent);
                        }
                    } catch (Exception e) {

                    }
                }
            });

            final TextView menuTOS = dialog.findViewById(R.id.menu_tos);
            menuTOS.setTypeface(dataProvider.getCommonHandler().getDialogFont());
            menuTOS.setGravity(Gravity.CENTER);
            menuTOS.setPaintFlags(menuPrivacy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            menuTOS.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    try {
                        EventTracker.getInstance().trackMenuEvent("ToS");
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://studio.example/?page_id=991"));
                        menuTOS.setTextColor(Color.RED);
                        if (myIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(myIntent);
                        }
                    } catch (Exception e) {

                    }
                }
            });

            Button menuExit = dialog.findViewById(R.id.menu_exit);
            menuExit.setTypeface(dataProvider.getCommonHandler().getDialogFont());
            menuExit.setGravity(Gravity.CENTER);
            buttons[count++] = menuExit;
            menuExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventTracker.getInstance().trackMenuEvent("Quit");
                    EventTracker.getInstance().trackEvent("Session", "Stop", "menu", 0);

                    // finish runs 50 ms after the quit events are tracked.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 50);
                }
            });


            Button menuShare = dialog.findViewById(R.id.menu_share);
            menuShare.setTypeface(dataProvider.getCommonHandler().getDialogFont());
            menuShare.setGravity(Gravity.CENTER);
            menuShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    EventTracker.getInstance().trackMenuEvent("Share");
                    EventTracker.getInstance().trackEvent(EventTracker.TrackerCategory.FEATURE, EventTracker.TrackerAction.REFER, EventTracker.TrackerLabel.ACCEPT, 1);
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    // The shared text is filled with the app name, the saved score counter and the
                    // package name.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.send_text), getText(R.string.app_name), saves.getSavedScore(), getPackageName()));
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("" + getText(R.string.send_subj), getText(R.string.app_name)));
                    try {
                        if (sendIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(Intent.createChooser(sendIntent, getText(R.string.send_to)));
                        }
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });

            Button menuRate = dialog.findViewById(R.id.menu_rate);
            menuRate.setTypeface(dataProvider.getCommonHandler().getDialogFont());
            menuRate.setGravity(Gravity.CENTER);
            menuRate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    EventTracker.getInstance().trackMenuEvent("Rate");
                    EventTracker.getInstance().trackEvent(EventTracker.TrackerCategory.FEATURE, EventTracker.TrackerAction.RATE, EventTracker.TrackerLabel.ACCEPT, 1);
                    Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                    try {
                        if (rateIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(rateIntent);
                        }
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
            LinearLayout.LayoutParams secondColumnParamsTwo = DialogSettings.setOneDialogParamsMenuLeft(displayMetrics);
            LinearLayout.LayoutParams secondColumnParams = DialogSettings.setOneDialogParamsMenuRight(displayMetrics);
            LinearLayout.LayoutParams firstColumnParamsTwo = DialogSettings.setTwoDialogParamsMenu(displayMetrics);

            menuPlay.setLayoutParams(firstColumnParamsTwo);
            menuSettings.setLayoutParams(secondColumnParams);
            menuHelp.setLayoutParams(secondColumnParamsTwo);
            menuBanners.setLayoutParams(secondColumnParams);
            menuRecord.setLayoutParams(secondColumnParamsTwo);
            menuGlobalManu.setLayoutParams(secondColumnParams);
            menuPrivacy.setLayoutParams(secondColumnParamsTwo);
            menuTOS.setLayoutParams(secondColumnParams);
            menuExit.setLayoutParams(secondColumnParamsTwo);
            menuShare.setLayoutParams(DialogSettings.setTwoDialogParamsMenuLeft(displayMetrics));
            menuRate.setLayoutParams(DialogSettings.setTwoDialogParamsMenuRight(displayMetrics));
            final SignInButton signInButton = dialog.findViewById(R.id.sign_in_button);
            signInButton.setStyle(SignInButton.SIZE_STANDARD, SignInButton.COLOR_DARK);
            final GoogleSignInButton signOutButton = dialog.findViewById(R.id.sign_out_button);
            // Sign-out saves progress first, while uID and the account are still set, then signs
            // out of Google. The Firebase session, uID, user and cached document are cleared at
            // once, and SignInWasCancelled is set, so no automatic sign-in happens until the
            // player signs in again.
            signOutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    storeDataFirestore();
                    GoogleSignInClient signInClient = GoogleSignIn.getClient(getContext(), signInOptions);
                    signInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            System.err.println("TestGame: sign out: success= " + task.isSuccessful());
                            signedInAccount = null;
                            signOutButton.setVisibility(View.GONE);
                            signInButton.setVisibility(View.VISIBLE);
                            sign_in_required_num=0;
                        }
                    });
                    if (mAuth != null) {
                        mAuth.signOut();
                    }
                    uID = null;
                    user = null;
                    progress = null;
                    saves.setBooleanParam("SignInWasCancelled", true);
                }
            });
            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    startSignInIntent();
                }
            });

            // Only one of the sign-in and sign-out buttons is visible, chosen by whether a Google
            // account is held.
            if (signedInAccount != null)
            {
                signInButton.setVisibility(View.GONE);
                signOutButton.setVisibility(View.VISIBLE);
            }
            else
            {
                signInButton.setVisibility(View.VISIBLE);
                signOutButton.setVisibility(View.GONE);
            }

            final AutoResizeTextViewNew versionCode = dialog.findViewById(R.id.version_code);
            versionCode.setTextSize(200);
            versionCode.setText(version);
            versionCode.setShadowLayer(0, 0, 0, 0);
            versionCode.setTypeface(dataProvider.getCommonHandler().getDialogFont());
            versionCode.setLayoutParams(new LinearLayout.LayoutParams((int) (width * 11 / 14 * 1.15f), (int) (width / 30 * 1.15f)));
            versionCode.setPadding(0, 0, width / 25, 0);
            versionCode.setGravity(Gravity.END);

            animateButton(menuPlay);
            animateButton(menuExit);
            animateButton(menuShare);
            animateButton(menuRate);
            animateButton(menuSettings);
            animateButton(menuHelp);
            animateButton(menuBanners);
            animateButton(menuRecord);
            animateButton(menuGlobalManu);

            // all menu items use the size that fits the longest label
            int counter = 0;
            int maxIndex = 0;

            // For example, if "GLOBAL SCORES" is the longest label, its fitted size is applied to
            // every item.
            for( int i = 0; i<count; i++ ){
                if( buttons[i].getText().length() > counter ) {
                    counter = buttons[i].getText().length();
                    maxIndex = i;
                }
            }

            float finalTextSize1 = getButtonTextSize(buttons[maxIndex]);
            menuPlay.setTextSize(finalTextSize1);
            menuSettings.setTextSize(finalTextSize1);
            menuBanners.setTextSize(finalTextSize1);
            menuHelp.setTextSize(finalTextSize1);
            menuRecord.setTextSize(finalTextSize1);
            // The terms and privacy links are not in the array, yet they get the same size.
            menuTOS.setTextSize(finalTextSize1);
            menuGlobalManu.setTextSize(finalTextSize1);
            menuExit.setTextSize(finalTextSize1);
            menuPrivacy.setTextSize(finalTextSize1);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);

            // Cancel and dismiss both make the header menu button clickable again.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(menu!=null)
                        menu.setClickable(true);
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if(menu!=null)
                        menu.setClickable(true);
                }
            });
            DialogsHandler.showDialogWithoutNovigation(dialog);
        }catch(NullPointerException e){
            e.printStackTrace();
        }
    }

    @Override
    public void userInactiveAction() {
        // Inactivity handling is skipped during the tutorial.
        if(isShowTutorial())
            return;
        super.userInactiveAction();
    }
}
