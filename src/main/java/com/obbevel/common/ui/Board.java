package com.obbevel.common.ui;

/**
 * The playing field: a rows x cols grid of cells. On the board a {@link CellElem} is a free cell
 * (built from a LEVEL_x type, or reset to a free cell when a figure is taken back), a
 * {@link CellEmpty} a cell filled by a placed figure and a {@link CellShadow} a cell outside the
 * playing area.
 */
public class Board {
    private final int rows;
    private final int cols;
    private final Cell[][] cells;

    public Board(int rows, int cols) {
        this.rows = rows;
        this.cols = cols;
        // Every cell is null until insert fills it.
        this.cells = new Cell[rows][cols];
    }

    public void insert(int row, int col, Cell cell) {
        // Throws for a row or column outside the grid; use isElemAt for a bounds-checked test.
        cells[row][col] = cell;
    }

    public Cell get(int row, int col) {
        return cells[row][col];
    }

    public int getRows() {
        return rows;
    }

    public int getCols() {
        return cols;
    }

    /**
     * True when the cell is on the board and free, i.e. a figure may be placed on it. This is the
     * same test the game uses to decide that a level is complete (no CellElem left).
     */
    public boolean isElemAt(int row, int col) {
        if (row < 0 || col < 0 || row >= rows || col >= cols) {
            return false;
        }
        // An empty slot (null) counts as not free.
        return cells[row][col] instanceof CellElem;
    }
}
