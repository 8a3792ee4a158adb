package com.obbevel.common;

import com.obbevel.common.ui.Board;

/**
 * One running game: the board being played, the handler that answers the game callbacks and the
 * busy flag that blocks touches while a move is being processed.
 */
public class Game {

    private final IGameHandler handler;
    private final int mode;
    private Board board;
    /**
     * volatile so that every thread reading the flag sees a change at once.
     */
    private volatile boolean busy = false;

    public Game(IGameHandler handler, int mode) {
        this.handler = handler;
        this.mode = mode;
    }

    /**
     * Starts play on the given board; a new game is never busy.
     */
    public void initGame(Board board) {
        this.board = board;
        // Clears any busy flag a previous game left set.
        this.busy = false;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public IGameHandler getHandler() {
        return handler;
    }

    public Board getBoard() {
        return board;
    }

    public int getMode() {
        return mode;
    }
}
