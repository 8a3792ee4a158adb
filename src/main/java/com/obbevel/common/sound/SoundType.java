package com.obbevel.common.sound;

/**
 * The sounds the game plays. The number is the one SoundManager.playSound takes and the raw
 * resource soundN that holds it.
 */
public enum SoundType {
    /** A figure is placed on the board (sound1). */
    PLACE,
    /** A button or menu click (sound2). */
    CLICK,
    /** A level is complete (sound3). */
    COMPLETE,
    /** A level failed (sound4). */
    FAIL
}
