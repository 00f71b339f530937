/*
 * Builds padding strings from a table of runs of one character whose lengths are powers of two, so
 * a pad of any width is put together from a few concatenations. The constructor fills the table
 * once, and lpad and rpad put the result of pad before or after the string.
 */
package net.os10000.bldsys.lib_logger;

public class FastPad {

    int maxwidth;
    String[] pads;

    public FastPad(int maxwidth, String pad) {

        this.maxwidth = maxwidth;
        int len = 1;
        int i=1;
        // For maxwidth 10, i runs 1, 2, 4, 8, 16, so len is 5 and the table holds runs of 1, 2, 4,
        // 8 and 16 characters; the last run is at least maxwidth long.
        while (i < maxwidth) {i = 2*i; len += 1;}
        pads = new String[len];
        // Only the first character of pad is used; doubling the previous entry makes pads[k]
        // exactly 2^k characters long.
        pads[0] = pad.substring(0,1);
        for (i=1; i<len; i++) {
            String p = pads[i-1];
            pads[i] = p + p;
        }
    }

    private String pad(String x, int n) {

        String res = "";
        if (n > maxwidth) System.out.println("you really should not call Fastpad for width > " + maxwidth + ".");
        int diff = n - x.length();
        int index = 0;
        int one=1;
        // Greedy binary split of the gap: for diff 5, one climbs to 8 (index 3), then the inner
        // loop drops it to 4 to append four characters, then to 1 for the last one. If x is
        // already n or longer, diff is not positive and the result is empty.
        while (diff > one && one < maxwidth) {one = 2*one; index += 1;}
        while (diff > 0) {
            while (one > diff) {one = one >> 1; index -= 1;}
            res += pads[index];
            diff = diff - one;
        }
        return res;
    }

    public String lpad (String x, int n) {
        return pad(x, n) + x;
    }

    public String rpad (String x, int n) {
        return x + pad(x, n);
    }
}
