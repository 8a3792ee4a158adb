/*
 * Builds five ImageViews in a horizontal row, each given a newly drawn star drawable. A tap on a
 * star stores its number as the rating, redraws every star in the on or off colour, and then fires
 * the bar's own click, so a listener set on the bar can read getRating().
 */
package com.obbevel.common.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of five stars. Tapping a star sets the rating to that star's number (1..5), fills the
 * stars up to it and then calls the OnClickListener set on the bar.
 */
public class CustomRatingBar extends LinearLayout {
    private static final int STARS = 5;
    /**
     * Filled and empty star colours.
     */
    private static final int COLOR_ON = Color.parseColor("#ffc107");
    private static final int COLOR_OFF = Color.parseColor("#c7ccd1");

    private final ImageView[] stars = new ImageView[STARS];
    /**
     * 0 until the first tap, so every star starts grey.
     */
    private float rating = 0;

    public CustomRatingBar(Context ctx) {
        super(ctx);
        init(ctx);
    }

    public CustomRatingBar(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        init(ctx);
    }

    private void init(Context ctx) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // 40 dp in pixels, e.g. 80 px at a density of 2.
        int size = (int) (40 * ctx.getResources().getDisplayMetrics().density);
        for (int i = 0; i < STARS; i++) {
            // A final copy for the listener below: star i reports rating i + 1.
            final int number = i + 1;
            ImageView star = new ImageView(ctx);
            star.setClickable(true);
            star.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setRating(number);
                    // The rating is already stored, so the bar's listener sees the new value.
                    performClick();
                }
            });
            stars[i] = star;
            addView(star, new LinearLayout.LayoutParams(size, size));
        }
        updateStars();
    }

    /**
     * Gives every star a width x height box.
     */
    public void updateSizeOfView(int width, int height) {
        for (ImageView star : stars) {
            // The cast holds because init added every star with LinearLayout.LayoutParams.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) star.getLayoutParams();
            lp.width = width;
            lp.height = height;
            star.setLayoutParams(lp);
        }
        requestLayout();
    }

    public float getRating() {
        return rating;
    }

    private void setRating(float rating) {
        // Keeps the rating within 0..5.
        this.rating = Math.max(0, Math.min(STARS, rating));
        updateStars();
    }

    private void updateStars() {
        for (int i = 0; i < STARS; i++) {
            // A rating of 3 fills stars 0, 1 and 2; a new drawable is made for each star on every
            // update.
            stars[i].setImageDrawable(createStar(i < rating ? COLOR_ON : COLOR_OFF));
            // Screen readers hear "1/5" to "5/5".
            stars[i].setContentDescription((i + 1) + "/" + STARS);
        }
    }

    /**
     * A five-pointed star on a 100 x 100 grid, scaled by the ShapeDrawable to the view's size.
     */
    private static ShapeDrawable createStar(int color) {
        Path path = new Path();
        double outer = 48;
        double inner = 20;
        // Ten points 36 degrees apart, alternating outer tips and inner corners, starting straight
        // up at -90 degrees.
        for (int i = 0; i < 10; i++) {
            double r = (i % 2 == 0) ? outer : inner;
            double angle = Math.PI / 5 * i - Math.PI / 2;
            float x = (float) (50 + r * Math.cos(angle));
            // The centre sits at y 52: the top tip lands at y 4 and the lower tips near y 90.8, so
            // the star sits about evenly in the box.
            float y = (float) (52 + r * Math.sin(angle));
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
        // The path is laid out in a 100 x 100 space, which the drawable scales to its bounds.
        ShapeDrawable d = new ShapeDrawable(new PathShape(path, 100, 100));
        d.getPaint().setColor(color);
        d.getPaint().setAntiAlias(true);
        d.setIntrinsicWidth(100);
        d.setIntrinsicHeight(100);
        return d;
    }
}
