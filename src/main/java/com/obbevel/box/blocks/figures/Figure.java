/*
 * Holds a figure as a set of row/column cells and offers checks on it: matchFigure tests whether a
 * group of board cells fits this shape at a few nearby offsets, equalsToFigure compares two
 * figures cell by cell, and toSaveString with fromSaveString turn the cells into text and back.
 * The constructor creates the cell vector and then calls the subclass hook init, so a subclass can
 * replace or fill that vector first. genRandomFigure picks a size and the orthogonal flag from the
 * completed-levels count in GameData and leaves the building to RandomFigure. A spec type, when
 * set, takes the place of the color type in getSpecType.
 */
package com.obbevel.box.blocks.figures;

import com.obbevel.box.blocks.util.GameData;
import com.obbevel.common.ui.Type;
import com.obbevel.common.util.Point;

import java.util.Random;
import java.util.Vector;

public abstract class Figure {

    /**
     * The live cell list; getPoints and getMainPoints both return this same vector, so changes
     * made by a caller change the figure.
     */
    Vector<Point> points;

    /**
     * Shared by all figures for the random size choices in genRandomFigure.
     */
    static Random rand = new Random();

    /**
     * Null until setSpecType is called; while null, getSpecType falls back to getColorType.
     */
    Type specType;

    boolean setByHint = false;

    public Figure() {
        points = new Vector<Point>();
        // Runs after points is assigned, so init may use or replace it.
        init();
    }

    protected abstract void init();

    public int getColorImage() {
        return 0;
    }


    public Vector<Point> getMainPoints() {
        return points;
    }

    /**
     * Returns a new point whose row is the smaller of row and the least row in points, and
     * likewise for the column; the inputs are not changed.
     */
    private static Point getCloseToZeros(Vector<Point> points, int row, int col) {
        Point result = new Point(row, col);
        for (Point x : points) {
            if (x.getCol() < result.getCol())
                result.setCol(x.getCol());
            if (x.getRow() < result.getRow())
                result.setRow(x.getRow());
        }
        return result;
    }

    /**
     * Example: for this figure {(0,0),(0,1)} and cells {(3,5),(3,6)} with row 3 and col 5, the
     * corner is (3,5). Shifting the cells by it gives (0,0) and (0,1), and both are found, so the
     * count 2 equals the size and the result is true.
     */
    public boolean matchFigure(Vector<Point> points, int row, int col) {
        Point rightPoint = getCloseToZeros(points, row, col);
        if (countMatches(points, rightPoint.getRow(), rightPoint.getCol()) == points.size())
            return true;
        // Also tries the corner moved up by one or two rows and left by one or two columns, so the
        // cells may sit up to two steps inside the figure's corner; diagonal offsets are not
        // tried.
        if (countMatches(points, rightPoint.getRow() - 1, rightPoint.getCol()) == points.size())
            return true;
        if (countMatches(points, rightPoint.getRow() - 2, rightPoint.getCol()) == points.size())
            return true;
        if (countMatches(points, rightPoint.getRow(), rightPoint.getCol() - 1) == points.size())
            return true;
        if (countMatches(points, rightPoint.getRow(), rightPoint.getCol() - 2) == points.size())
            return true;
        return false;
    }

    /**
     * Counts pairs where a given cell minus the offset (oy rows, ox columns) equals a figure cell.
     * With distinct cells in both lists, each given cell adds at most one, so a sum equal to the
     * size means every given cell landed; the figure may still have more cells.
     */
    private int countMatches(Vector<Point> points, int oy, int ox) {
        int res = 0;
        for (Point x : points)
            for (Point y : this.points)
                if (x.getCol() - ox == y.getCol() && x.getRow() - oy == y.getRow())
                    res++;
        return res;
    }

    public Vector<Point> getPoints() {
        return points;
    }

    public int getVolume() {
        return points.size();
    }


    // figure size and shape variety grow with the number of completed levels
    public static Figure genRandomFigure() {

        // Below 15 completed levels every figure has 4 cells; below 150 it has 4 or 5.
        if (GameData.getInstance().getLevelsCompleted() < 15) {
            return RandomFigure.generate(4, true);
        } else if (GameData.getInstance().getLevelsCompleted() < 150) {
            return RandomFigure.generate(4 + rand.nextInt(2), true);
        } else if (GameData.getInstance().getLevelsCompleted() < 400) {
            int h = (4 + rand.nextInt(3));
            // h is 4 to 6; a 6 is kept only when nextInt(10) gives 0 or 1, otherwise it becomes 5.
            return RandomFigure.generate(h <= 5 || rand.nextInt(10) <= 1 ? h : 5, true);
        } else if (GameData.getInstance().getLevelsCompleted() < 1000) {
            int h = 3 + rand.nextInt(4);
            // A 3 is kept only when nextInt(100) gives 0 to 25; otherwise it becomes 4.
            if (h == 3 && rand.nextInt(100) > 25)
                h = 4;
            // Sizes above 5 are kept only when nextInt(100) is at most 25; otherwise they drop to
            // 5.
            return RandomFigure.generate(h <= 5 || rand.nextInt(100) <= 25 ? h : 5, true);
        } else if (GameData.getInstance().getLevelsCompleted() < 2000) {
            int h = 3 + rand.nextInt(5);
            if (h == 3 && rand.nextInt(100) > 25)
                h = 4;
            return RandomFigure.generate(h <= 5 || rand.nextInt(10) <= 2 ? h : 5, true);
        } else if (GameData.getInstance().getLevelsCompleted() < 4000) {
            int h = 3 + rand.nextInt(6);
            if (h == 3 && rand.nextInt(100) > 30)
                h = 4;
            return RandomFigure.generate(h <= 5 || rand.nextInt(100) <= 35 ? h : 5, true);
        } else if (GameData.getInstance().getLevelsCompleted() < 10000) {
            int h = 3 + rand.nextInt(6);
            if (h == 3 && rand.nextInt(100) > 35)
                h = 4;
            // From here on, figures may also grow through diagonal neighbours: orthogonalOnly is
            // true only when nextInt(10) is 2 or more, which is 8 cases in 10.
            return RandomFigure.generate(h <= 5 || rand.nextInt(10) <= 3 ? h : 5, rand.nextInt(10) >= 2);
        } else if (GameData.getInstance().getLevelsCompleted() < 15000) {
            int h = 3 + rand.nextInt(6);
            if (h == 3 && rand.nextInt(100) > 40)
                h = 4;
            // Orthogonal only in 6 of 10 cases; sizes above 5 are kept when nextInt(100) is at
            // most 45.
            return RandomFigure.generate(h <= 5 || rand.nextInt(100) <= 45 ? h : 5, rand.nextInt(10) >= 4);
        } else {
            int h = 3 + rand.nextInt(6);
            if (h == 3 && rand.nextInt(100) > 40)
                h = 4;
            // The test is reversed here: sizes 6 to 8 drop to 5 when nextInt(10) is above 4, so
            // they are kept in half the cases, and orthogonalOnly is true in 5 of 10.
            return RandomFigure.generate(h > 5 && rand.nextInt(10) > 4 ? 5 : h, rand.nextInt(10) >= 5);
        }
    }


    @Override
    public String toString() {
        return "Figure " + getVolume() + " points=" + getPoints();
    }

    /**
     * The base class reports BALL_0.
     */
    public Type getColorType() {
        return Type.BALL_0;
    }

    public Type getSpecType() {
        if (specType != null)
            return specType;
        return getColorType();
    }

    public void setSpecType(Type specType) {
        this.specType = specType;
    }

    // format: "row.col;" for every point
    public String toSaveString() {
        String r = "";
        for (Point p : points) {
            r += "" + p.getRow() + "." + p.getCol() + ";";
        }
        return r;
    }

    public static Figure fromSaveString(String save) {
        // Reads one "row.col" pair per ';' until no separator remains or at most one character is
        // left. Text after the last ';' is ignored, and a part that is not a number makes
        // Integer.parseInt throw NumberFormatException. Example: "0.0;1.0;" gives (0,0) and (1,0).
        int s = save.indexOf(";");
        Vector<Point> points = new Vector<Point>();
        while (s > -1 && save.length() > 1) {
            String p = save.substring(0, s);
            save = save.substring(save.indexOf(";") + 1);
            String r = p.substring(0, p.indexOf("."));
            String c = p.substring(p.indexOf(".") + 1);
            Point n = new Point(Integer.parseInt(r), Integer.parseInt(c));
            points.add(n);
            s = save.indexOf(";");
        }
        // The result is always a RandomFigure; the spec type and hint flag are not in the text and
        // come back unset.
        RandomFigure res = new RandomFigure();
        res.setPoints(points);
        return res;
    }

    public boolean equalsToFigure(Figure figure2) {
        // Order does not matter: the sizes must agree and each cell must have a match in figure2
        // through Point.equals.
        if (points.size() != figure2.getPoints().size()) {
            return false;
        }

        for (Point i : points) {
            boolean h = false;
            for (Point j : figure2.getPoints()) {
                if (i.equals(j)) {
                    h = true;
                }
            }
            if (!h) {
                return false;
            }
        }
        // Spec types are compared only when both figures have one set; if either is null, the
        // cells alone decide.
        if (specType != null && figure2.specType != null && !specType.equals(figure2.getSpecType())) {
            return false;
        }
        return true;
    }

    public boolean isSetByHint() {
        return setByHint;
    }

    public void setSetByHint(boolean setByHint) {
        this.setByHint = setByHint;
    }
}
