/*
 * Opens one input file for the comparison and holds per-line arrays for it; a file that can't be
 * opened is reported in the Server window and ends the process.
 */
package net.os10000.bldsys.mod_diff;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

class fileInfo {

    fileInfo(String filename) {
        try {
            file = new DataInputStream(new FileInputStream(filename));
        } catch (IOException e) {
            Server.println("Diff can't read file " + filename);
            Server.println("Error Exception was:" + e);
            System.exit(1);
        }
    }

    static final int MAXLINECOUNT = 20000;

    DataInputStream file;
    /**
     * Two slots beyond MAXLINECOUNT; alloc makes other two slots longer again, 20004 entries.
     */
    node[] symbol = new node[MAXLINECOUNT+2];
    public int maxLine;
    int[] other = null;

    void alloc() {
        other = new int[symbol.length + 2];
    }
}
