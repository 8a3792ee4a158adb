/*
 * Chooses how many figures a level gets: a base count drawn from the completed-levels range,
 * adjusted by the error counts of recent levels kept in the saved params "proc.0" to "proc.-4".
 * setLastLevelErrors writes the newest count into "proc.0", and each getFiguresNum call shifts the
 * history back one slot. Calling getFiguresNum twice without a new setLastLevelErrors shifts the
 * same value again.
 */
package com.obbevel.box.blocks.levels;

import com.obbevel.box.blocks.util.GameData;
import com.obbevel.common.saves.SavesHandler;

import java.util.Random;

public class DifficultyProcessor {

    /**
     * Bounds for the adjusted count from level 10 on.
     */
    private static final int MAX_FIGURES = 8;

    private static final int MIN_FIGURES = 3;

    private static final Random rand = new Random();

    public static int getFiguresNum() {

        int defaultFiguresNum = getDefaultFiguresNum();

        int etotal = 0;

        // errors of the last five levels, the most recent one weighs most
        SavesHandler saves = GameData.getInstance().getSaves();
        // A missing entry reads as 2, which carries the highest weight, so a fresh save scores 30
        // and gives proc -2.
        int error0 = saves.getIntParam("proc." + 0, 2);
        int error1 = saves.getIntParam("proc." + (-1), 2);
        int error2 = saves.getIntParam("proc." + (-2), 2);
        int error3 = saves.getIntParam("proc." + (-3), 2);
        int error4 = saves.getIntParam("proc." + (-4), 2);

        // More than one error weighs twice as much as exactly one. Weights fall from 10/5 for the
        // latest level to 2/1 for the oldest, so the total runs from 0 to 30.
        if (error0 > 1) {
            etotal += 10;
        } else if (error0 > 0) {
            etotal += 5;
        }
        if (error1 > 1) {
            etotal += 8;
        } else if (error1 > 0) {
            etotal += 4;
        }
        if (error2 > 1) {
            etotal += 6;
        } else if (error2 > 0) {
            etotal += 3;
        }
        if (error3 > 1) {
            etotal += 4;
        } else if (error3 > 0) {
            etotal += 2;
        }
        if (error4 > 1) {
            etotal += 2;
        } else if (error4 > 0) {
            etotal += 1;
        }

        // Below 8 the count grows by one.
        int proc = 1;

        // Example: errors 2,1,0,0,0 give 10+4 = 14, so proc is -1; from 23 on it is -2.
        if (etotal >= 8) {
            proc = 0;
        }

        if (etotal >= 14) {
            if (etotal < 23) {
                proc = -1;
            }
        }

        if (etotal >= 23) {
            proc = -2;
        }

        // shift the error history by one level
        saves.setIntParam("proc." + (-1), error0);
        saves.setIntParam("proc." + (-2), error1);
        saves.setIntParam("proc." + (-3), error2);
        saves.setIntParam("proc." + (-4), error3);

        // Before level 10 the base count is returned without the 3..8 clamp, although the history
        // has already been shifted.
        if (GameData.getInstance().getLevelNumber() < 10) {
            return defaultFiguresNum;
        }

        defaultFiguresNum += proc;

        // Example: a base of 4 with proc -2 gives 2, which is raised to 3; a base of 9 with proc 1
        // gives 10, which is cut to 8.
        if (defaultFiguresNum < MIN_FIGURES) {
            return MIN_FIGURES;
        }

        if (defaultFiguresNum > MAX_FIGURES) {
            return MAX_FIGURES;
        }

        return defaultFiguresNum;
    }

    private static int getDefaultFiguresNum() {
        // The range widens with completed levels: 3 below 5, then 3-4, 4-5, 4-6, 4-7, 5-7, 5-8,
        // 6-8, and 6-9 from 2000 on.
        if (GameData.getInstance().getLevelsCompleted() < 5) {
            return 3;
        } else if (GameData.getInstance().getLevelsCompleted() < 30) {
            return 3 + rand.nextInt(2);
        } else if (GameData.getInstance().getLevelsCompleted() < 60) {
            return 4 + rand.nextInt(2);
        } else if (GameData.getInstance().getLevelsCompleted() < 120) {
            return 4 + rand.nextInt(3);
        } else if (GameData.getInstance().getLevelsCompleted() < 250) {
            return 4 + rand.nextInt(4);
        } else if (GameData.getInstance().getLevelsCompleted() < 500) {
            return 5 + rand.nextInt(3);
        } else if (GameData.getInstance().getLevelsCompleted() < 1000) {
            return 5 + rand.nextInt(4);
        } else if (GameData.getInstance().getLevelsCompleted() < 2000) {
            return 6 + rand.nextInt(3);
        } else {
            return 6 + rand.nextInt(4);
        }
    }

    public static void setLastLevelErrors(int errorsNum) {
        // Any exception while saving is caught and ignored, so the caller gets no signal of a
        // failed write.
        try {
            GameData.getInstance().getSaves().setIntParam("proc." + 0, errorsNum);
        } catch (Exception e) {

        }
    }

}
