package com.obbevel.common.dialogs;

import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * Layout parameters for dialog buttons. Every size is a fraction of the screen width in pixels,
 * like the dialogs themselves, so a button keeps its proportions on any device. A fresh object is
 * returned on every call, so callers may change its margins freely.
 */
public class DialogSettings {

    /** A one-column button: about 36% of the width wide and a third of that high. */
    private static int buttonWidth(DisplayMetrics dm) {
        // Multiplying before dividing keeps the integer result exact enough: 1080 px gives 1080 *
        // 13 / 36 = 390.
        return dm.widthPixels * 13 / 36;
    }

    private static int buttonHeight(DisplayMetrics dm) {
        // This is exactly a third of buttonWidth's ratio (13/108 = 13/36 / 3), so 1080 px gives
        // 130.
        return dm.widthPixels * 13 / 108;
    }

    /** Left button of a two-button row in the menu: wider gap on the outer (left) side. */
    public static LinearLayout.LayoutParams setOneDialogParamsMenuLeft(DisplayMetrics dm) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonWidth(dm), buttonHeight(dm));
        // The 1/108 inner margin of this button and of the right button add up to 1/54 between
        // them. On 1080 px that is 10 + 10 = 20, the gap that setTwoDialogParamsMenu adds to its
        // width.
        params.setMargins(dm.widthPixels / 54, dm.widthPixels / 100, dm.widthPixels / 108, dm.widthPixels / 100);
        params.gravity = Gravity.CENTER_VERTICAL;
        return params;
    }

    /** Right button of a two-button row in the menu: wider gap on the outer (right) side. */
    public static LinearLayout.LayoutParams setOneDialogParamsMenuRight(DisplayMetrics dm) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonWidth(dm), buttonHeight(dm));
        params.setMargins(dm.widthPixels / 108, dm.widthPixels / 100, dm.widthPixels / 54, dm.widthPixels / 100);
        params.gravity = Gravity.CENTER_VERTICAL;
        return params;
    }

    /** The single button of a one-button dialog, centred horizontally. */
    public static LinearLayout.LayoutParams setOneDialogParams(DisplayMetrics dm) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonWidth(dm), buttonHeight(dm));
        params.setMargins(0, dm.widthPixels / 50, 0, dm.widthPixels / 40);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        return params;
    }

    /**
     * A button of a dialog with a text field. Wide buttons take about 61% of the width (a single
     * button), narrow ones about 30% (two buttons side by side).
     */
    public static LinearLayout.LayoutParams setDialogParams(DisplayMetrics dm, boolean wide) {
        // The wide width is exactly twice the narrow one: 660 against 330 on 1080 px.
        int width = wide ? dm.widthPixels * 11 / 18 : dm.widthPixels * 11 / 36;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, dm.widthPixels / 9);
        params.setMargins(dm.widthPixels / 60, dm.widthPixels / 60, dm.widthPixels / 60, dm.widthPixels / 40);
        params.gravity = Gravity.CENTER;
        return params;
    }

    /**
     * A button of the newer dialogs (reward, share, rate): the one-column size with a larger gap
     * above and below. On a 1080 px wide screen that gives 390 x 130 with 24 px margins.
     */
    public static LinearLayout.LayoutParams setNewDialogParams(DisplayMetrics dm) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonWidth(dm), buttonHeight(dm));
        // The division is done in ints before the float multiply, so 1080 / 50 = 21 and 21 * 1.15
        // = 24.15, truncated to 24.
        int margin = (int) (dm.widthPixels / 50 * 1.15f);
        params.setMargins(dm.widthPixels / 108, margin, dm.widthPixels / 108, margin);
        params.gravity = Gravity.CENTER;
        return params;
    }

    /** A menu button spanning both columns (the two one-column buttons plus the gap between). */
    public static LinearLayout.LayoutParams setTwoDialogParamsMenu(DisplayMetrics dm) {
        // Two one-column buttons plus the 1/54 inner gap of a left/right pair, so a spanning
        // button lines up with such a row. On 1080 px that is 390 * 2 + 20 = 800.
        int width = buttonWidth(dm) * 2 + dm.widthPixels / 54;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, buttonHeight(dm));
        params.setMargins(dm.widthPixels / 54, dm.widthPixels / 100, dm.widthPixels / 54, dm.widthPixels / 100);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        return params;
    }

    /** Left one of the two smaller buttons of the last menu row (share / rate). */
    public static LinearLayout.LayoutParams setTwoDialogParamsMenuLeft(DisplayMetrics dm) {
        // This is four fifths of the normal height: 130 * 4 / 5 = 104 on 1080 px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonWidth(dm), buttonHeight(dm) * 4 / 5);
        params.setMargins(dm.widthPixels / 54, dm.widthPixels / 100, dm.widthPixels / 108, dm.widthPixels / 50);
        params.gravity = Gravity.CENTER_VERTICAL;
        return params;
    }

    /** Right one of the two smaller buttons of the last menu row (share / rate). */
    public static LinearLayout.LayoutParams setTwoDialogParamsMenuRight(DisplayMetrics dm) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonWidth(dm), buttonHeight(dm) * 4 / 5);
        params.setMargins(dm.widthPixels / 108, dm.widthPixels / 100, dm.widthPixels / 54, dm.widthPixels / 50);
        params.gravity = Gravity.CENTER_VERTICAL;
        return params;
    }
}
