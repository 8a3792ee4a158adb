package com.obbevel.box.blocks;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.obbevel.common.sound.SoundType;
import com.obbevel.common.ui.Type;

/**
 * Drawables for cell types and raw resources for sounds. Every call answers a new drawable, so a
 * cell may change its alpha or bounds freely.
 */
public class ResourceHandler {
    private final Context ctx;
    private final float density;

    public ResourceHandler(Context ctx) {
        this.ctx = ctx;
        // Read once, so the corner radius and stroke width follow the density the handler was
        // built with.
        this.density = ctx.getResources().getDisplayMetrics().density;
    }

    /**
     * Free board cells (LEVEL_0..LEVEL_4, and BALL_0, which the game uses for a cell freed by a
     * hint) share the free-cell look R.drawable.ball_0, the background BoxBlocks gives free cells.
     * SHADOW, a cell outside the playing area, is transparent. Figure types get one solid colour
     * each.
     */
    public Drawable getResource(Type type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case LEVEL_0:
            case LEVEL_1:
            case LEVEL_2:
            case LEVEL_3:
            case LEVEL_4:
            case BALL_0:
                // mutate() so a change to one cell's drawable does not reach the shared state of
                // the other free cells.
                return ctx.getResources().getDrawable(R.drawable.ball_0, ctx.getTheme()).mutate();
            case SHADOW:
            case EMPTY:
                // EMPTY draws nothing too; a transparent drawable keeps the result non-null for
                // the cell.
                return new ColorDrawable(Color.TRANSPARENT);
            default:
                return solid(colorOf(type));
        }
    }

    public int getSoundResource(SoundType t) {
        // A null type plays the same sound as PLACE and the default.
        if (t == null) {
            return R.raw.sound1;
        }
        switch (t) {
            case CLICK:
                return R.raw.sound2;
            case COMPLETE:
                return R.raw.sound3;
            case FAIL:
                return R.raw.sound4;
            case PLACE:
            default:
                return R.raw.sound1;
        }
    }

    /**
     * A rounded square filled with the colour, with a darker edge.
     */
    private Drawable solid(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(color);
        // A 4 dp corner, e.g. 12 px at density 3.
        d.setCornerRadius(4 * density);
        // The cast truncates, so density 2.75 gives 2 and density 0.75 gives 0; the max keeps the
        // edge at least 1 px wide.
        d.setStroke(Math.max(1, (int) density), darker(color));
        return d;
    }

    private static int darker(int color) {
        // Alpha is kept and each colour channel is scaled by 7/10 with integer division: 200
        // becomes 140, 255 becomes 178.
        return Color.argb(Color.alpha(color), Color.red(color) * 7 / 10, Color.green(color) * 7 / 10,
                Color.blue(color) * 7 / 10);
    }

    private static int colorOf(Type type) {
        // type is never null here, because getResource returns before calling this.
        switch (type) {
            // the figure colours the generator uses (Generator.typesSupported)
            case BALL_1: return Color.parseColor("#e84d4d"); // red
            case BALL_2: return Color.parseColor("#f5a623"); // orange
            case BALL_3: return Color.parseColor("#f8e71c"); // yellow
            case BALL_4: return Color.parseColor("#7ed321"); // green
            case BALL_5: return Color.parseColor("#4a90e2"); // blue
            case BONUS_0: return Color.parseColor("#9b59b6"); // purple
            case BONUS_1: return Color.parseColor("#1abc9c"); // teal
            case BONUS_2: return Color.parseColor("#ff6fb5"); // pink
            // other types, not produced by the current generator
            case BALL_6: return Color.parseColor("#8b572a");
            case BALL_7: return Color.parseColor("#50e3c2");
            case BALL_8: return Color.parseColor("#bd10e0");
            case BALL_9: return Color.parseColor("#417505");
            case BALL_10: return Color.parseColor("#d0021b");
            case BALL_11: return Color.parseColor("#f0c419");
            case BONUS_3: return Color.parseColor("#34495e");
            case BONUS_4: return Color.parseColor("#e67e22");
            case ROCK:
            case ROCK_ALTER: return Color.parseColor("#7f8c8d");
            default: return Color.parseColor("#bdc3c7"); // the *_ALTER variants
        }
    }
}
