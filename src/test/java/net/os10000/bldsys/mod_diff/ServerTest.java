/*
 * Checks the text Server shows for Diff's hunks, once through the choosers of the Diff window and
 * once by calling Server.do_diff directly with a fresh output area titled t.
 */
package net.os10000.bldsys.mod_diff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.os10000.bldsys.Ui;

class ServerTest {

    @TempDir
    File tmp;

    File file(String name, String text) throws Exception {
        File f = new File(tmp, name);
        Files.writeString(f.toPath(), text);
        return f;
    }

    /**
     * A fresh Server.tx per call means the text holds only the "--- t ---" title and this diff.
     */
    String diff(String a, String b) throws Exception {
        Server.tx = new Server.Text("t");
        Server.do_diff(file("a", a).getPath(), file("b", b).getPath());
        return Server.tx.getText();
    }

    @Test
    void windowShowsTheDifferencesOfTheTwoChosenFiles() throws Exception {
        File a = file("old", "a\nb\nc\nd\ne\n");
        File b = file("new", "a\nB\nc\nX\nd\n");
        Ui.closeAll();
        new Thread(() -> Server.main(new String[0])).start();
        Ui.choose(a);
        Ui.choose(b);
        Ui.window("Diff");
        // Old a..e against new a,B,c,X,d: b changes to B, X is added after old c, and e is
        // deleted.
        assertEquals("--- Differences ---\n2c2\n< b\n---\n> B\n3a4\n> X\n5d5\n< e\n",
            Ui.edt(() -> Server.tx.getText()));
    }

    @Test
    void identicalFilesAndMovedLines() throws Exception {
        // x is repeated, so only y anchors; the forward pass links the first x from the start and
        // the second from y.
        assertEquals("--- t ---\nThe files are identical.\n", diff("x\ny\nx\n", "x\ny\nx\n"));
        assertEquals("--- t ---\n0a1\n> c\n3d3\n< c\n", diff("a\nb\nc\n", "c\na\nb\n"));
    }
}
