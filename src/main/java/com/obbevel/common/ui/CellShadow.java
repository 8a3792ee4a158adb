package com.obbevel.common.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.obbevel.common.Game;

/**
 * A blocked cell: part of the grid but outside the playing area, so no figure can cover it.
 * Without a background it shows the game's drawable for {@link Type#SHADOW}.
 */
public class CellShadow extends Cell {

    /**
     * Without a game or handler the cell stays blank.
     */
    public CellShadow(Context ctx, Game game, int row, int col) {
        super(ctx, game, row, col);
        if (game != null && game.getHandler() != null) {
            setBGImage(game.getHandler().getResource(Type.SHADOW));
        }
    }

    public CellShadow(Context ctx, Game game, int row, int col, Drawable background) {
        super(ctx, game, row, col);
        // With a null background this cell draws nothing.
        setBGImage(background);
    }
}
