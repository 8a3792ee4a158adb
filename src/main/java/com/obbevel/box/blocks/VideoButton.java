package com.obbevel.box.blocks;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbevel.common.ICommonHandler;
import com.obbevel.common.ObbevelActivity;
import com.obbevel.common.activity.DataProvider;
import com.obbevel.common.ui.AutoResizeTextViewNew;

/**
 * The shop's "one hint for a video" button: a play icon and a label on the video button
 * background. It shows whether a rewarded video is ready: ready -> full colour and "VIDEO",
 * not ready -> grey, half transparent and "NO VIDEO". The label shrinks to fit beside the icon.
 * update() reads the state from the running activity; when it changed, the listener set with
 * setOnCellsChangeListener is told (BoxBlocks' listener calls back onChange(), which redraws).
 */
public class VideoButton extends RelativeLayout {

    /**
     * A fixed id, so the label's RIGHT_OF rule can refer to the icon; it must stay unique within
     * this layout.
     */
    private static final int ICON_ID = 0x0b0b0001;

    private final ImageView icon;
    private final TextView label;
    private final Drawable background;
    private BoxBlocks.OnChangeListener onChangeListener;
    /**
     * videoReady is the state last read; shown is false until onChange has drawn that state.
     */
    private boolean videoReady = false;
    private boolean shown = false;

    public VideoButton(Context ctx) {
        super(ctx);
        // mutate() so the grey filter set in onChange stays on this button's background and no
        // other.
        background = getResources().getDrawable(R.drawable.b_menu_fill3_camera).mutate();
        setBackground(background);
        setClickable(true);

        icon = new ImageView(ctx);
        icon.setId(ICON_ID);
        icon.setImageDrawable(createPlayIcon());
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(icon, iconParams);

        label = new AutoResizeTextViewNew(ctx);
        label.setTextColor(Color.WHITE);
        label.setShadowLayer(3, -1, 2, Color.BLACK);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        labelParams.addRule(RelativeLayout.RIGHT_OF, ICON_ID);
        labelParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(label, labelParams);

        // The state is read before the first draw so it matches. No listener can be set yet inside
        // the constructor, so onChange is called directly.
        videoReady = readVideoReady();
        onChange();
    }

    /** A white "play" triangle, drawn in a 10x10 box and scaled to the icon's size. */
    private static Drawable createPlayIcon() {
        Path path = new Path();
        path.moveTo(2f, 1f);
        path.lineTo(9f, 5f);
        path.lineTo(2f, 9f);
        path.close();
        ShapeDrawable play = new ShapeDrawable(new PathShape(path, 10f, 10f));
        play.getPaint().setColor(Color.WHITE);
        play.getPaint().setAntiAlias(true);
        return play;
    }

    public void setOnCellsChangeListener(BoxBlocks.OnChangeListener listener) {
        this.onChangeListener = listener;
    }

    /**
     * Sizes the children: buttonHeight is the least height of the button, iconSize the side of
     * the play icon, textSize the label's text size in px (also used for the margins).
     */
    public void ensureVideoLayout(int buttonHeight, int iconSize, int textSize) {
        setMinimumHeight(buttonHeight);

        RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) icon.getLayoutParams();
        iconParams.width = iconSize;
        iconParams.height = iconSize;
        // The margins are a third of the text size, e.g. 48 px text gives 16 px on each outer
        // side.
        iconParams.leftMargin = textSize / 3;
        icon.setLayoutParams(iconParams);

        RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams) label.getLayoutParams();
        labelParams.rightMargin = textSize / 3;
        label.setLayoutParams(labelParams);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        requestLayout();
    }

    /** Whether the running activity has a rewarded video ready. */
    private boolean readVideoReady() {
        DataProvider dataProvider = DataProvider.getInstance();
        if (dataProvider == null) {
            return false;
        }
        ICommonHandler handler = dataProvider.getCommonHandler();
        if (!(handler instanceof ObbevelActivity)) {
            return false;
        }
        return ((ObbevelActivity) handler).isRewardedAdIsLoaded();
    }

    /**
     * Reads the video state again; when it changed (or was never shown) the change listener is
     * told, or without a listener the button redraws itself. Safe from any thread.
     */
    public void update() {
        // Views must be changed on the main thread, so a call from any other thread is re-posted
        // to it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(new Runnable() {
                @Override
                public void run() {
                    update();
                }
            });
            return;
        }
        boolean ready = readVideoReady();
        // Nothing changed and the state is already drawn: no redraw and no listener call.
        if (ready == videoReady && shown) {
            return;
        }
        videoReady = ready;
        // Cleared so the check below can tell whether the listener redrew through onChange. If it
        // did not, the button redraws here, so it is drawn once either way.
        shown = false;
        if (onChangeListener != null) {
            onChangeListener.onChange();
        }
        if (!shown) {
            onChange();
        }
    }

    /** Redraws the button for the current video state. */
    public void onChange() {
        if (videoReady) {
            background.setColorFilter(null);
            icon.clearColorFilter();
            label.setText(R.string.ads_video);
            setAlpha(1f);
        } else {
            ColorMatrix matrix = new ColorMatrix();
            // Saturation 0 turns the background and the icon grey; one filter object serves both.
            matrix.setSaturation(0);
            ColorMatrixColorFilter grey = new ColorMatrixColorFilter(matrix);
            background.setColorFilter(grey);
            icon.setColorFilter(grey);
            label.setText(R.string.ads_no_video);
            setAlpha(0.5f);
        }
        // Marks the state as drawn; update skips further work until the ready state changes.
        shown = true;
        invalidate();
    }

    /** True when the button shows a ready video. */
    public boolean isVideoReady() {
        return videoReady;
    }
}
