package com.obbevel.common.util;

/**
 * A grid position (row, column). Two points are equal when row and column are equal.
 */
public class Point {
    /**
     * Mutable, while equals and hashCode use these fields: changing a point that is a HashMap key
     * or HashSet member strands it under its old hash.
     */
    private int row;
    private int col;

    public Point(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Point)) {
            return false;
        }
        Point p = (Point) o;
        return row == p.row && col == p.col;
    }

    @Override
    public int hashCode() {
        // Example: (1,2) gives 31+2 = 33, and (0,33) gives 33 too; such collisions only cost
        // lookup speed.
        return 31 * row + col;
    }

    @Override
    public String toString() {
        return "(" + row + "," + col + ")";
    }
}
