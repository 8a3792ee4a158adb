package com.obbevel.common;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.obbevel.common.level.Level;
import com.obbevel.common.sound.SoundType;
import com.obbevel.common.ui.Cell;
import com.obbevel.common.ui.Type;

/**
 * Callbacks a {@link Game} and its cells use to reach the game screen: board redraws, cell
 * clicks, drawables and sounds for cell types, and the end-of-level checks.
 */
public interface IGameHandler {

    Context getContext();

    void notifyBoardAdater();

    Type genRandomType();

    boolean processSingleClickDown(Cell cell);

    boolean processSingleClickCancel();

    boolean processSingleClickUp();

    boolean performTwoSelectAction(Cell cell1, Cell cell2);

    int getNextElems();

    Level getCurrentLevel();

    void skipTurn();

    void updateProgress(int percentage);

    void activateBonusDone(int quality);

    int getButtonWidth();

    int getButtonHeight();

    int getSoundResource(SoundType soundType);

    boolean checkSolutions(boolean animate);

    void levelComplete();

    /**
     * Takes the cell type only; getResourceSpec also takes a source number.
     */
    Drawable getResource(Type elemType);

    Drawable getResourceSpec(Type type, int srcNumb);
}
