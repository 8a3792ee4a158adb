/*
 * Converts between the indices 0 to 11 and the twelve BALL_ type constants, tells whether a type
 * is one of five bonus constants, and maps a type to its _ALTER counterpart. getElemType and
 * getElemIntType invert each other only inside that range, and each falls back to a fixed answer
 * outside it.
 */
package com.obbevel.common.ui;

public class TypeUtil {

    /**
     * Any index outside 0 to 11, such as -1 or 12, returns BALL_0, so the result alone cannot tell
     * index 0 from a bad index.
     */
    public static Type getElemType(int index) {
        if (index == 0) return Type.BALL_0;
        if (index == 1) return Type.BALL_1;
        if (index == 2) return Type.BALL_2;
        if (index == 3) return Type.BALL_3;
        if (index == 4) return Type.BALL_4;
        if (index == 5) return Type.BALL_5;
        if (index == 6) return Type.BALL_6;
        if (index == 7) return Type.BALL_7;
        if (index == 8) return Type.BALL_8;
        if (index == 9) return Type.BALL_9;
        if (index == 10) return Type.BALL_10;
        if (index == 11) return Type.BALL_11;
        return Type.BALL_0;
    }

    /**
     * Any type that is not a ball constant, such as ROCK or a bonus, gives -1; passing that -1
     * back to getElemType yields BALL_0.
     */
    public static int getElemIntType(Type type) {
        if (type == Type.BALL_0) return 0;
        if (type == Type.BALL_1) return 1;
        if (type == Type.BALL_2) return 2;
        if (type == Type.BALL_3) return 3;
        if (type == Type.BALL_4) return 4;
        if (type == Type.BALL_5) return 5;
        if (type == Type.BALL_6) return 6;
        if (type == Type.BALL_7) return 7;
        if (type == Type.BALL_8) return 8;
        if (type == Type.BALL_9) return 9;
        if (type == Type.BALL_10) return 10;
        if (type == Type.BALL_11) return 11;
        return -1;
    }

    /**
     * Only BONUS_0 to BONUS_4 count, so their _ALTER forms return false.
     */
    public static boolean isBonusType(Type type) {
        if (type == Type.BONUS_0) return true;
        if (type == Type.BONUS_1) return true;
        if (type == Type.BONUS_2) return true;
        if (type == Type.BONUS_3) return true;
        if (type == Type.BONUS_4) return true;
        return false;
    }

    /**
     * A null type throws NullPointerException from the switch; constants with no case, such as
     * BONUS_4 or any _ALTER value, skip the switch and reach the fallback below.
     */
    public static Type getAlterType(Type type) {
        switch (type) {
            case BALL_0: return Type.BALL_0_ALTER;
            case BALL_1: return Type.BALL_1_ALTER;
            case BALL_2: return Type.BALL_2_ALTER;
            case BALL_3: return Type.BALL_3_ALTER;
            case BALL_4: return Type.BALL_4_ALTER;
            case BALL_5: return Type.BALL_5_ALTER;
            case BALL_6: return Type.BALL_6_ALTER;
            case BALL_7: return Type.BALL_7_ALTER;
            case BALL_8: return Type.BALL_8_ALTER;
            case BALL_9: return Type.BALL_9_ALTER;
            case BALL_10: return Type.BALL_10_ALTER;
            case BALL_11: return Type.BALL_11_ALTER;
            case ROCK: return Type.ROCK_ALTER;
            case BONUS_0: return Type.BONUS_0_ALTER;
            case BONUS_1: return Type.BONUS_1_ALTER;
            case BONUS_2: return Type.BONUS_2_ALTER;
            case BONUS_3: return Type.BONUS_3_ALTER;
        }
        return Type.BALL_11_ALTER;
    }
}
