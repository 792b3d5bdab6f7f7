package app.prinobex.mosque;

final class TimeCalc {

    static final long DAY = 86400000L;

    /**
     * Weight cap: 30 days in ms.
     */
    static final double WMAX = 30.0 * DAY;

    static final class St {
        boolean learned; double rate, rW; // learned drift rate and its weight
        boolean hasOff; long off, at;
        boolean hasA; long aE, aT, aP; // anchor: elapsed time, corrected time, precision
        long aBoot, aBW; // anchor boot id and wall-clock boot time
        boolean hasE; long eAt, tAt; // last elapsed time and its corrected time
        long eBoot, eBW;
        boolean hasAnc; long ancRaw, ancAt; int mode;
        double bR, bW; // rate and weight carried over from earlier anchors
        int cnt; long cntAt;
    }

    /**
     * Keeps the learned rate as the prior when the anchor is replaced, with its weight capped at
     * WMAX.
     */
    static void fold(St s) {
        if (s.learned && s.rW > 0) {
            s.bR = s.rate;
            s.bW = Math.min(s.rW, WMAX);
        }
    }

    /** True if the reading belongs to the same boot as the saved one: elapsed time did not go
     *  backwards, and the boot ids match when both are known, else the boot wall times agree
     *  within 30 minutes. */
    static boolean same(long boot, long savedBoot, long wall, long elapsed, long savedBootWall, long savedElapsed) {
        return elapsed >= savedElapsed && ((boot >= 0 && savedBoot >= 0)
                ? boot == savedBoot
                : Math.abs(wall - elapsed - savedBootWall) < 30 * 60000L);
    }

    /**
     * corrected = now + off. A drift rate is learned only over at least a day minus 10 min, and
     * long enough that the combined precisions stay under 58 ppm. For example, 10,000 ms of
     * precision needs about 172,413,793 ms (about 2 days).
     */
    static void record(St s, long now, long elapsed, long boot, long off, long precision) {
        long corrected = now + off;
        long bootWall = now - elapsed;
        if (s.hasA && elapsed > s.aE
                && same(boot, s.aBoot, now, elapsed, s.aBW, s.aE)) {
            long dM = elapsed - s.aE;
            long dT = corrected - s.aT;
            if (dM >= Math.max(DAY - 10 * 60000L, (long) ((s.aP + precision) / 58e-6))) {
                double r = (double) (dT - dM) / dM;
                // A rate of 500 ppm or more is treated as a jump, so the anchor restarts from this
                // reading.
                if (Math.abs(r) < 500e-6) {
                    double wP = s.bW > 0 ? Math.min(s.bW, WMAX) : 0;
                    // The average is weighted by the span and the prior weight. For example, 10
                    // ppm over 1 day with a prior of 20 ppm at 1 day gives 15 ppm.
                    s.rate = wP > 0 ? (r * dM + s.bR * wP) / (dM + wP) : r;
                    s.rW = Math.min(dM + wP, WMAX);
                    s.learned = true; s.mode = 2;
                    // After 20 days the anchor moves forward, and the current rate becomes the
                    // prior.
                    if (dM > 20 * DAY) {
                        fold(s);
                        s.aE = elapsed; s.aT = corrected; s.aP = precision;
                        s.aBoot = boot; s.aBW = bootWall;
                    }
                } else {
                    fold(s);
                    s.aE = elapsed; s.aT = corrected; s.aP = precision;
                    s.aBoot = boot; s.aBW = bootWall;
                }
            } else if (precision + 50 < s.aP && s.mode != 2) {
                s.aE = elapsed; s.aT = corrected; s.aP = precision;
                s.aBoot = boot; s.aBW = bootWall;
            }
        } else {
            fold(s);
            s.hasA = true; s.aE = elapsed; s.aT = corrected; s.aP = precision;
            s.aBoot = boot; s.aBW = bootWall;
        }
        // cnt counts readings at least a day apart; if the clock goes back, cntAt is reset.
        if (s.cnt == 0) {
            s.cnt = 1; s.cntAt = now;
        } else if (now < s.cntAt) {
            s.cntAt = now;
        } else if (now - s.cntAt >= DAY) {
            s.cnt++; s.cntAt = now;
        }
        s.hasOff = true; s.off = off; s.at = now;
        s.hasE = true; s.eAt = elapsed; s.tAt = corrected; s.eBoot = boot; s.eBW = bootWall;
    }

    /** Minimum spacing before a calibration correction carries this precision. */
    static long need(St s) {
        // For example, aP = 5000 gives max(DAY, 172,413,793) ≈ 2 days.
        return Math.max(DAY, (long) (2 * s.aP / 58e-6));
    }

    static long anchorAge(St s, long now, long elapsed, long boot) {
        return s.hasA && same(boot, s.aBoot, now, elapsed, s.aBW, s.aE) ? elapsed - s.aE : -1;
    }

    /**
     * Returns 0 before any record. Within the same boot it extrapolates from the last elapsed
     * reading, otherwise from the wall-clock time of the last offset.
     */
    static long offset(St s, long now, long elapsed, long boot) {
        if (!s.hasOff) return 0;
        double r = s.learned ? s.rate : 0.0;
        if (s.hasE && same(boot, s.eBoot, now, elapsed, s.eBW, s.eAt)) {
            long dE = elapsed - s.eAt;
            return (long) (dE * r) + (s.tAt + dE) - now;
        }
        return s.off + (long) ((now - s.at) * r);
    }
}
