/*
 * Runs Server.main on two files and checks that it prints one line per file in argument order: the
 * digest in upper case hex, a space, and the path.
 */
package net.os10000.bldsys.mod_hash_whirlpool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerTest {

    /**
     * Expected digests of the text abc and of an empty file, each split over two literals.
     */
    static final String ABC = "4E2448A4C6F486BB16B6562C73B4020BF3043E3A731BCE721AE1B303D97E6D4C"
        + "7181EEBDB6C57E277D0E34957114CBD6C797FC9D95D8B582D225292076D4EEF5";
    static final String EMPTY = "19FA61D75522A4669B44E39C1D2E1726C530232130D407F89AFEE0964997F7A7"
        + "3E83BE698B288FEBCF88E3E03C4F0757EA8964E59B63D93708B138CC42A66EB3";

    @Test
    void printsTheDigestOfEachFile(@TempDir File tmp) throws Exception {
        File abc = new File(tmp, "abc");
        File empty = new File(tmp, "empty");
        Files.writeString(abc.toPath(), "abc");
        Files.writeString(empty.toPath(), "");
        // System.out is captured and restored in finally, so a failing main doesn't leave the
        // redirect in place for later tests.
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        try {
            Server.main(new String[] {abc.getPath(), empty.getPath()});
        } finally {
            System.setOut(stdout);
        }
        assertEquals(ABC + " " + abc + "\n" + EMPTY + " " + empty + "\n", out.toString());
    }
}
