package com.obbevel.common.score;

import android.os.Handler;
import android.os.Message;

/**
 * Asks the score server for the rank of a score off the main thread and hands it to the handler:
 * the message's obj is the 0-based rank (an Integer), or null when it is unknown.
 */
public class PositionRetrieveThread extends Thread {

    private final Handler handler;
    private final ScoreService service;

    public PositionRetrieveThread(Handler handler, ScoreService service) {
        super("PositionRetrieveThread");
        this.handler = handler;
        this.service = service;
    }

    @Override
    public void run() {
        // Blocks this thread on the request; null when the server can't be reached.
        Integer position = service.getPosition();
        Message message = handler.obtainMessage();
        message.obj = position;
        // The message is sent even when the rank is null, so the handler always gets exactly one
        // answer.
        handler.sendMessage(message);
    }
}
