/*
 * Supplies levels to the game and prepares the next one on a background thread. getLevel returns a
 * level that was generated in advance when one is waiting and the level number is 4 or more;
 * otherwise it generates one on the spot. Either way it then starts background generation for the
 * next number. The worker thread keeps a level only if a backtracking solver can cover every
 * LEVEL_0 cell exactly with the level's figures, and otherwise retries. The static generatedLevel
 * field is the only state shared between the threads.
 */
package com.obbevel.box.blocks.levels;

import com.obbevel.box.blocks.figures.Figure;
import com.obbevel.box.blocks.util.GameData;
import com.obbevel.common.tracking.EventTracker;
import com.obbevel.common.ui.Type;
import com.obbevel.common.util.Point;

import java.util.ArrayList;
import java.util.Vector;

public class LevelThread {

	/**
	 * Written by the worker thread and cleared when handed out; volatile so the game thread sees a
	 * level the worker has finished.
	 */
	private static volatile Level generatedLevel = null;

	public static Level getLevel() {
		int lvlNum = GameData.getInstance().getLevelNumber();

		// Below level 4 a waiting level is ignored and a fresh one is generated directly below.
		if (generatedLevel != null && lvlNum >= 4) {
			synchronized (generatedLevel) {
				try {				
					return generatedLevel;
				} finally {
					// The return value is fixed before finally runs, so the level is handed out
					// once, and work on the following level starts only after it has been chosen.
					generatedLevel = null;
					lvlNum++;
					startGeneration(lvlNum);
				}
			}
		}

		// Reached when nothing is waiting or the number is below 4; the finally block queues the
		// next number only after this level has been generated.
		try {
			return Generator.generateNewLevel(lvlNum);	
		} finally {
			lvlNum++;
			startGeneration(lvlNum);
		}
	}

	public static void startGeneration(int lvlNum) {
		startThread(lvlNum);
	}

	public static void startThread(final int lvlNum) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Level tmp = Generator.generateNewLevel(lvlNum);

				// A level that fails is logged by its UI name, and a new thread is started for the
				// same number, so retries go on until one level passes.
				if (verifyLevel(tmp)) {
					generatedLevel = tmp;
				} else {
					EventTracker.getInstance().trackEvent("LevelGen", "Failed", "" + tmp.getUIName(), 0L);
					startGeneration(lvlNum);
				}
			}
		}).start();
	}

	protected static boolean verifyLevel(Level lvl) {
		ArrayList<Figure> figures = lvl.getFigures();
		ArrayList<ArrayList<Type>> type = lvl.getTypes();

		// A cell is 1 when it is LEVEL_0 and must be filled, and 0 otherwise; each row of types
		// needs at least getCols entries.
		Integer[][] matrix = new Integer[lvl.getRows()][lvl.getCols()];
		for (int i = 0; i < lvl.getRows(); i++) {
			ArrayList<Type> row = type.get(i);
			for (int j = 0; j < lvl.getCols(); j++) {
				matrix[i][j] = (row.get(j) == Type.LEVEL_0) ? 1 : 0;
			}
		}

		Vector<Figure> tmpFigures = new Vector<>();
		tmpFigures.addAll(figures);

		return solveBoard(tmpFigures, matrix);
	}

	// Backtracking: places the figures one by one until every free cell is covered
	private static boolean solveBoard(Vector<Figure> figures, Integer[][] matrix) {
		// Success needs both conditions: no figures left and no 1 left. A board with leftover 1s
		// and no figures fails this branch.
		boolean emptyBoard = isEmptyBoard(matrix);
		if (figures.size() == 0 && emptyBoard) {
			return true;
		} else if (figures.size() == 0) {
			return false;
		}

		// The last figure is tried at every anchor cell without rotation; recursion works on a
		// copy of the list without it, so the caller's list is unchanged.
		Figure lastFigure = figures.lastElement();
		for (int i = 0; i < matrix.length; i++) {
			for (int j = 0; j < matrix[0].length; j++) {
				Integer[][] tmpMatrix = addToBoardAt(lastFigure, matrix, i, j);
				if (tmpMatrix != null) {
					Vector<Figure> tmpVec = new Vector<>();
					tmpVec.addAll(figures);
					tmpVec.remove(lastFigure);

					if (solveBoard(tmpVec, tmpMatrix)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Returns a new grid with the figure's cells set to 0, or null if any cell lands out of range
	 * or on a 0. For example, points (0,0),(0,1) anchored at (2,1) on a 3x3 grid clear (2,1) and
	 * (2,2). The input grid is never changed, so backtracking needs no undo.
	 */
	private static Integer[][] addToBoardAt(Figure lastFigure, Integer[][] matr, int row, int col) {
		Integer[][] matrix = new Integer[matr.length][matr[0].length];
		for (int i = 0; i < matrix.length; i++) {
			for (int j = 0; j < matrix[0].length; j++) {
				matrix[i][j] = matr[i][j];
			}
		}

		Vector<Point> p = lastFigure.getPoints();
		for (Point point : p) {
			// Only the bottom and right edges are checked, so point offsets are taken to be
			// non-negative.
			if (point.getRow() + row < matrix.length && point.getCol() + col < matrix[0].length) {
				if (matrix[point.getRow() + row][point.getCol() + col] == 1) {
					matrix[point.getRow() + row][point.getCol() + col] = 0;
				} else {
					return null;
				}
			} else {
				return null;
			}
		}

		return matrix;
	}

	private static boolean isEmptyBoard(Integer[][] matr) {
		for (int i = 0; i < matr.length; i++) {
			for (int j = 0; j < matr[i].length; j++) {
				if (matr[i][j] == 1) {
					return false;
				}
			}
		}

		return true;
	}
}
