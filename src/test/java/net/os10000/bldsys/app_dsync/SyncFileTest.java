/*
 * Writes a signed sync file of a one-file tree and checks that SyncFile.verify accepts it by
 * returning null. The test then shows that each change brings an error: a flipped bit in data.zip,
 * a context map that gives the signer's name to another key, and a certificate renamed after it
 * was made, which make_Certificate refuses with SignatureException.
 */
package net.os10000.bldsys.app_dsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SignatureException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.os10000.bldsys.lib_dirtree.DirTree;
import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_properties.Properties;

/* A sync file verifies only as its signer wrote it. */
class SyncFileTest {

    @TempDir
    File tmp;

    /**
     * Makes a new RSA key pair, hands the private key back through prv[0] and returns the
     * certificate built from the name and both keys.
     */
    static Certificate identity(String name, PrvKey[] prv) throws Exception {
        KeyPair kp = KeyPairGenerator.getInstance("RSA").genKeyPair();
        prv[0] = PrvKeyFrame.make_new_key(kp.getPrivate());
        return Certificate.make_Certificate(name, prv[0], PubKeyFrame.make_new_key(kp.getPublic()));
    }

    @Test
    void tamperedFilesAndCertificatesAreRefused() throws Exception {
        Properties.load(new File(tmp, "sync.properties").getPath());
        File tree = new File(tmp, "tree");
        tree.mkdirs();
        DSyncTest.write(tree, "a.txt", "content");
        DirTree scanned = RulesTest.scan(tree);
        DirTree empty = DirTree.make_empty_tree("docs", tree.getPath());
        PrvKey[] prv = new PrvKey[1];
        Certificate crt = identity("alpha", prv);
        File good = new File(tmp, "good.snc");
        new SyncFile(good.getPath()).write(new PM_logger(new Logger(), "writing", 1), 1.0,
            crt, prv[0], scanned, empty, empty, Set.of("/a.txt"));
        // With an empty map of known contexts, the file is checked against its own source
        // certificate only.
        assertNull(new SyncFile(good.getPath()).verify(Map.of()));

        File bad = new File(tmp, "bad.snc");
        // Copies good.snc entry by entry into bad.snc, flipping the lowest bit of the middle byte
        // of data.zip, so only data.zip's signature can fail.
        try (ZipFile zf = new ZipFile(good); ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(bad))) {
            for (ZipEntry e : Collections.list(zf.entries())) {
                byte[] b = zf.getInputStream(e).readAllBytes();
                if (e.getName().equals("data.zip")) {
                    b[b.length / 2] ^= 1;
                }
                zos.putNextEntry(new ZipEntry(e.getName()));
                zos.write(b);
            }
        }
        assertEquals("crypto error: data.sig does not sign data.zip with source.crt",
            new SyncFile(bad.getPath()).verify(Map.of()));
        // A second key pair under the same name: a context map that gives alpha this certificate
        // rejects the good file.
        Certificate other = identity("alpha", new PrvKey[1]);
        assertEquals("crypto error: source.crt claims to be 'alpha', but it isn't.",
            new SyncFile(good.getPath()).verify(Map.of("alpha", other)));

        // Renaming the certificate after it was made breaks its signature, so reading it back
        // throws.
        crt.context_name = "mallory";
        ByteArrayOutputStream altered = new ByteArrayOutputStream();
        crt.write_to_stream(altered);
        assertThrows(SignatureException.class,
            () -> Certificate.make_Certificate(new ByteArrayInputStream(altered.toByteArray())));
    }
}
