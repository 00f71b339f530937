/*
 * Checks which operation the progress rule set picks for each path that FourTrees.export_decisions
 * reports, on trees scanned from two temporary folders. Both folders are scanned once as the
 * earlier state (llpt, rlpt), changed, and scanned again as the current state (rct, lct), so each
 * of the four files has its own history.
 */
package net.os10000.bldsys.app_dsync;

import static net.os10000.bldsys.app_dsync.DSyncTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.os10000.bldsys.lib_dirtree.DirTree;
import net.os10000.bldsys.lib_dirtree.RuleSet;
import net.os10000.bldsys.lib_dirtree.import_entry;
import net.os10000.bldsys.lib_properties.Properties;

/* The import decisions that the "progress" behaviour gives, on trees scanned from disk. */
class RulesTest {

    @TempDir
    File tmp;

    static DirTree scan(File dir) throws Exception {
        return DirTree.build_from_dir("docs", dir.getPath(), () -> { });
    }

    @Test
    void progressImportsRenamesDeletesAndIgnores() throws Exception {
        Properties.load(new File(tmp, "rules.properties").getPath());
        File remote = new File(tmp, "remote");
        File local = new File(tmp, "local");
        remote.mkdirs();
        local.mkdirs();
        write(remote, "gone.txt", "theirs");
        write(local, "gone.txt", "mine");
        write(local, "mine.txt", "local only");
        FourTrees ft = new FourTrees();
        ft.llpt = scan(remote);
        ft.rlpt = scan(local);
        // gone.txt existed on both sides and is now removed from remote; mine.txt was, and stays,
        // only local.
        new File(remote, "gone.txt").delete();
        write(remote, "only.txt", "remote only");
        write(remote, "both.txt", "remote");
        write(local, "both.txt", "local");
        write(remote, "same.txt", "same");
        write(local, "same.txt", "same");
        ft.rct = scan(remote);
        ft.lct = scan(local);

        // With import as the default, /only.txt, new on the remote side, is imported, while the
        // high priority regex rule gives it ignore.
        RuleSets rs = new RuleSets("import");
        rs.h_regex_rules.add(new RegexRule(".*only.*", "ignore"));
        RuleSet progress = rs.get_rs();
        Map<String, String> ops = new HashMap<>();
        for (Object o : ft.export_decisions()) {
            import_entry ie = (import_entry) o;
            ops.put(ie.get_latest_full(), progress.evaluate(rs.default_rule, ie));
            if (ie.get_latest_full().equals("/only.txt")) {
                assertEquals("ignore", progress.evaluate(rs.h_regex_get("/only.txt"), ie));
            }
        }
        // Expected: the new remote file imported, the file changed on both sides renamed, the
        // remotely removed file deleted, and the local-only file ignored.
        assertEquals(Map.of("/only.txt", "import", "/both.txt", "rename",
            "/gone.txt", "delete", "/mine.txt", "ignore"), ops);
    }
}
