/*
 * Converts Gregorian dates to day counts and Hebrew dates, and builds a per-year table that maps
 * each Saturday to a weekly reading index. reading() calls schedule(yearOf(f)), which fills the
 * shared static arrays slot, read and dread and caches the result by schedYear, so only one year's
 * table is held at a time. hdate() writes its result into the static fields hy, hm, hd and hml,
 * and special() reads them straight after calling it. Joined readings are encoded as first + 100 *
 * second and decoded by parshaIndex().
 */
package sm;

import java.util.Calendar;

/**
 * Hebrew calendar arithmetic and the weekly Torah reading schedule.
 */
final class Cal {

    /**
     * Added to elapsed(y) in rh() to place each new year on the same day count that fixed()
     * produces.
     */
    static final int EPOCH = -1373428;
    static final int S_SHUVA = 0, S_CHANUKAH1 = 1, S_CHANUKAH2 = 2, S_SHEKALIM = 3;
    static final int S_ZACHOR = 4, S_PARAH = 5, S_HACHODESH = 6, S_HAGADOL = 7;
    static final int S_RC = 8, S_MACHAR = 9, S_ADMON1 = 10, S_ADMON2 = 11;
    static final int S_ADMON2RC = 12, S_KTPLUS = 13;

    /**
     * Parallel arrays for schedYear: Saturday day number, reading, and alternate reading; only the
     * first slotN entries are valid.
     */
    static int[] slot = new int[60], read = new int[60], dread = new int[60];
    static int slotN;
    static int schedYear = -1;

    static final int[] P_VP = {21}, P_MID = {26, 41, 28, 31, 38}, P_END = {50};

    /**
     * Results of hdate(): year, zero-based month from the year start, day of month and month
     * length; today stays -1 until today() caches it.
     */
    static int hy, hm, hd, hml, today = -1;

    /**
     * Seven years in every 19 are leap; for example, y = 3 gives 22 % 19 = 3, which is below 7, so
     * the year is leap.
     */
    static boolean leap(int y) { return ((7 * y + 1) % 19) < 7; }

    static int elapsed(int y) {
        // Months elapsed before year y: 235 per whole 19-year cycle, 12 per remaining year, plus
        // one for each remaining leap year.
        int mo = 235 * ((y - 1) / 19) + 12 * ((y - 1) % 19) + (7 * ((y - 1) % 19) + 1) / 19;
        // Time is kept in parts, with 1080 parts to the hour; the hour carry goes into hz and then
        // the day carry into day.
        int pa = 204 + 793 * (mo % 1080);
        int hz = 5 + 12 * mo + 793 * (mo / 1080) + pa / 1080;
        int day = 1 + 29 * mo + hz / 24;
        int parts = 1080 * (hz % 24) + pa % 1080;
        // molad postponement rules
        if (parts >= 19440 || (day % 7 == 2 && parts >= 9924 && !leap(y))
            || (day % 7 == 1 && parts >= 16789 && leap(y - 1))) day++;
        // Weekday of the candidate day as day % 7, checked after the postponements above.
        int d = day % 7;
        if (d == 0 || d == 3 || d == 5) day++; // Rosh Hashanah may not fall on these weekdays
        return day;
    }

    static int rh(int y) { return elapsed(y) + EPOCH; }

    /**
     * Gregorian date to day count, where 1 Jan of year 1 is day 1: fixed(1,1,1) = 0 + 5/12 + 1 =
     * 1. Months after February subtract 1 in leap years and 2 otherwise.
     */
    static int fixed(int y, int m, int d) {
        int yy = y - 1;
        int day = 365 * yy + yy / 4 - yy / 100 + yy / 400
                + (367 * m - 362) / 12 + d;
        if (m > 2) day -= ((y % 4 == 0 && (y % 100 != 0 || y % 400 == 0)) ? 1 : 2);
        return day;
    }

    /** First Saturday on or after fixed day x. */
    static int sat(int x) { return x + ((6 - x % 7) + 7) % 7; }

    /**
     * True for offsets 0, 1, 9 and 14 to 21 from the new year on day rh.
     */
    static boolean tishreiHoliday(int rh, int x) {
        int d = x - rh;
        return d == 0 || d == 1 || d == 9 || (d >= 14 && d <= 21);
    }

    /**
     * Counts Saturdays from sat(lo) up to but not including hi, skipping new-year holidays of
     * either year, the week starting at rnext - 163 and the day rnext - 113.
     */
    static int slots(int lo, int hi, int rh, int rnext) {
        int pesach = rnext - 163, shavuot = rnext - 113;
        int n = 0;
        for (int x = sat(lo); x < hi; x += 7) {
            if (tishreiHoliday(rh, x) || tishreiHoliday(rnext, x)) continue;
            if (x >= pesach && x < pesach + 7) continue;
            if (x == shavuot) continue;
            n++;
        }
        return n;
    }

    /**
     * Places readings base..cap on the free Saturdays counted by slots(). When there are more
     * readings than slots, it joins pairs in protect order until leftover reaches 0. For example,
     * 25 readings on 24 slots with protect {21} join 21 with 22. The loop ends at hi, so readings
     * with no slot left are not placed.
     */
    static void fit(int lo, int hi, int rh, int rnext, int base, int cap, int[] protect) {
        int k = cap - base + 1;
        int leftover = k - slots(lo, hi, rh, rnext);
        boolean[] dbl = new boolean[54];
        for (int p = 0; p < protect.length && leftover > 0; p++) {
            int i = protect[p];
            if (i >= base && i + 1 <= cap) { dbl[i] = true; leftover--; }
        }
        int pesach = rnext - 163, shavuot = rnext - 113, i = base;
        for (int x = sat(lo); x < hi && i <= cap; x += 7) {
            if (tishreiHoliday(rh, x) || tishreiHoliday(rnext, x)) continue;
            if (x >= pesach && x < pesach + 7) continue;
            if (x == shavuot) continue;
            slot[slotN] = x;
            if (dbl[i]) { read[slotN] = i + 100 * (i + 2); i += 2; }
            else { read[slotN] = i; i++; }
            slotN++;
        }
    }

    /**
     * Starts from a rough estimate, then steps until rh(y) <= f < rh(y + 1).
     */
    static int yearOf(int f) {
        int y = f / 366 + 3760;
        while (rh(y + 1) <= f) y++;
        while (rh(y) > f) y--;
        return y;
    }

    /**
     * The opening Saturdays before rh + 22 finish the previous cycle from 51 or 52. The three
     * fit() spans are then separated by the excluded week at rn - 163 and by the Saturday s.
     */
    static void schedule(int y) {
        if (schedYear == y) return;
        int rh = rh(y), rn = rh(y + 1), rn2 = rh(y + 2), sh = sat(rh);
        slotN = 0;
        int re = slots(rh, rh + 22, rh, rn) == 2 ? 51 : 52;
        for (int x = sh; x < rh + 22; x += 7) {
            if (tishreiHoliday(rh, x)) continue;
            slot[slotN] = x; read[slotN] = re++; slotN++;
        }
        int e = rn - 163, n = 24 + (leap(y) ? 3 : 0);
        // A leap year with more than n + 1 free slots takes one more reading before the break.
        if (leap(y) && slots(rh + 22, e, rh, rn) > n + 1) n++;
        fit(rh + 22, e, rh, rn, 0, n, P_VP);
        int s = sat(rn - 51 - 6);
        fit(e + 7, s, rh, rn, n + 1, 42, P_MID);
        fit(s, rn, rh, rn, 43, slots(rn, rn + 22, rn, rn2) == 2 ? 50 : 51, P_END);
        // The alternate schedule starts as a copy and is then moved by the two shift() calls.
        for (int i = 0; i < slotN; i++) dread[i] = read[i];
        shift(e + 7, leap(y) ? 41 : 31);
        int hs = rn - 113 + 1;
        shift(hs, 38);
        schedYear = y;
    }

    // In the alternate schedule, a Shabbat on day d loses its reading and the
    // following readings move back one week until def + 1, which is joined with def.
    static void shift(int d, int def) {
        // Day counts with remainder 6 are Saturdays, as produced by sat(), so any other day is
        // ignored.
        if (d % 7 != 6) return;
        int i = 0;
        while (i < slotN && slot[i] != d) i++;
        if (i >= slotN) return;
        dread[i] = -1;
        i++;
        for (; i < slotN; i++) {
            if (read[i] == def + 1) { dread[i] = def + 100 * (def + 2); return; }
            dread[i] = read[i - 1];
        }
    }

    /** Reading index for the Shabbat on fixed day f, from the alternate
     *  schedule when dual is set; -1 if f has no reading. */
    static int reading(int f, boolean dual) {
        schedule(yearOf(f));
        for (int i = 0; i < slotN; i++) if (slot[i] == f) return dual ? dread[i] : read[i];
        return -1;
    }

    /** Map a reading index, joined pairs included, to a parsha index. */
    static int parshaIndex(int r) {
        // Values below 100 are single readings; for a joined pair, r % 100 is its first reading,
        // found in Data.JOINED to give 54 + position.
        if (r < 100) return r;
        int two = r % 100;
        for (int i = 0; i < Data.JOINED.length; i++) if (Data.JOINED[i] == two) return 54 + i;
        return two;
    }

    /**
     * The year length's last digit tells the kind of year (…3 short, …5 full), and this sets
     * months 1 and 2. Non-leap month numbers from 5 on are shifted up so that one table serves
     * both kinds of year.
     */
    static int monthLen(int y, int m) {
        int ylen = rh(y + 1) - rh(y);
        boolean leap = leap(y);
        if (m == 1) return ylen % 10 == 5 ? 30 : 29;
        if (m == 2) return ylen % 10 == 3 ? 29 : 30;
        if (!leap && m >= 5) m++;
        return (m == 0 || m == 4 || m == 5 || m == 7 || m == 9 || m == 11) ? 30 : 29;
    }

    /**
     * Subtracts whole month lengths from the offset since the new year until the rest fits in
     * month m.
     */
    static void hdate(int f) {
        int y = yearOf(f), d = f - rh(y), m = 0, ln = monthLen(y, 0);
        while (d >= ln) { d -= ln; m++; ln = monthLen(y, m); }
        hy = y; hm = m; hd = d + 1; hml = ln;
    }

    static int hday(int y, int m, int d) {
        int rh = rh(y);
        for (int i = 0; i < m; i++) rh += monthLen(y, i);
        return rh + d - 1;
    }

    /**
     * Checks run in order and the first match wins; returns -1 when f has no reading or no special
     * case applies.
     */
    static int special(int f, boolean dual) {
        int r = reading(f, dual);
        if (r < 0) return -1;
        hdate(f);
        int y = hy, m = hm, d = hd;
        boolean leap = leap(y);
        if (m == 0 && d >= 3 && d <= 9) return S_SHUVA;
        int ch = hday(y, 2, 25);
        if (f >= ch && f < ch + 8) return (f - 7 >= ch) ? S_CHANUKAH2 : S_CHANUKAH1;
        int ad = hday(y, leap ? 6 : 5, 1);
        if (f > ad - 7 && f <= ad) return S_SHEKALIM;
        if (f >= ad + 7 && f <= ad + 12) return S_ZACHOR;
        int ni = hday(y, leap ? 7 : 6, 1);
        if (f > ni - 7 && f <= ni) return S_HACHODESH;
        if (f > ni - 14 && f <= ni - 7) return S_PARAH;
        if (f >= ni + 7 && f <= ni + 13) return S_HAGADOL;
        int av = leap ? 11 : 10;
        int tishabav = hday(y, av, 9);
        // (x + 1) % 7 is the number of days since the last Saturday, so this moves the date back
        // to a Saturday; a Saturday stays unchanged.
        tishabav -= (tishabav + 1) % 7;
        if (f == tishabav - 14) return S_ADMON1;
        if (f == tishabav - 7)
            return (m == av && d == 1) ? S_ADMON2RC : S_ADMON2;
        int el = hday(y, av + 1, 1);
        if (f == el || f == el - 1) return S_RC;
        if ((f - 14 == el || f - 14 == el - 1) && r == 48) return S_KTPLUS;
        if (f >= tishabav && f < tishabav + 56) return -1;
        if (d == 30 || d == 1) return S_RC;
        if (d == 29 && m != av + 1) return S_MACHAR;
        return -1;
    }

    /**
     * A "shnayim.date" property of exactly ten characters, laid out as yyyy-mm-dd, overrides the
     * clock; a parse exception stops parsing, so any fields not yet parsed keep the clock's
     * values.
     */
    static int today() {
        if (today >= 0) return today;
        Calendar c = Calendar.getInstance();
        int y = c.get(Calendar.YEAR), mo = c.get(Calendar.MONTH) + 1, d = c.get(Calendar.DAY_OF_MONTH);
        String pin = null;
        try { pin = System.getProperty("shnayim.date"); } catch (Exception e) {}
        if (pin != null && pin.length() == 10) {
            try {
                y  = Integer.parseInt(pin.substring(0, 4));
                mo = Integer.parseInt(pin.substring(5, 7));
                d  = Integer.parseInt(pin.substring(8, 10));
            } catch (Exception e) {}
        }
        today = fixed(y, mo, d);
        return today;
    }

    /** The first of the next four Shabbatot, starting with this week's, that
     *  has a reading; -1 if none does. */
    static int weekShabbat(boolean dual) {
        // Any exception from the date or schedule code yields -1.
        try {
            int f = sat(today());
            for (int i = 0; i < 4; i++, f += 7) if (reading(f, dual) >= 0) return f;
        } catch (Exception e) {}
        return -1;
    }
}
