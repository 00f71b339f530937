/*
 * Runs the DSync window end to end through Ui: clicking named buttons, answering the next prompt,
 * picking files in choosers, waiting on a condition with until, and running code on the event
 * thread with edt. Each test gets its own temporary folder, with separate working folders for the
 * contexts alpha and beta and plain folders for the trees and sync files. Results are read from
 * disk, from the log window text and from GUI's static tabs map, and start is called again to
 * switch contexts.
 */
package net.os10000.bldsys.app_dsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.os10000.bldsys.Ui;
import net.os10000.bldsys.lib_logwindow.Logwindow;
import net.os10000.bldsys.lib_properties.Properties;

/* The DSync window's jobs, driven through its own buttons and dialogs. */
class DSyncTest {

    @TempDir
    File tmp;
    /**
     * Set by importDialog: alpha's tree, beta's tree and the sync file that alpha exports.
     */
    File treeA;
    File treeB;
    File fromA;

    File dir(String name) {
        File d = new File(tmp, name);
        d.mkdirs();
        return d;
    }

    static void write(File dir, String name, String text) throws Exception {
        Files.writeString(new File(dir, name).toPath(), text);
    }

    static String read(File dir, String name) throws Exception {
        return Files.readString(new File(dir, name).toPath());
    }

    static void logged(String text) throws Exception {
        Ui.until(() -> Logwindow.tx.getText().contains(text));
    }

    /** Starts DSync in this folder, answering the name dialogs with these names. */
    static Window start(File dir, String... names) throws Exception {
        // Closes the open windows, then points user.dir and the properties at dir, so the new GUI
        // works in that folder; the names answer its prompts in the order given.
        Ui.closeAll();
        System.setProperty("user.dir", dir.getPath());
        Properties.load(new File(dir, "app_dsync.properties").getPath());
        SwingUtilities.invokeLater(GUI::createAndShowGUI);
        for (String name : names) {
            Ui.answer(name);
        }
        return Ui.window("DSync");
    }

    /** Adds a local tab; the last of the tab names is the good one. */
    static Tab addLocal(Window w, String tree, File path, File export, String... tab) throws Exception {
        // Answers the tree name, picks the tree folder, gives the export path and then the tab
        // names, and waits until the last name is a key of GUI.tabs.
        Ui.click(w, "add local");
        Ui.answer(tree);
        Ui.choose(path);
        Ui.answer(export.getPath());
        for (String name : tab) {
            Ui.answer(name);
        }
        return Ui.until(() -> (Tab) GUI.tabs.get(tab[tab.length - 1]));
    }

    static Object cell(JTable table, int row, int column) {
        return table.getModel().getValueAt(row, column);
    }

    /**
     * Clicks the tab's button, confirms the dialog with that title and calls Ui.sync before the
     * caller checks results.
     */
    static void press(Tab t, String button, String dialog) throws Exception {
        Ui.click(t, button);
        Ui.click(Ui.window(dialog), "ok");
        Ui.sync();
    }

    /** Alpha exports its tree; beta adds that sync file as a remote tab: the import dialog opens. */
    Window importDialog() throws Exception {
        // both.txt holds different text in the two trees, so the import meets a conflict; new.txt
        // exists only in alpha's tree.
        treeA = dir("treeA");
        treeB = dir("treeB");
        File snc = dir("snc");
        write(treeA, "new.txt", "from alpha");
        write(treeA, "both.txt", "alpha's");
        write(treeB, "both.txt", "beta's");
        fromA = new File(snc, "from-alpha.snc");

        Window w = start(dir("a"), "alpha");
        // "no tab!" is refused with a log message before "docsA" is taken.
        Tab docsA = addLocal(w, "docs", treeA, fromA, "no tab!", "docsA");
        logged("The tab name must conform");
        press(docsA, "export", "Export of 'docsA'.");
        // alpha may not add its own export as a remote tab.
        Ui.click(w, "add remote");
        Ui.answer("docsA");
        Ui.choose(fromA);
        logged("cannot add sync file from local context as remote tab.");

        w = start(dir("b"), "beta");
        addLocal(w, "docs", treeB, new File(snc, "from-beta.snc"), "docsB");
        Ui.click(w, "add remote");
        Ui.answer("docsB");
        Ui.choose(fromA);
        // The first answer clashes with the local tab docsB; "docs@alpha" is then accepted and
        // opens the import dialog for it.
        Ui.answer("docsB");
        logged("Error: The tab name 'docsB' already exists.");
        Ui.answer("docs@alpha");
        return Ui.window("Import for Tab 'docs@alpha'.");
    }

    @Test
    void firstStartMakesTheIdentityAndLaterStartsReadIt() throws Exception {
        File home = dir("home");
        // The first name is refused; the accepted one leaves alpha_home.key and a certificate
        // naming alpha_home in app_dsync.dir, and a second start without answers reads it back as
        // the local context.
        start(home, "not a name", "alpha_home");
        logged("Error: The name must conform");
        File dsync = new File(home, "app_dsync.dir");
        assertTrue(new File(dsync, "alpha_home.key").isFile());
        Certificate crt = Certificate.make_Certificate(new File(dsync, "alpha_home.crt").getPath());
        assertEquals("alpha_home", crt.context_name);
        start(home);
        assertEquals("alpha_home", GUI.local_context);
    }

    @Test
    void importsAndExportsBackFromTheSavedState() throws Exception {
        Ui.click(importDialog(), "ok");
        Ui.sync();
        assertEquals("from alpha", read(treeB, "new.txt"));
        // Both versions of the conflicting both.txt are kept: the -l file with beta's text and the
        // -r file with alpha's; the plain name is gone.
        assertEquals("beta's", read(treeB, "both-docsB-0-l.txt"));
        assertEquals("alpha's", read(treeB, "both-docsB-0-r.txt"));
        assertFalse(new File(treeB, "both.txt").exists());

        Tab remote = (Tab) GUI.tabs.get("docs@alpha");
        press(remote, "export", "Export of 'docsB'.");
        // The export made from the remote tab is beta's: verify returns null to accept it, its
        // certificate names beta, and it recommends treeB.
        SyncFile back = new SyncFile(remote.t_export_file.getText());
        assertNull(back.verify(GUI.contexts));
        assertEquals("beta", back.get_crt().context_name);
        assertEquals(treeB.getPath(), back.get_recommended_tree().dir_name);

        Ui.edt(() -> {
            remote.t_import_file.setText(back.get_fn());
            return null;
        });
        // Importing beta's own file on the tab for alpha fails the source check.
        Ui.click(remote, "import");
        logged("crypto error: source.crt is not 'alpha'.");
    }

    @Test
    void reloadsTabsThenImportsOnTheRemoteTabAndRemovesIt() throws Exception {
        Ui.click(importDialog(), "ok");
        Ui.sync();
        // alpha re-exports its tree, now holding later.txt, into the same fromA, and both contexts
        // restart so their tabs are read back from disk.
        write(treeA, "later.txt", "later");
        start(dir("a"));
        press((Tab) GUI.tabs.get("docsA"), "export", "Export of 'docsA'.");

        start(dir("b"));
        Tab local = (Tab) GUI.tabs.get("docsB");
        Tab remote = (Tab) GUI.tabs.get("docs@alpha");
        assertEquals(treeB.getPath(), local.tree_path);
        assertTrue(local.l_peer_info.getText().endsWith("docs@alpha"));
        // The local tab can't be removed while the remote tab tied to it exists; the button is
        // enabled once that tab is gone.
        assertFalse(local.b_remove.isEnabled());

        SwingUtilities.invokeLater(remote.b_import_file_chooser::doClick);
        Ui.choose(fromA);
        Ui.until(() -> fromA.getPath().equals(remote.t_import_file.getText()));
        press(remote, "import", "Import for Tab 'docs@alpha'.");
        assertEquals("later", read(treeB, "later.txt"));

        // Removing the remote tab also deletes its .tab file and alpha's certificate from beta's
        // app_dsync.dir.
        Ui.click(remote, "remove this tab");
        Ui.answer(null);
        Ui.sync();
        assertNull(GUI.tabs.get("docs@alpha"));
        assertFalse(new File(dir("b"), "app_dsync.dir/docs@alpha_alpha.tab").exists());
        assertFalse(new File(dir("b"), "app_dsync.dir/alpha.crt").exists());
        assertTrue(local.b_remove.isEnabled());
    }

    @Test
    void operationsDialogAppliesRulesAndSavesThemWithTheTab() throws Exception {
        Window ops = importDialog();
        JTable table = Ui.find(ops, JTable.class, x -> true);
        // Answering "change" with ignore sets column 0 of both rows to ignore.
        Ui.click(ops, "change");
        Ui.answer("ignore");
        Ui.until(() -> "ignore".equals(cell(table, 0, 0)) && "ignore".equals(cell(table, 1, 0)));

        // Adds a low priority rule that imports paths matching .*both.*; the both.txt row then
        // shows L-RegEx in column 1, while new.txt stays in row 0.
        Ui.click(ops, "list/edit");
        Window regex = Ui.window("Low priority regular expressions");
        Ui.edt(() -> {
            Ui.find(regex, JTextField.class, x -> true).setText(".*both.*");
            Ui.find(regex, JComboBox.class, x -> true).setSelectedItem("import");
            return null;
        });
        Ui.click(regex, "add");
        Ui.click(regex, "ok");
        Ui.until(() -> "/new.txt".equals(cell(table, 0, 2)) && "L-RegEx".equals(cell(table, 1, 1)));
        Ui.click(ops, "list/edit");
        Window again = Ui.window("Low priority regular expressions");
        // Setting that rule to ignore in the regex table turns the both.txt row back to ignore.
        Ui.edt(() -> {
            Ui.find(again, JTable.class, x -> true).setValueAt("ignore", 0, 1);
            return null;
        });
        Ui.click(again, "ok");
        Ui.until(() -> "ignore".equals(cell(table, 1, 0)) && "L-RegEx".equals(cell(table, 1, 1)));

        Ui.edt(() -> {
            // Moving the path column to the front is expected to bring /both.txt into model row 0.
            table.moveColumn(2, 0);
            return null;
        });
        Ui.until(() -> "/both.txt".equals(cell(table, 0, 2)));
        Ui.edt(() -> {
            table.setRowSelectionInterval(0, 0);
            return null;
        });
        Ui.click(ops, "details");
        Ui.window("Details for '/both.txt'.");
        Ui.click(ops, "file diff");
        Window diff = Ui.window("Diff for '/both.txt'.");
        String text = Ui.find(diff, JTextArea.class, x -> true).getText();
        // The diff window shows Diff's hunk for beta's line against alpha's.
        assertTrue(text.contains("1c1\n< beta's\n---\n> alpha's"), text);
        // Deleting the selected both.txt row's rule leaves "user" in its rule column; after ok,
        // new.txt was ignored and both.txt deleted, so neither file is in treeB.
        Ui.click(ops, "delete");
        Ui.until(() -> "user".equals(cell(table, 0, 1)));
        Ui.click(ops, "ok");
        Ui.sync();
        assertFalse(new File(treeB, "new.txt").exists());
        assertFalse(new File(treeB, "both.txt").exists());

        // The tab file saved in beta's folder keeps the ignore default and the ignore rule for
        // /both.txt.
        Tab saved = Tab.read(new FileInputStream(new File(dir("b"), "app_dsync.dir/docs@alpha_alpha.tab")));
        assertEquals("ignore", saved.rsi().default_rule);
        assertEquals("ignore", saved.rsi().l_regex_get("/both.txt"));
    }
}
