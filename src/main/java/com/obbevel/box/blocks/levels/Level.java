/*
 * Holds one level: the trimmed grid of Types as rows, the figures to place and their hints. Size,
 * display number and score are derived on demand.
 */
package com.obbevel.box.blocks.levels;

import com.obbevel.box.blocks.figures.Figure;
import com.obbevel.box.blocks.util.GameData;
import com.obbevel.common.ui.Type;

import java.util.ArrayList;

public class Level {
    ArrayList<ArrayList<Type>> types;
    ArrayList<Figure> figures;
    ArrayList<Hint> hints;

    public Level(ArrayList<ArrayList<Type>> types, ArrayList<Figure> figures, ArrayList<Hint> hints) {
        this.types = types;
        this.figures = figures;
        this.hints = hints;
    }

    public ArrayList<ArrayList<Type>> getTypes() {
        return types;
    }

    public ArrayList<Figure> getFigures() {
        return figures;
    }

    public ArrayList<Hint> getHints() {
        return hints;
    }

    public int getRows() {
        return types.size();
    }

    /**
     * Reads the first row's width, so the grid must have at least one row.
     */
    public int getCols() {
        return types.get(0).size();
    }


    /**
     * Static and 1-based, read from GameData rather than from this instance.
     */
    public static int getLevel() {
        return GameData.getInstance().getLevelNumber() + 1;
    }

    public int getScore() {
        return getScoreByFiguresNum();
    }

    /**
     * 3 or fewer figures give 1, 4 give 3, 5 give 7, rising to 400 for 10; any count above 10
     * falls through to 100.
     */
    private int getScoreByFiguresNum() {
        if (figures.size() <= 3) return 1;
        else if (figures.size() < 5) return 3;
        else if (figures.size() < 6) return 7;
        else if (figures.size() < 7) return 15;
        else if (figures.size() < 8) return 35;
        else if (figures.size() < 9) return 80;
        else if (figures.size() < 10) return 180;
        else if (figures.size() < 11) return 400;

        return 100;
    }

    public String getUIName() {
        return "" + getLevel();
    }
}
