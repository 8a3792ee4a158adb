/*
 * Builds the three fixed opening levels and saves and restores the current level through
 * SavesHandler. Each initLevel method builds a grid of LEVEL_0 and SHADOW cells, figures made of
 * point offsets, and hints that give a placement for each figure. Each figure gets a distinct
 * random type drawn from Generator.typesSupported. levelToString flattens a level into
 * comma-separated text, and restoreLevelFromString reads it back in the same order. restoreLevel
 * prefers that string, then an older per-key layout, and finally falls back to
 * LevelThread.getLevel.
 */
package com.obbevel.box.blocks.levels;

import com.obbevel.box.blocks.figures.Figure;
import com.obbevel.box.blocks.figures.RandomFigure;
import com.obbevel.common.saves.SavesHandler;
import com.obbevel.common.ui.Type;
import com.obbevel.common.util.Point;

import java.util.ArrayList;
import java.util.Random;
import java.util.Vector;

public class LevelsBuilder {
	private static final String PREFIX = "BoxBlocks.";
	/**
	 * This single key holds the whole level in the levelToString format.
	 */
	private static final String STRING_LEVEL = PREFIX + "LevelString";

	public static Level initLevel1() {
		// A 3x3 grid with a SHADOW centre leaves eight LEVEL_0 cells for two four-cell figures.
		ArrayList<Type> row1 = new ArrayList<Type>();
		row1.add(Type.LEVEL_0);
		row1.add(Type.LEVEL_0);
		row1.add(Type.LEVEL_0);

		ArrayList<Type> row2 = new ArrayList<Type>();
		row2.add(Type.LEVEL_0);
		row2.add(Type.SHADOW);
		row2.add(Type.LEVEL_0);

		ArrayList<ArrayList<Type>> table = new ArrayList<ArrayList<Type>>();
		table.add(row1);
		table.add(row2);
		// The clone makes the third row a separate list object from the first.
		table.add((ArrayList<Type>) row1.clone());

		ArrayList<Figure> figures = new ArrayList<Figure>();
		RandomFigure figure1 = new RandomFigure();
		Vector<Point> fig1 = new Vector<Point>();
		fig1.add(new Point(0, 0));
		fig1.add(new Point(0, 1));
		fig1.add(new Point(1, 1));
		fig1.add(new Point(2, 1));
		figure1.setPoints(fig1);

		RandomFigure figure2 = new RandomFigure();
		Vector<Point> fig2 = new Vector<Point>();
		fig2.add(new Point(0, 0));
		fig2.add(new Point(1, 0));
		fig2.add(new Point(2, 0));
		fig2.add(new Point(2, 1));
		figure2.setPoints(fig2);
		figures.add(figure2);
		figures.add(figure1);

		ArrayList<Hint> hint = new ArrayList<>();
		// Placed at (0,0), figure2 covers (0,0),(1,0),(2,0),(2,1). Placed at (0,1), figure1 covers
		// (0,1),(0,2),(1,2),(2,2). Together they fill every cell except the SHADOW centre.
		hint.add(new Hint(figure2, new Generator.Pos(0, 0)));
		hint.add(new Hint(figure1, new Generator.Pos(0, 1)));

		Vector<Type> postTypes = new Vector<Type>();
		// Each drawn type is removed from this copy, so figures get distinct types. This needs at
		// least as many supported types as figures, or nextInt(0) throws IllegalArgumentException.
		postTypes.addAll(Generator.typesSupported);
		Random rand = new Random();
		figure1.setSpecType(postTypes.remove(rand.nextInt(postTypes.size())));
		figure2.setSpecType(postTypes.remove(rand.nextInt(postTypes.size())));

		return new Level(table, figures, hint);
	}

	public static Level initLevel2() {
		// The top-right cell is SHADOW. Under the hints, figure1 at (0,0) covers
		// (0,0),(0,1),(1,0),(2,0), and the square at (1,1) covers the bottom-right 2x2 block.
		ArrayList<Type> row1 = new ArrayList<Type>();
		row1.add(Type.LEVEL_0);
		row1.add(Type.LEVEL_0);
		row1.add(Type.SHADOW);

		ArrayList<Type> row2 = new ArrayList<Type>();
		row2.add(Type.LEVEL_0);
		row2.add(Type.LEVEL_0);
		row2.add(Type.LEVEL_0);

		ArrayList<ArrayList<Type>> table = new ArrayList<ArrayList<Type>>();
		table.add(row1);
		table.add(row2);
		table.add((ArrayList<Type>) row2.clone());

		ArrayList<Figure> figures = new ArrayList<Figure>();
		RandomFigure figure1 = new RandomFigure();
		Vector<Point> fig1 = new Vector<Point>();
		fig1.add(new Point(0, 0));
		fig1.add(new Point(0, 1));
		fig1.add(new Point(1, 0));
		fig1.add(new Point(2, 0));
		figure1.setPoints(fig1);
		figures.add(figure1);

		RandomFigure figure2 = new RandomFigure();
		Vector<Point> fig2 = new Vector<Point>();
		fig2.add(new Point(1, 0));
		fig2.add(new Point(0, 0));
		fig2.add(new Point(1, 1));
		fig2.add(new Point(0, 1));
		figure2.setPoints(fig2);
		figures.add(figure2);

		Vector<Type> postTypes = new Vector<Type>();
		postTypes.addAll(Generator.typesSupported);
		Random rand = new Random();
		figure1.setSpecType(postTypes.remove(rand.nextInt(postTypes.size())));
		figure2.setSpecType(postTypes.remove(rand.nextInt(postTypes.size())));

		ArrayList<Hint> hint = new ArrayList<>();
		hint.add(new Hint(figure1, new Generator.Pos(0, 0)));
		hint.add(new Hint(figure2, new Generator.Pos(1, 1)));

		return new Level(table, figures, hint);
	}

	public static Level initLevel3() {
		// A 3x4 grid of twelve LEVEL_0 cells. The hints place the two squares side by side over
		// rows 0 and 1, and the line of four along row 2.
		ArrayList<Type> row1 = new ArrayList<Type>();
		row1.add(Type.LEVEL_0);
		row1.add(Type.LEVEL_0);
		row1.add(Type.LEVEL_0);
		row1.add(Type.LEVEL_0);

		ArrayList<ArrayList<Type>> table = new ArrayList<ArrayList<Type>>();
		table.add(row1);
		table.add((ArrayList<Type>) row1.clone());
		table.add((ArrayList<Type>) row1.clone());

		ArrayList<Figure> figures = new ArrayList<Figure>();
		RandomFigure figure1 = new RandomFigure();
		Vector<Point> fig1 = new Vector<Point>();
		fig1.add(new Point(0, 0));
		fig1.add(new Point(0, 1));
		fig1.add(new Point(0, 2));
		fig1.add(new Point(0, 3));
		figure1.setPoints(fig1);
		figures.add(figure1);

		RandomFigure figure2 = new RandomFigure();
		Vector<Point> fig2 = new Vector<Point>();
		fig2.add(new Point(1, 0));
		fig2.add(new Point(0, 0));
		fig2.add(new Point(1, 1));
		fig2.add(new Point(0, 1));
		figure2.setPoints(fig2);
		figures.add(figure2);

		RandomFigure figure3 = new RandomFigure();
		Vector<Point> fig3 = new Vector<Point>();
		fig3.add(new Point(1, 0));
		fig3.add(new Point(0, 0));
		fig3.add(new Point(1, 1));
		fig3.add(new Point(0, 1));
		figure3.setPoints(fig3);
		figures.add(figure3);

		Vector<Type> postTypes = new Vector<Type>();
		postTypes.addAll(Generator.typesSupported);
		Random rand = new Random();
		figure1.setSpecType(postTypes.remove(rand.nextInt(postTypes.size())));
		figure2.setSpecType(postTypes.remove(rand.nextInt(postTypes.size())));
		figure3.setSpecType(postTypes.remove(rand.nextInt(postTypes.size())));

		ArrayList<Hint> hint = new ArrayList<>();
		hint.add(new Hint(figure3, new Generator.Pos(0, 0)));
		hint.add(new Hint(figure2, new Generator.Pos(0, 2)));
		hint.add(new Hint(figure1, new Generator.Pos(2, 0)));

		return new Level(table, figures, hint);
	}

	public static void storeLevel(SavesHandler prefs, Level level) {
		// Serializes the level; the overload below stores a string that is already serialized.
		prefs.setStringParam(STRING_LEVEL, levelToString(level));
	}

	public static void storeLevel(SavesHandler prefs, String level) {
		prefs.setStringParam(STRING_LEVEL, level);
	}

	public static String getStoredLevel(SavesHandler prefs) {
		// Returns an empty string when no level is stored.
		return prefs.getStringParam(STRING_LEVEL, "");
	}

	public static Level restoreLevel(SavesHandler prefs) {
		if (prefs.getStringParam(STRING_LEVEL, null) != null) {
			String levelSt = prefs.getStringParam(STRING_LEVEL, null);
			// The saved string is cleared before parsing, so it is used only once. A string that
			// cannot be parsed makes this method return null.
			prefs.setStringParam(STRING_LEVEL, null);
			return restoreLevelFromString(levelSt);
		}

		// Older layout with one key per value; x of -1 means nothing was stored, so a new level is
		// obtained instead.
		int x = prefs.getIntParam(PREFIX + "x", -1);
		int y = prefs.getIntParam(PREFIX + "y", -1);
		int c = prefs.getIntParam(PREFIX + "c", -1);

		if (x == -1) {
			return LevelThread.getLevel();
		}

		ArrayList<ArrayList<Type>> table = new ArrayList<ArrayList<Type>>();
		ArrayList<Figure> figures = new ArrayList<Figure>();

		for (int i = 0; i < x; i++) {
			ArrayList<Type> row = new ArrayList<>(y);
			for (int j = 0; j < y; j++) {
				// Each cell's type name is stored under a key of the form type.row.col.
				row.add(Type.getTypeByName(prefs.getStringParam(PREFIX + "type." + i + "." + j, null)));
			}

			table.add(row);
		}

		for (int i = 0; i < c; i++) {
			RandomFigure figure = new RandomFigure();
			Vector<Point> fig = new Vector<>();
			Type t = Type.getTypeByName(prefs.getStringParam(PREFIX + "figure." + i + ".type", null));
			figure.setSpecType(t);
			int count = prefs.getIntParam(PREFIX + "figure." + i + ".pointssize", 0);
			for (int j = 0; j < count; j++) {
				int rRow = prefs.getIntParam(PREFIX + "figure." + i + ".points." + j + ".row", 0);
				int rCol = prefs.getIntParam(PREFIX + "figure." + i + ".points." + j + ".col", 0);
				fig.add(new Point(rRow, rCol));
			}

			figure.setPoints(fig);
			figures.add(figure);
		}

		// This layout stores no hints, so the level gets an empty hint list.
		return new Level(table, figures, new ArrayList<Hint>());
	}

	public static String levelToString(Level level) {
		ArrayList<ArrayList<Type>> type = level.getTypes();
		ArrayList<Figure> figures = level.getFigures();

		// The column count comes from the first row, so all rows are written with that width.
		int x = type.size();
		int y = type.get(0).size();
		int c = figures.size();

		// The layout is rows, cols and figure count, then the cell type names row by row, then for
		// each figure its type name, point count and row,col pairs, then the hint count and hints.
		// For example, a 1x2 LEVEL_0 grid with one two-point figure begins
		// "1,2,1,LEVEL_0,LEVEL_0,<type>,2,0,0,0,1,".
		String ret = x + ",";
		ret = ret + y + ",";
		ret = ret + c + ",";

		for (int i = 0; i < x; i++) {
			for (int j = 0; j < y; j++) {
				ret = ret + type.get(i).get(j).name() + ",";
			}
		}

		for (int i = 0; i < c; i++) {
			Figure f = figures.get(i);
			Vector<Point> points = f.getPoints();
			ret = ret + f.getSpecType().name() + ",";
			ret = ret + points.size() + ",";
			for (int j = 0; j < points.size(); j++) {
				ret = ret + points.get(j).getRow() + ",";
				ret = ret + points.get(j).getCol() + ",";
			}
		}

		// When hints are null the hint section is left out entirely, and restoring such a string
		// gives null hints.
		if (level.getHints() != null) {
			ret = ret + level.getHints().size() + ",";
			for (int i = 0; i < level.getHints().size(); i++) {
				// Each hint ends with '^', and restore splits on it, so a hint's save string must
				// not contain '^'.
				ret = ret + level.getHints().get(i).toSaveString() + "^";
			}
		}
		return ret;
	}

	public static Level restoreLevelFromString(String levelSt) {
		// Each field is cut off at the next comma and removed from the front. A missing comma or a
		// bad number throws, and the outer catch turns that into a null result.
		try {
			int x = Integer.parseInt(levelSt.substring(0, levelSt.indexOf(",")));
			levelSt = levelSt.substring(levelSt.indexOf(",") + 1);
			int y = Integer.parseInt(levelSt.substring(0, levelSt.indexOf(",")));
			levelSt = levelSt.substring(levelSt.indexOf(",") + 1);
			int c = Integer.parseInt(levelSt.substring(0, levelSt.indexOf(",")));
			levelSt = levelSt.substring(levelSt.indexOf(",") + 1);
			if (x == -1) {
				return null;
			}

			ArrayList<ArrayList<Type>> table = new ArrayList<ArrayList<Type>>();
			ArrayList<Figure> figures = new ArrayList<Figure>();

			for (int i = 0; i < x; i++) {
				ArrayList<Type> row = new ArrayList<>(y);
				for (int j = 0; j < y; j++) {
					String tSt = levelSt.substring(0, levelSt.indexOf(","));
					levelSt = levelSt.substring(levelSt.indexOf(",") + 1);
					Type t = Type.getTypeByName(tSt);
					row.add(t);
				}

				table.add(row);
			}

			for (int i = 0; i < c; i++) {
				RandomFigure figure = new RandomFigure();
				Vector<Point> fig = new Vector<>();
				String tSt = levelSt.substring(0, levelSt.indexOf(","));
				Type t = Type.getTypeByName(tSt);
				levelSt = levelSt.substring(levelSt.indexOf(",") + 1);
				figure.setSpecType(t);

				String sizeSt = levelSt.substring(0, levelSt.indexOf(","));
				int size = Integer.parseInt(sizeSt);
				levelSt = levelSt.substring(levelSt.indexOf(",") + 1);
				for (int j = 0; j < size; j++) {
					String rRowSt = levelSt.substring(0, levelSt.indexOf(","));
					levelSt = levelSt.substring(levelSt.indexOf(",") + 1);
					int rRow = Integer.parseInt(rRowSt);

					String rColSt = levelSt.substring(0, levelSt.indexOf(","));
					levelSt = levelSt.substring(levelSt.indexOf(",") + 1);
					int rCol = Integer.parseInt(rColSt);

					fig.add(new Point(rRow, rCol));
				}

				figure.setPoints(fig);
				figures.add(figure);
			}

			ArrayList<Hint> hints = null;
			// The hint section is read only if a comma remains. A failure inside it is printed and
			// gives null hints, but the grid and figures are kept.
			if (levelSt.indexOf(",") != -1) {
				try {
					String sizeHintSt = levelSt.substring(0, levelSt.indexOf(","));
					levelSt = levelSt.substring(levelSt.indexOf(",") + 1);
					int sizeHint = Integer.parseInt(sizeHintSt);

					hints = new ArrayList<>();
					for (int i = 0; i < sizeHint; i++) {
						String hint = levelSt.substring(0, levelSt.indexOf("^"));
						levelSt = levelSt.substring(levelSt.indexOf("^") + 1);
						hints.add(Hint.fromSaveString(hint));
					}
				} catch (Exception e) {
					e.printStackTrace();
					hints = null;
				}
			}

			return new Level(table, figures, hints);
		} catch (Exception e) {
			return null;
		}
	}
}
