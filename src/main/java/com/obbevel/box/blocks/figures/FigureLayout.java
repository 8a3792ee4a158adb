/*
 * A RelativeLayout that only stores a width given at construction and returns it through
 * getFigureWidth.
 */
package com.obbevel.box.blocks.figures;

import android.content.Context;
import android.widget.RelativeLayout;

public class FigureLayout extends RelativeLayout {

    int width;

    public FigureLayout(Context context, int width) {
        super(context);
        this.width = width;
    }

    public int getFigureWidth() {
        return width;
    }

}
