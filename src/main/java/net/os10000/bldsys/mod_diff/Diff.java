/*
 * Finds the differing lines of two text files and prints them as diff hunks through
 * Server.println. do_diff reads both files with inputscan, whose store calls fill one table shared
 * by both files, so equal lines get the same node. match then pairs lines through the other arrays
 * of oldinfo and newinfo, and report walks those pairs to print each hunk. The steps must run in
 * that order on fresh fields, because report rewrites pairs that cross each other.
 */
package net.os10000.bldsys.mod_diff;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/*
 * Compares two text files with Paul Heckel's method: lines that occur
 * once in each file are anchors and are grown to their neighbours; the
 * lines left over are written through Server.println in the normal diff
 * form.
 */
public class Diff {

    fileInfo oldinfo;
    fileInfo newinfo;
    /**
     * Keyed by line text, so equal lines of either file share one node and match can compare lines
     * by node identity.
     */
    Map<String, node> table = new HashMap<String, node>();

    /**
     * Needs exactly two arguments, the old and the new file; any other count prints the usage line
     * and does nothing else.
     */
    public static void main(String[] args) {
        if (args.length != 2) {
            Server.println("Usage: Diff oldfile newfile");
            return;
        }
        new Diff().do_diff(args[0], args[1]);
    }

    void do_diff(String oldfile, String newfile) {
        oldinfo = new fileInfo(oldfile);
        newinfo = new fileInfo(newfile);
        // The non-short-circuit & scans the new file even when the old one fails, so both read
        // errors are printed; match and report run only if both reads succeeded.
        if (inputscan(oldinfo, oldfile, true) & inputscan(newinfo, newfile, false)) {
            match();
            report();
        }
    }

    boolean inputscan(fileInfo f, String filename, boolean is_old) {
        f.alloc();
        // Lines are numbered from 1, leaving index 0 and maxLine+1 for the start and end markers
        // that match and report use.
        f.maxLine = 0;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(f.file))) {
            String s;
            while ((s = in.readLine()) != null) {
                // Checked before the increment, so maxLine never passes MAXLINECOUNT and the rest
                // of a longer file is not compared.
                if (f.maxLine >= fileInfo.MAXLINECOUNT) {
                    Server.println("Diff compares only the first " + fileInfo.MAXLINECOUNT
                        + " lines of " + filename);
                    break;
                }
                f.maxLine++;
                f.symbol[f.maxLine] = store(s, is_old, f.maxLine);
            }
        } catch (IOException e) {
            Server.println("Diff can't read file " + filename);
            Server.println("Error Exception was:" + e);
            return false;
        }
        return true;
    }

    /**
     * Creates the node on first sight of the text and counts the occurrence on the given side;
     * oldline keeps the last old line with this text, which identifies that line only when
     * oldcount is 1.
     */
    node store(String line, boolean is_old, int linenum) {
        node n = table.get(line);
        if (n == null) {
            n = new node(line);
            table.put(line, n);
        }
        if (is_old) {
            n.oldcount++;
            n.oldline = linenum;
        } else {
            n.newcount++;
        }
        return n;
    }

    void link(int oldline, int newline) {
        oldinfo.other[oldline] = newline;
        newinfo.other[newline] = oldline;
    }

    // other[] is 0 for a line without partner; line 0 and maxLine+1 stand
    // for the start and the end of each file, which match.
    void match() {
        int oldmax = oldinfo.maxLine;
        int newmax = newinfo.maxLine;
        // A text found exactly once in each file links its two lines; for example, old a,b,c and
        // new c,a,b link old 1 with new 2, old 2 with new 3, and old 3 with new 1.
        for (int i = 1; i <= newmax; i++) {
            node n = newinfo.symbol[i];
            if (n.oldcount == 1 && n.newcount == 1) {
                link(n.oldline, i);
            }
        }
        // Links the end markers, so the backward pass can grow from the end and report's inner
        // loop stops there at the latest.
        link(oldmax + 1, newmax + 1);
        // Forward pass: from each linked new line i, or from the start at i == 0, links the next
        // lines of both files when both are unlinked and share a node. Because i rises, a line
        // linked here anchors the next step, so a whole run grows. The test j < oldmax keeps j+1
        // inside the old file.
        for (int i = 0; i < newmax; i++) {
            int j = newinfo.other[i];
            if ((i == 0 || j > 0) && j < oldmax
                && newinfo.other[i + 1] == 0 && oldinfo.other[j + 1] == 0
                && newinfo.symbol[i + 1] == oldinfo.symbol[j + 1]) {
                link(j + 1, i + 1);
            }
        }
        for (int i = newmax + 1; i > 1; i--) {
            int j = newinfo.other[i];
            if (j > 1
                && newinfo.other[i - 1] == 0 && oldinfo.other[j - 1] == 0
                && newinfo.symbol[i - 1] == oldinfo.symbol[j - 1]) {
                link(j - 1, i - 1);
            }
        }
    }

    /**
     * range(3,3) gives "3" and range(2,4) gives "2,4".
     */
    static String range(int from, int to) {
        return (from == to) ? Integer.toString(from) : from + "," + to;
    }

    void report() {
        boolean identical = true;
        int i = 1;
        int j = 1;
        while (i <= oldinfo.maxLine || j <= newinfo.maxLine) {
            if (oldinfo.other[i] == j) {
                i++;
                j++;
                continue;
            }
            int i0 = i;
            int j0 = j;
            while (oldinfo.other[i] != j) {
                if (oldinfo.other[i] == 0) {
                    i++;
                } else if (newinfo.other[j] == 0) {
                    j++;
                } else if (oldinfo.other[i] - j > newinfo.other[j] - i) {
                    // a moved line: the one whose partner lies further away
                    // counts as deleted and inserted.
                    newinfo.other[oldinfo.other[i]] = 0;
                    oldinfo.other[i] = 0;
                } else {
                    oldinfo.other[newinfo.other[j]] = 0;
                    newinfo.other[j] = 0;
                }
            }
            identical = false;
            // No old line skipped means new lines added after old line i0-1; no new line skipped
            // means old lines deleted after new line j0-1; both skipped means a change.
            if (i0 == i) {
                Server.println((i0 - 1) + "a" + range(j0, j - 1));
            } else if (j0 == j) {
                Server.println(range(i0, i - 1) + "d" + (j0 - 1));
            } else {
                Server.println(range(i0, i - 1) + "c" + range(j0, j - 1));
            }
            for (int k = i0; k < i; k++) {
                Server.println("< " + oldinfo.symbol[k].line);
            }
            if (i0 < i && j0 < j) {
                Server.println("---");
            }
            for (int k = j0; k < j; k++) {
                Server.println("> " + newinfo.symbol[k].line);
            }
        }
        if (identical) {
            Server.println("The files are identical.");
        }
    }
}
