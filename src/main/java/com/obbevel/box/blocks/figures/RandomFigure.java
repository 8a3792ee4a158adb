/*
 * Builds random connected figures. generate starts from one cell at (0,0), adds size-1 more cells,
 * each picked at random among the free neighbours of the cells so far, and then shifts all cells
 * so the smallest row and column are 0. getPossiblePoints supplies those neighbour candidates,
 * limited to a row and column range around the figure. setPoints fills a figure with given cells
 * for both generate and Figure.fromSaveString.
 */
package com.obbevel.box.blocks.figures;

import com.obbevel.common.util.Point;

import java.util.Random;
import java.util.Vector;

public class RandomFigure extends Figure {

    /**
     * The range width below which getPossiblePoints keeps widening its search window.
     */
    private static final int MAXFigureSquareSize = 5;

    @Override
    protected void init() {
        // Replaces the vector made by the Figure constructor with a new empty one.
        points = new Vector<Point>();
    }

    public void setPoints(Vector<Point> newPoints) {
        // Copies the elements into this figure's own vector, so the caller's vector is not kept,
        // though the Point objects are shared.
        points.clear();
        points.addAll(newPoints);
    }

    public static Figure generate(int size, boolean orthogonalOnly) {

        Vector<Point> points = new Vector<Point>();
        Point center = new Point(0, 0);
        Random r = new Random();
        points.add(center);
        // A size of 1 or less skips the loop and yields only the single cell (0,0).
        for (int i = 1; i < size; i++) {
            Vector<Point> a = getPossiblePoints(points, orthogonalOnly);
            // Candidates may repeat, so a cell next to several figure cells is more likely to be
            // picked.
            points.add(a.get(r.nextInt(a.size())));
        }
        // shift the figure so its smallest row and column are 0
        Vector<Point> mainPoints = new Vector<Point>();
        // Both start at 0, which is safe because (0,0) is always a cell. Example: cells (0,0),
        // (-1,0) and (-1,1) give sy -1 and sx 0, and become (1,0), (0,0) and (0,1).
        int sx = 0;
        int sy = 0;
        for (Point x : points) {
            if (x.getCol() < sx)
                sx = x.getCol();
            if (x.getRow() < sy)
                sy = x.getRow();
        }
        for (Point x : points) {
            mainPoints.add(new Point(x.getRow() + sy * (-1), x.getCol() + sx * (-1)));
        }
        RandomFigure ret = new RandomFigure();
        ret.setPoints(mainPoints);
        return ret;
    }

    // free neighbour cells of the figure; diagonals are added unless orthogonalOnly is set
    private static Vector<Point> getPossiblePoints(Vector<Point> points, boolean orthogonalOnly) {
        int minx = 0;
        int maxx = 0;
        int miny = 0;
        int maxy = 0;
        // The range starts at 0..0. After each point extends it, it widens by one on each side
        // while it spans fewer than MAXFigureSquareSize cells; for example, the single cell (0,0)
        // gives rows and columns -1..1.
        for (Point p : points) {
            if (p.getRow() < minx) {
                minx = p.getRow();
            }
            if (p.getRow() > maxx) {
                maxx = p.getRow();
            }
            if (p.getCol() < miny) {
                miny = p.getCol();
            }
            if (p.getCol() > maxy) {
                maxy = p.getCol();
            }
            if (maxx - minx + 1 < MAXFigureSquareSize) {
                minx--;
                maxx++;
            }
            if (maxy - miny + 1 < MAXFigureSquareSize) {
                miny--;
                maxy++;
            }
        }
        Vector<Point> res = new Vector<Point>();
        Vector<Point> sh = new Vector<Point>();
        for (Point p : points) {

            // A neighbour is offered only if it lies inside the range.
            if (p.getCol() - 1 >= miny) {
                res.add(new Point(p.getRow(), p.getCol() - 1));
            }
            if (p.getRow() - 1 >= minx) {
                res.add(new Point(p.getRow() - 1, p.getCol()));
            }
            if (p.getCol() + 1 <= maxy) {
                res.add(new Point(p.getRow(), p.getCol() + 1));
            }
            if (p.getRow() + 1 <= maxx) {
                res.add(new Point(p.getRow() + 1, p.getCol()));
            }
            if (!orthogonalOnly) {
                if (p.getCol() - 1 >= miny && p.getRow() - 1 >= minx) {
                    res.add(new Point(p.getRow() - 1, p.getCol() - 1));
                }
                if (p.getRow() - 1 >= minx && p.getCol() + 1 <= maxy) {
                    res.add(new Point(p.getRow() - 1, p.getCol() + 1));
                }
                if (p.getCol() + 1 <= maxy && p.getRow() + 1 <= maxx) {
                    res.add(new Point(p.getRow() + 1, p.getCol() + 1));
                }
                if (p.getRow() + 1 <= maxx && p.getCol() - 1 >= miny) {
                    res.add(new Point(p.getRow() + 1, p.getCol() - 1));
                }

            }
        }
        // sh collects the very candidate objects that coincide with figure cells, so removeAll
        // takes them out of res and only free cells remain.
        for (Point x : res) {
            for (Point k : points) {
                if (x.getCol() == k.getCol() && x.getRow() == k.getRow()) {
                    sh.add(x);
                }
            }
        }
        res.removeAll(sh);
        return res;
    }

}
