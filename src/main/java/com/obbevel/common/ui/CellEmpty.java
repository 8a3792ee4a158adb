package com.obbevel.common.ui;

import android.content.Context;

import com.obbevel.common.Game;

/**
 * A board cell filled by a placed figure. It has no image of its own; the caller gives it the
 * figure's colour with {@link #setBGImage}.
 */
public class CellEmpty extends Cell {

    /**
     * It never gets an image, so it shows only the background it is given.
     */
    public CellEmpty(Context ctx, Game game, int row, int col) {
        super(ctx, game, row, col);
    }
}
