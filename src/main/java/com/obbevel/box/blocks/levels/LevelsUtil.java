/*
 * Turns a level's grid of cell types into board cells. fillBoard walks every row and column and
 * inserts one cell per position, built by buildCell. buildCell chooses the cell class from the
 * type and clears its padding. SHADOW and EMPTY both become shadow cells, and any other type
 * becomes an element cell that carries that type.
 */
package com.obbevel.box.blocks.levels;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.obbevel.common.Game;
import com.obbevel.common.ui.Board;
import com.obbevel.common.ui.Cell;
import com.obbevel.common.ui.CellElem;
import com.obbevel.common.ui.CellShadow;
import com.obbevel.common.ui.Type;

import java.util.ArrayList;

public class LevelsUtil {
	public static void fillBoard(Context context, Game activity, Board board, Level level) {
		ArrayList<ArrayList<Type>> table = level.getTypes();

		for (int i = 0; i < level.getRows(); i++) {
			ArrayList<Type> row = table.get(i);
			for (int j = 0; j < level.getCols(); j++) {
				// No background is passed, so shadow cells use the constructor without a drawable.
				board.insert(i, j, buildCell(row.get(j), context, activity, i, j, null));
			}
		}
	}

	public static Cell buildCell(Type type, Context context, Game activity, int rw, int cl, Drawable backgr) {
		Cell cell = createCell(type, context, activity, rw, cl, backgr);
		// Padding is zeroed for every cell, whatever its class.
		cell.setPadding(0);
		cell.setPaddingProc(0);

		return cell;
	}

	private static Cell createCell(Type type, Context context, Game activity, int rw, int cl, Drawable backgr) {
		// A null type makes this switch throw NullPointerException.
		switch (type) {
		case SHADOW:
			if (backgr != null) {
				return new CellShadow(context, activity, rw, cl, backgr);
			} else {
				return new CellShadow(context, activity, rw, cl);
			}
		case EMPTY:
			if (backgr != null) {
				return new CellShadow(context, activity, rw, cl, backgr);
			} else {
				return new CellShadow(context, activity, rw, cl);
			}
		default:
			return new CellElem(context, activity, rw, cl, type);
		}
	}
}
