package com.obbevel.common.ui;

/**
 * Kinds of cells and figure colours. BALL_x are figure colours, LEVEL_x the free board cells,
 * SHADOW a cell outside the playing area. Names are stored in the saves, so the names are part of
 * the save format.
 */
public enum Type {
    BALL_0, BALL_1, BALL_2, BALL_3, BALL_4, BALL_5, BALL_6, BALL_7, BALL_8, BALL_9, BALL_10, BALL_11,
    BALL_0_ALTER, BALL_1_ALTER, BALL_2_ALTER, BALL_3_ALTER, BALL_4_ALTER, BALL_5_ALTER,
    BALL_6_ALTER, BALL_7_ALTER, BALL_8_ALTER, BALL_9_ALTER, BALL_10_ALTER, BALL_11_ALTER,
    ROCK, ROCK_ALTER,
    BONUS_0, BONUS_1, BONUS_2, BONUS_3, BONUS_4,
    BONUS_0_ALTER, BONUS_1_ALTER, BONUS_2_ALTER, BONUS_3_ALTER,
    LEVEL_0, LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4,
    SHADOW, EMPTY;

    /**
     * Inverse of {@link #name()}. Null or an unknown name gives null.
     */
    public static Type getTypeByName(String name) {
        // Unlike valueOf, which throws on an unknown name, this returns null for names no longer
        // in the enum.
        if (name == null) {
            return null;
        }
        for (Type t : values()) {
            if (t.name().equals(name)) {
                return t;
            }
        }
        return null;
    }

}
