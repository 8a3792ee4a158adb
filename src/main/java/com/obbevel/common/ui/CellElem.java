package com.obbevel.common.ui;

import android.content.Context;

import com.obbevel.common.Game;

/**
 * A cell of a given type: a free cell on the board (LEVEL_x) or a square of a figure. Its image
 * is the game's drawable for the type.
 */
public class CellElem extends Cell {

    public CellElem(Context ctx, Game game, int row, int col, Type type) {
        super(ctx, game, row, col);
        // Without a game, handler or type the cell has no image.
        if (game != null && game.getHandler() != null && type != null) {
            setImage(game.getHandler().getResource(type));
        }
    }

    /**
     * Alpha (0 transparent .. 255 opaque) the image is drawn with, e.g. 150 for a preview.
     */
    public void setCustomAlpha(int alpha) {
        // Values outside 0..255 are clamped.
        imageAlpha = Math.max(0, Math.min(255, alpha));
        invalidate();
    }
}
