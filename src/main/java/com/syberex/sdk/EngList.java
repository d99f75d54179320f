/*
 * Buffers the 12 newest values in a ring and flags when the newest pair and an older pair sit on
 * opposite sides of 3000 × 63 = 189000.
 */
package com.syberex.sdk;

public class EngList {
    private final int MAX_ENG_CNT = 12;
    private int[] engs = new int[MAX_ENG_CNT];
    private int curPos = 0;

    private static int ENG_GROPU_CNT = 63;
    private static final int DATA_ENG_SUM = 3000 * ENG_GROPU_CNT;
    public static final int DATA_NONE = 0;
    public static final int DATA_BEGIN = 1;
    public static final int DATA_END = 2;

    public int add(int eng) {
        engs[(curPos++) % MAX_ENG_CNT] = eng;
        if (curPos >= MAX_ENG_CNT)
            curPos = 0;
        // Newest pair above and older pair below reports a start; the reverse reports an end.
        if (get(1) > DATA_ENG_SUM && get(2) > DATA_ENG_SUM && get(11) < DATA_ENG_SUM
                && get(10) < DATA_ENG_SUM) {
            return DATA_BEGIN;
        }
        if (get(1) < DATA_ENG_SUM && get(2) < DATA_ENG_SUM && get(11) > DATA_ENG_SUM
                && get(10) > DATA_ENG_SUM) {
            return DATA_END;
        }
        return DATA_NONE;
    }

    private int get(int i) {
        // Adding 12 keeps the index non-negative: curPos 0, i 1 gives slot 11, the latest write.
        int ind = (curPos - i + MAX_ENG_CNT) % MAX_ENG_CNT;
        return engs[ind];
    }
}
