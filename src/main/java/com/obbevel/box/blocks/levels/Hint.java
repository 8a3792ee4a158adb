/*
 * Pairs a figure with the Pos where the generator placed it, and saves or restores both as one
 * "figure:pos" string.
 */
package com.obbevel.box.blocks.levels;

import com.obbevel.box.blocks.figures.Figure;
import com.obbevel.box.blocks.levels.Generator.Pos;

public class Hint {
    Figure fig;
    Pos pos;


    public Hint(Figure fig, Pos pos) {
        this.fig = fig;
        this.pos = pos;
    }

    public void setPos(Pos p) {
        this.pos = p;
    }

    public Figure getFig() {
        return fig;
    }

    public Pos getPos() {
        return pos;
    }


    public String toSaveString() {
        return fig.toSaveString() + ":" + pos.toSaveString();
    }

    /**
     * Splits at the first colon, so a pos part "0.2" gives Pos(0, 2).
     */
    public static Hint fromSaveString(String save) {
        String s1 = save.substring(0, save.indexOf(":"));
        String s2 = save.substring(save.indexOf(":") + 1);
        return new Hint(Figure.fromSaveString(s1), Pos.fromSaveString(s2));
    }
}
