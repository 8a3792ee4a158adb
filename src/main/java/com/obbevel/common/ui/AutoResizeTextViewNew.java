/*
 * Shrinks the text to fit the view's box. Changes of text, size, padding or view size set a dirty
 * flag, and the next onLayout measures the inner box and calls resizeText. resizeText starts from
 * the remembered maximum size and multiplies it by a fixed step until fits() accepts it or a floor
 * is reached. fits() measures one line directly, and several lines with a StaticLayout built like
 * the TextView's own.
 */
package com.obbevel.common.ui;

import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView whose text size is an upper bound: when the text does not fit inside the view's box
 * (minus padding) the size is lowered step by step until it does. Views built in code are single
 * line by default (callers call setSingleLine(false) for wrapped text); inflated ones follow their
 * XML attributes.
 */
public class AutoResizeTextViewNew extends TextView {
    /**
     * Floor in pixels: below this the text is left too big rather than shrunk further.
     */
    private static final float MIN_TEXT_SIZE_PX = 6f;
    /**
     * Each try is 95% of the previous size.
     */
    private static final float STEP = 0.95f;

    /**
     * The requested size in pixels, the ceiling for every fit; it is kept apart from
     * getTextSize(), which resizeText lowers.
     */
    private float maxTextSizePx;
    /**
     * Set by every change that can alter the fit and cleared only once a fit has been computed.
     */
    private boolean needsResize = true;

    public AutoResizeTextViewNew(Context ctx) {
        this(ctx, true);
    }

    /**
     * @param singleLine whether the text is kept on one line (true for the other constructors).
     */
    public AutoResizeTextViewNew(Context ctx, boolean singleLine) {
        super(ctx);
        // The default or XML size becomes the ceiling.
        maxTextSizePx = getTextSize();
        setSingleLine(singleLine);
    }

    public AutoResizeTextViewNew(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        maxTextSizePx = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        // Converted to pixels, e.g. 20 sp at a scaled density of 2 gives a 40 px ceiling.
        maxTextSizePx = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
        super.setTextSize(unit, size);
        needsResize = true;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        needsResize = true;
        // Asks for a layout pass so that onLayout runs and the new text is fitted.
        requestLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            needsResize = true;
        }
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        needsResize = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed || needsResize) {
            // Compound padding also covers compound drawables, so the box is the space the text
            // really gets.
            int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
            resizeText(width, height);
        }
    }

    /**
     * Finds the largest size up to the requested one at which the text fits width x height.
     */
    private void resizeText(int width, int height) {
        CharSequence text = getText();
        if (text == null || text.length() == 0 || width <= 0 || height <= 0 || maxTextSizePx <= 0) {
            return;
        }
        // Cleared only after the guard, so an empty or not yet measured view is fitted on a later
        // layout.
        needsResize = false;

        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSizePx;
        // From a 40 px ceiling the tries are 40, 38, 36.1, 34.3 and so on, stopping at the first
        // size that fits or at 6.
        while (size > MIN_TEXT_SIZE_PX && !fits(text, paint, size, width, height)) {
            size = Math.max(MIN_TEXT_SIZE_PX, size * STEP);
        }
        // Changes under half a pixel are skipped, because setting a size starts another layout
        // pass.
        if (Math.abs(size - getTextSize()) > 0.5f) {
            // super keeps maxTextSizePx unchanged
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    private boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
        paint.setTextSize(size);
        // A single line cannot wrap, so the whole text width is compared with the box.
        if (getMaxLines() == 1) {
            Paint.FontMetrics fm = paint.getFontMetrics();
            // The line height follows includeFontPadding, as the TextView itself does.
            float lineHeight = getIncludeFontPadding() ? fm.bottom - fm.top : fm.descent - fm.ascent;
            return paint.measureText(text, 0, text.length()) <= width && lineHeight <= height;
        }
        Layout layout = buildLayout(text, paint, width);
        int maxLines = getMaxLines();
        // A maxLines of 0 or less puts no limit on the line count.
        if (maxLines > 0 && layout.getLineCount() > maxLines) {
            return false;
        }
        for (int i = 0; i < layout.getLineCount(); i++) {
            // A line can still be wider than the box when a single word cannot be broken.
            if (layout.getLineWidth(i) > width) {
                return false;
            }
        }
        return layout.getHeight() <= height;
    }

    @SuppressWarnings("deprecation")
    private Layout buildLayout(CharSequence text, TextPaint paint, int width) {
        // The builder exists from API 23; older systems use the constructor with the same
        // settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
                    .setIncludePad(getIncludeFontPadding())
                    .build();
        }
        return new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
    }
}
