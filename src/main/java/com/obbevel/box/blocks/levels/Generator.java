/*
 * Builds puzzle levels: level numbers 0 to 2 come from LevelsBuilder, and later ones are
 * generated. Generation grows connected figures cell by cell and packs them into a square count
 * grid, where each new figure must touch those already placed, then trims the grid to its occupied
 * area. Each placement is kept as a Hint whose position is rewritten to match the trimmed grid.
 * Figure count, shapes and the choice among equally good positions come from one deterministic
 * draw sequence driven by the static counter nextInt; only the special Types come from
 * java.util.Random.
 */
package com.obbevel.box.blocks.levels;

import com.obbevel.box.blocks.figures.Figure;
import com.obbevel.box.blocks.figures.RandomFigure;
import com.obbevel.box.blocks.util.GameData;
import com.obbevel.common.ui.Type;
import com.obbevel.common.util.Point;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import static com.obbevel.common.ui.Type.BALL_1;
import static com.obbevel.common.ui.Type.BALL_2;
import static com.obbevel.common.ui.Type.BALL_3;
import static com.obbevel.common.ui.Type.BALL_4;
import static com.obbevel.common.ui.Type.BALL_5;
import static com.obbevel.common.ui.Type.BONUS_0;
import static com.obbevel.common.ui.Type.BONUS_1;
import static com.obbevel.common.ui.Type.BONUS_2;
import static com.obbevel.common.ui.Type.LEVEL_0;
import static com.obbevel.common.ui.Type.LEVEL_1;
import static com.obbevel.common.ui.Type.LEVEL_2;
import static com.obbevel.common.ui.Type.LEVEL_3;
import static com.obbevel.common.ui.Type.LEVEL_4;
import static com.obbevel.common.ui.Type.SHADOW;
import static java.lang.Math.E;

public class Generator {

    /**
     * Mutable position; the generator stores field coordinates here (x is the first array index,
     * the column), and convertField later swaps and shifts them in place.
     */
    public static class Pos {
        public int x, y;

        public Pos(int x, int y) {
            this.x = x;
            this.y = y;
        }

        void setX(int c) {
            this.x = c;
        }

        void setY(int c) {
            this.y = c;
        }

        @Override
        public String toString() {
            return "X=" + x + ",Y=" + y;
        }

        /**
         * Save form is "x.y", so Pos(3, 4) becomes "3.4"; fromSaveString splits at the first dot
         * to read it back.
         */
        public String toSaveString() {
            return x + "." + y;
        }

        public static Pos fromSaveString(String str) {
            String sa = str.substring(0, str.indexOf("."));
            String sb = str.substring(str.indexOf(".") + 1);
            return new Pos(Integer.parseInt(sa), Integer.parseInt(sb));
        }
    }

    public static Level generateNewLevel(int levelNumber) {
        return generateNewLevel(levelNumber, false);
    }

    /**
     * With forceRealGen false the shared draw counter is reset first, so the same inputs give the
     * same shapes and positions; true keeps the counter running.
     */
    public static Level generateNewLevel(int levelNumber, boolean forceRealGen) {

        try {
            if (levelNumber == 0) return LevelsBuilder.initLevel1();
            else if (levelNumber == 1) return LevelsBuilder.initLevel2();
            else if (levelNumber == 2) return LevelsBuilder.initLevel3();
            else {
                if (forceRealGen) {
                    return genLevelByData2(levelNumber);
                } else {
                    return genLevelByData(levelNumber);
                }
            }

        } catch (Exception e) {
            // Any exception, such as convertField receiving null hints, rebuilds with forceRealGen
            // true, so the retry draws new values instead of replaying the ones that failed.
            return generateNewLevel(levelNumber, true);
        }
    }

    private static Level genLevelByData(int levelNumber) {
        nextInt = 0;

        return genLevelByData2(levelNumber);
    }

    /**
     * Three stages, each on a fresh zeroed field: 100 attempts with the default count on a field
     * sized for it, 20 with fewer figures on 7x7, then one unchecked build with fewer still.
     */
    private static Level genLevelByData2(int levelNumber) {
        int figuresNum = getDefaultFiguresNum();
        int fSize = getMaxFieldSize(figuresNum);

        ArrayList<Figure> figures;
        int maxRetries = 100;
        for (int retries = 0; retries < maxRetries; retries++) {
            figures = genFigures(figuresNum, levelNumber);

            // Shallow copy taken before generateField removes each placed figure from figures, so
            // the Level keeps every figure.
            ArrayList<Figure> figuresClone = (ArrayList<Figure>) figures.clone();
            int[][] field = new int[fSize][fSize];
            ArrayList<Hint> hints = generateField(field, figures, false, levelNumber);

            // An empty list means every figure was placed; if generateField gave up, some remain
            // and the attempt is dropped.
            if (figures.size() == 0) {
                return new Level(convertField(field, hints), figuresClone, hints);
            }
            if (figures.size() > 0 && retries >= maxRetries - 1) break;
        }

        // Fall back to fewer figures on a 7x7 field
        figuresNum = figuresNum > 7 ? figuresNum - 3 : figuresNum - 1;

        // The count drops by three above 7 and by one otherwise, so 8 becomes 5 and 6 becomes 5.
        ArrayList<Figure> figures2;
        maxRetries = 20;
        for (int retries = 0; retries < maxRetries; retries++) {
            figures2 = genFigures(figuresNum, levelNumber);

            ArrayList<Figure> figuresClone = (ArrayList<Figure>) figures2.clone();
            int[][] field = new int[7][7];
            ArrayList<Hint> hints = generateField(field, figures2, false, levelNumber);

            if (figures2.size() == 0) {
                return new Level(convertField(field, hints), figuresClone, hints);
            }
            if (figures2.size() > 0 && retries >= maxRetries - 1) break;
        }

        // A second reduction, so 5 becomes 4 and 7 becomes 5.
        figuresNum = figuresNum > 6 ? figuresNum - 2 : figuresNum - 1;

        figures = genFigures(figuresNum, levelNumber);
        ArrayList<Figure> figuresClone = (ArrayList<Figure>) figures.clone();
        int[][] field = new int[7][7];
        // This attempt is not checked: if a figure does not fit, hints is null, convertField
        // throws and generateNewLevel starts over.
        ArrayList<Hint> hints = generateField(field, figures, false, levelNumber);
        return new Level(convertField(field, hints), figuresClone, hints);

    }

    /**
     * Centres the first figure, then places the rest from the end of the list backwards, so
     * remove(k) never shifts a figure not yet visited. Each placed figure leaves sourceFigures,
     * which is how callers detect success. On the first figure with no position it returns null,
     * leaving that figure and the unvisited ones in the list.
     */
    private static ArrayList<Hint> generateField(int[][] field, ArrayList<Figure> sourceFigures, boolean overlapAllow, int levelNumber) {
        ArrayList<Hint> hints = new ArrayList<>();
        Pos p = getInitPos(field, sourceFigures.get(0));
        if (p.x < 0 || p.y < 0) return null;
        addFigure(field, sourceFigures.get(0), p);
        hints.add(new Hint(sourceFigures.get(0), p));
        sourceFigures.remove(0);

        for (int k = sourceFigures.size() - 1; k >= 0; k--) {

            p = getBestPos(field, sourceFigures.get(k), overlapAllow, levelNumber);
            if (p == null || p.x < 0 || p.y < 0) return null;
            addFigure(field, sourceFigures.get(k), p);
            hints.add(new Hint(sourceFigures.get(k), p));
            sourceFigures.remove(k);
        }
        return hints;
    }

    /**
     * Keeps the anchors with the highest contact score. An entry needs score above 0, and later
     * ties must equal that positive best, so a figure is only placed touching earlier cells. Null
     * means no touching fit exists; ties are broken by the shared draw sequence.
     */
    private static Pos getBestPos(int[][] field, Figure fig, boolean allowOverlay, int levelNumber) {

        Vector<Pos> bestPos = new Vector<>();
        int bestScore = -1;

        for (int i = 0; i < field.length; i++) {
            for (int j = 0; j < field[i].length; j++) {
                int score = isCanFit(field, i, j, fig, allowOverlay);

                if (score > 0 && (score > bestScore || bestScore == -1)) {
                    bestPos.removeAllElements();
                    bestPos.add(new Pos(i, j));
                    bestScore = score;
                } else if (score != -1 && score == bestScore) {
                    bestPos.add(new Pos(i, j));
                }
            }
        }

        if (bestPos.size() == 0) {
            return null;
        }

        return bestPos.get(nextPseudoRandomFor(bestPos.size(), levelNumber));
    }

    /**
     * Returns -1 if any figure cell falls outside the square field or on a taken cell (count above
     * 0, or above 4 with overlap allowed); otherwise it sums each cell's contacts. Offsets from
     * generate are never negative, so only upper bounds are checked.
     */
    private static int isCanFit(int[][] field, int x, int y, Figure fig, boolean allowOverlay) {
        int fieldSize = field.length;
        int score = 0;

        for (Point p : fig.getPoints()) {
            if (p.getCol() + x >= fieldSize) return -1;
            if (p.getRow() + y >= fieldSize) return -1;
            if (allowOverlay && field[p.getCol() + x][p.getRow() + y] > 4)
                return -1;
            if (!allowOverlay && field[p.getCol() + x][p.getRow() + y] > 0)
                return -1;

            score += getScoreFor(field, p.getCol() + x, p.getRow() + y);

        }
        return score;
    }

    /**
     * Counts occupied orthogonal neighbours, 0 to 4; the tested figure is not on the field yet, so
     * only contact with placed figures counts. field.length bounds both axes, relying on the
     * square field.
     */
    private static int getScoreFor(int[][] field, int x, int y) {
        int score = 0;

        if (x - 1 >= 0) score = field[x - 1][y] > 0 ? score + 1 : score;
        if (y - 1 >= 0) score = field[x][y - 1] > 0 ? score + 1 : score;
        if (x + 1 < field.length) score = field[x + 1][y] > 0 ? score + 1 : score;
        if (y + 1 < field.length) score = field[x][y + 1] > 0 ? score + 1 : score;

        return score;
    }

    /**
     * Increments rather than sets, so each cell holds how many figures cover it; convertField maps
     * counts 1 to 5 to LEVEL_0 to LEVEL_4.
     */
    private static void addFigure(int[][] field, Figure fig, Pos pos) {
        for (Point p : fig.getPoints()) {
            field[pos.x + p.getCol()][pos.y + p.getRow()]++;
        }
    }

    /**
     * Centres by the largest offsets: on a 5x5 field, a figure reaching column 1 and row 3 gets
     * Pos(2, 1), covering columns 2 and 3 and rows 1 to 4.
     */
    private static Pos getInitPos(int[][] field, Figure fig) {
        Pos d = getFigureMaxX(fig);
        return new Pos((field.length - d.x) / 2, (field[0].length - d.y) / 2);
    }

    private static Pos getFigureMaxX(Figure fig) {
        int x = 0;
        int y = 0;
        for (Point p : fig.getPoints()) {
            if (p.getCol() > x) x = p.getCol();
            if (p.getRow() > y) y = p.getRow();
        }
        return new Pos(x, y);
    }

    /**
     * Turns the column-major grid f[column][row] into row-major Type rows without empty rows and
     * columns. rowsRemove counts only empty rows above the first occupied row, and
     * columnsRemoveFirst only empty columns left of the occupied area, because only those shift
     * hints. For example, a hint at column 1, row 2, with two rows and one column trimmed, ends at
     * Pos(0, 0).
     */
    private static ArrayList<ArrayList<Type>> convertField(int[][] f, ArrayList<Hint> hints) {
        ArrayList<ArrayList<Type>> t = new ArrayList<>();

        int rowsRemove = 0;
        int columnsRemoveFirst = 0;
        boolean firstRipped = true;

        for (int j = 0; j < f.length; j++) {
            ArrayList<Type> typesRow = new ArrayList<>();
            boolean rowCanBeRemoved = true;
            for (int k = 0; k < f[j].length; k++) {
                int cell = f[k][j];
                if (cell == 1) typesRow.add(LEVEL_0);
                else if (cell == 2) typesRow.add(LEVEL_1);
                else if (cell == 3) typesRow.add(LEVEL_2);
                else if (cell == 4) typesRow.add(LEVEL_3);
                else if (cell == 5) typesRow.add(LEVEL_4);
                else typesRow.add(SHADOW);

                if (f[k][j] > 0) {
                    rowCanBeRemoved = false;
                    firstRipped = false;
                }
            }
            if (!rowCanBeRemoved) {
                t.add(typesRow);
            } else if (firstRipped) {
                rowsRemove++;
            }
        }

        // Remove empty columns, counting those left of the occupied area
        if (t.size() > 0) {
            firstRipped = true;
            // Scans from the right so that remove(m) never shifts columns still to be checked.
            // firstRipped turns false at the first occupied column, so only empty columns seen
            // after it, on the left, are counted.
            for (int m = t.get(0).size() - 1; m > -1; m--) {
                boolean fieldCanBeCut = true;
                for (int k = 0; k < t.size(); k++) {
                    Type v = t.get(k).get(m);
                    if (v != SHADOW) {
                        fieldCanBeCut = false;
                        firstRipped = false;
                        break;
                    }
                }

                if (fieldCanBeCut) {
                    for (int k = 0; k < t.size(); k++) {
                        t.get(k).remove(m);
                    }
                    if (!firstRipped) {
                        columnsRemoveFirst++;
                    }
                }
            }
        }

        // Swap hint coordinates
        for (Hint hint : hints) {
            // Field positions are column, row; after the swap, x is the row and y the column of
            // the Type grid.
            int x = hint.getPos().x;
            hint.getPos().setX(hint.getPos().y);
            hint.getPos().setY(x);
        }
        // Shift hints by the removed rows and columns
        for (Hint hint : hints) {
            hint.getPos().setX(hint.getPos().x - rowsRemove);
            hint.getPos().setY(hint.getPos().y - columnsRemoveFirst);
        }

        return t;
    }


    /**
     * Each figure gets a distinct Type removed from a per-call copy of typesSupported, which
     * leaves the shared set unchanged. Counts reaching here are at most 8, the number of types.
     */
    private static ArrayList<Figure> genFigures(int fNum, int levelNumber) {
        Vector<Type> types = new Vector<>();
        types.addAll(typesSupported);

        ArrayList<Figure> figs = new ArrayList<>(fNum);
        Random r = new Random();
        for (int k = 0; k < fNum; k++) {
            Figure fig = genRandomFigure(levelNumber);
            Type type = types.remove(r.nextInt(types.size()));
            fig.setSpecType(type);
            figs.add(fig);
        }
        return figs;
    }

    /**
     * Under 5 completed levels the count is 3, under 15 it is 4, and under 30 it is 5. Under 100
     * it is 5 or 6, under 300 5 to 7, and otherwise 6 to 8. These draws advance the shared counter
     * too.
     */
    private static int getDefaultFiguresNum() {
        int completedLevels = GameData.getInstance().getLevelsCompleted();

        int num;
        if (completedLevels < 5) {
            num = 3;
        } else if (completedLevels < 15) {
            num = 4;
        } else if (completedLevels < 30) {
            num = 5;
        } else {
            if (completedLevels < 100) {
                num = nextPseudoRandomFor(2, completedLevels) + 5;
            } else if (completedLevels < 300) {
                num = nextPseudoRandomFor(3, completedLevels) + 5;
            } else {
                num = nextPseudoRandomFor(3, completedLevels) + 6;
            }
        }

        return num;
    }

    /**
     * Picks the cell count: 4 below 15 completed levels, 4 or 5 below 150. Later bands draw a
     * wider range, then raise a size equal to min to min + 1 and clamp a size above max to max,
     * each only when a further draw passes its threshold. Every draw shifts all later ones.
     */
    public static Figure genRandomFigure(int levelNumber) {
        int min = 4;
        int max;
        int res;

        if (GameData.getInstance().getLevelsCompleted() < 15) {
            res = 4;
            return generate(res, levelNumber);
        } else if (GameData.getInstance().getLevelsCompleted() < 150) {
            res = nextPseudoRandomFor(2, levelNumber) + min;
            return generate(res, levelNumber);
        }
        min = 4;
        max = 5;
        // Sizes above max are mostly clamped back to max
        if (GameData.getInstance().getLevelsCompleted() < 400) {
            res = nextPseudoRandomFor(3, levelNumber) + min;
            // res is 4 to 6; a 6 becomes 5 unless the draw from 0 to 9 is 0 or 1.
            res = res > max && (nextPseudoRandomFor(10, levelNumber) > 1) ? max : res;
        } else if (GameData.getInstance().getLevelsCompleted() < 1_000) {
            min = 3;
            max = 5;
            res = nextPseudoRandomFor(4, levelNumber) + min;
            // res 3 becomes 4 when a draw from 0 to 99 exceeds 25; a separate draw does the same
            // for clamping 6 to 5.
            res = res == min ? (nextPseudoRandomFor(100, levelNumber) > 25) ? min + 1 : res : res;
            res = res > max && (nextPseudoRandomFor(100, levelNumber) > 25) ? max : res;
        } else if (GameData.getInstance().getLevelsCompleted() < 2_000) {
            min = 3;
            max = 5;
            res = nextPseudoRandomFor(5, levelNumber) + min;
            res = res == min ? (nextPseudoRandomFor(100, levelNumber) > 25) ? min + 1 : res : res;
            res = res > max && (nextPseudoRandomFor(10, levelNumber) > 2) ? max : res;
        } else if (GameData.getInstance().getLevelsCompleted() < 4_000) {
            min = 3;
            max = 5;
            res = nextPseudoRandomFor(6, levelNumber) + min;
            res = res == min ? (nextPseudoRandomFor(100, levelNumber) > 30) ? min + 1 : res : res;
            res = res > max && (nextPseudoRandomFor(100, levelNumber) > 35) ? max : res;
        } else if (GameData.getInstance().getLevelsCompleted() < 10_000) {
            min = 3;
            max = 5;
            res = nextPseudoRandomFor(6, levelNumber) + min;
            res = res == min ? (nextPseudoRandomFor(100, levelNumber) > 35) ? min + 1 : res : res;
            res = res > max && (nextPseudoRandomFor(10, levelNumber) > 3) ? max : res;
        } else if (GameData.getInstance().getLevelsCompleted() < 15_000) {
            min = 3;
            max = 5;
            res = nextPseudoRandomFor(6, levelNumber) + min;
            res = res == min ? (nextPseudoRandomFor(100, levelNumber) > 40) ? min + 1 : res : res;
            res = res > max && (nextPseudoRandomFor(100, levelNumber) > 45) ? max : res;
        } else {
            min = 3;
            max = 5;
            res = nextPseudoRandomFor(6, levelNumber) + min;
            res = res == min ? (nextPseudoRandomFor(100, levelNumber) > 40) ? min + 1 : res : res;
            res = res > max && (nextPseudoRandomFor(100, levelNumber) > 4) ? max : res;
        }

        return generate(res, levelNumber);
    }

    /**
     * Starts from cell (0, 0) and adds one drawn free neighbour per step, so the shape has size
     * cells and is edge-connected. It then shifts the shape so the smallest row and column are 0.
     */
    public static Figure generate(int size, int levelNumber) {
        Vector<Point> v = new Vector<>();
        int minX, minY;
        minX = minY = 0;
        v.add(new Point(0, 0));
        for (int k = 1; k < size; k++) {
            Vector<Point> possiblePoints = getPossiblePoints(v);
            v.add(possiblePoints.get(nextPseudoRandomFor(possiblePoints.size(), levelNumber)));
        }

        Vector<Point> fVector = new Vector<>();

        for (Point p : v) {
            if (p.getCol() < minX) minX = p.getCol();
            if (p.getRow() < minY) minY = p.getRow();
        }
        for (Point p : v) {
            fVector.add(new Point(p.getRow() + minY * -1, p.getCol() + minX * -1));
        }

        RandomFigure fig = new RandomFigure();
        fig.setPoints(fVector);

        return fig;
    }

    /**
     * The window starts at the origin and grows to cover each point. While its span on an axis is
     * below MAXFigureSquareSize, it widens by one on each side per point, and neighbours outside
     * it are skipped. For the single cell (0, 0), all four neighbours qualify. A cell next to
     * several shape cells is listed once per neighbour, raising its odds.
     */
    private static Vector<Point> getPossiblePoints(Vector<Point> vector) {
        int minX, maxX, minY, maxY;
        minX = maxX = minY = maxY = 0;
        for (Point p : vector) {
            if (p.getRow() < minX) minX = p.getRow();
            if (p.getRow() > maxX) maxX = p.getRow();

            if (p.getCol() < minY) minY = p.getCol();
            if (p.getCol() > maxY) maxY = p.getCol();


            int w = maxX - minX + 1;
            if (w < MAXFigureSquareSize) {
                minX--;
                maxX++;
            }


            int h = maxY - minY + 1;
            if (h < MAXFigureSquareSize) {
                minY--;
                maxY++;
            }
        }

        Vector<Point> r = new Vector<>();
        for (Point p : vector) {
            if (p.getCol() - 1 >= minY) {
                r.add(new Point(p.getRow(), p.getCol() - 1));
            }
            if (p.getRow() - 1 >= minX) {
                r.add(new Point(p.getRow() - 1, p.getCol()));
            }
            if (p.getCol() + 1 <= maxY) {
                r.add(new Point(p.getRow(), p.getCol() + 1));
            }
            if (p.getRow() + 1 <= maxX) {
                r.add(new Point(p.getRow() + 1, p.getCol()));
            }
        }
        Vector<Point> toRemove = new Vector<>();

        for (Point p : r) {
            for (Point pin : vector) {
                if (p.getCol() == pin.getCol() && p.getRow() == pin.getRow()) {
                    toRemove.add(p);
                }
            }
        }
        r.removeAll(toRemove);

        return r;
    }

    public static Set<Type> typesSupported = new HashSet<>();

    static {
        typesSupported.add(BALL_1);
        typesSupported.add(BALL_2);
        typesSupported.add(BALL_3);
        typesSupported.add(BALL_4);
        typesSupported.add(BALL_5);
        typesSupported.add(BONUS_0);
        typesSupported.add(BONUS_1);
        typesSupported.add(BONUS_2);
    }

    private static final int MAXFigureSquareSize = 5;
    /**
     * Shared by every draw; genLevelByData resets it to 0, so the first value after that uses 1.
     */
    private static int nextInt = 123;

    /**
     * bound must be positive; the result is in 0..bound-1.
     */
    private static int nextPseudoRandomFor(int bound, int levelNumber) {

        int r = getNextPseudoRandInt(levelNumber);

        return r % bound;
    }

    // Takes three decimal digits of a square-root based value
    private static int getNextPseudoRandInt(int levelNumber) {
        nextInt++;

        double lpint = 2 + levelNumber + nextInt;
        double sqrSteps = Math.sqrt(lpint) + nextInt;
        double val = E * sqrSteps;
        double res = Math.sqrt(val);
        String str = "" + res;
        // The result is 0 to 999, since Integer.valueOf turns "042" into 42. Fewer than three
        // digits after the point makes substring throw, and generateNewLevel turns that into a
        // retry.
        String sRes = str.substring(str.indexOf(".") + 1, str.indexOf(".") + 4);
        return Integer.valueOf(sRes);
    }

    /**
     * Up to 4 figures use a 5x5 field, 5 use 6x6, 6 use 7x7, and more use 8x8.
     */
    private static int getMaxFieldSize(int figuresNum) {

        if (figuresNum <= 3)
            return 5;
        else if (figuresNum == 4) return 5;
        else if (figuresNum == 5) return 6;
        else if (figuresNum == 6) return 7;

        return 8;
    }
}
