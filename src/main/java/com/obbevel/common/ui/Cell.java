package com.obbevel.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.obbevel.common.Game;

/**
 * One square of a board or of a figure. It draws a background drawable over the whole cell and an
 * image drawable on top, inset by a fixed padding plus a percentage of the cell size.
 */
public abstract class Cell extends View {
    private final int row;
    private final int col;

    private Drawable bgImage;
    private Drawable image;
    private int padding = 0;
    private int paddingProc = 0;
    /** Alpha (0..255) the image is drawn with. */
    protected int imageAlpha = 255;

    public Cell(Context ctx, Game game, int row, int col) {
        super(ctx);
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    /**
     * Inset of the image in pixels on every side.
     */
    public void setPadding(int padding) {
        // Negative values are treated as 0.
        this.padding = Math.max(0, padding);
        invalidate();
    }

    /**
     * Extra inset of the image, as a percentage (0..49) of the smaller side of the cell.
     */
    public void setPaddingProc(int proc) {
        this.paddingProc = Math.max(0, Math.min(49, proc));
        invalidate();
    }

    public Drawable getImage() {
        return image;
    }

    public void setImage(Drawable d) {
        // The old drawable's callback is cleared only if it still points at this view.
        if (image != null && image != d && image.getCallback() == this) {
            image.setCallback(null);
        }
        image = d;
        if (d != null) {
            // The callback lets the drawable ask this view to redraw.
            d.setCallback(this);
        }
        invalidate();
    }

    public void setBGImage(Drawable d) {
        if (bgImage != null && bgImage != d && bgImage.getCallback() == this) {
            bgImage.setCallback(null);
        }
        bgImage = d;
        if (d != null) {
            d.setCallback(this);
        }
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this, invalidation requests from the image or background would not redraw the
        // cell.
        return who == image || who == bgImage || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        if (bgImage != null) {
            bgImage.setBounds(0, 0, w, h);
            bgImage.draw(canvas);
        }
        if (image != null) {
            // Example: padding 4, paddingProc 10 and a 100 x 80 cell give an inset of 4 + 80 * 10
            // / 100 = 12.
            int inset = padding + Math.min(w, h) * paddingProc / 100;
            // Capped at half the side so the bounds never invert.
            int left = Math.min(inset, w / 2);
            int top = Math.min(inset, h / 2);
            image.setBounds(left, top, w - left, h - top);
            int oldAlpha = image.getAlpha();
            image.setAlpha(imageAlpha);
            image.draw(canvas);
            // The drawable's own alpha is restored after the draw.
            image.setAlpha(oldAlpha);
        }
    }
}
