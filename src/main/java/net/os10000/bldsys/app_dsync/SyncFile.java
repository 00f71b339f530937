/*
 * Reads and writes a sync file, a zip holding source.crt, a nested data.zip, and data.sig, a
 * signature over data.zip's bytes. data.zip holds three serialized DirTrees plus the included
 * entries. The writer builds data.zip in a temporary file and then copies it into the outer zip
 * through a SignatureOutputStream. Readers open the outer zip lazily and extract data.zip to a
 * temporary file before reading trees. verify checks the certificate against known contexts and
 * the signature against data.zip.
 */
package net.os10000.bldsys.app_dsync;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.os10000.bldsys.lib_dirtree.DirTree;

public class SyncFile {
    
    private String fn;
    /**
     * Outer zip, opened on first use by get_czf and reused afterwards.
     */
    private ZipFile czf;
    /**
     * Inner data.zip, copied out of the outer zip to a temporary file and opened on first use by
     * get_dzf.
     */
    private ZipFile dzf;
    
    String get_fn() {return fn;}
    
    public SyncFile(String fn) {
        this.fn = fn;
        czf = null; dzf = null;
    }
    
    public ZipFile get_czf() throws IOException {
        if (czf == null) 
            czf = new ZipFile(fn);
        return czf;
    }
    
    public ZipFile get_dzf() throws IOException {
        if (dzf == null) {
            get_czf();
            // ZipFile reads only from a file, so the nested entry is first copied to a temporary
            // file that is removed when the JVM exits.
            File tf = File.createTempFile("data", ".zip");
            tf.deleteOnExit();
            ZipEntry ze = czf.getEntry("data.zip");
            try (OutputStream os = new FileOutputStream(tf);
                    InputStream is = czf.getInputStream(ze)) {
                byte[] buf = new byte[512];
                int bytes = is.read(buf, 0, buf.length);
                // read returns -1 at the end of the stream, which ends the copy.
                while (bytes > 0) {
                    os.write(buf, 0, bytes);
                    bytes = is.read(buf, 0, buf.length);
                }            
            }
            dzf = new ZipFile(tf);
        }
        return dzf;
    }
    
    public Certificate get_crt()
            throws IOException, ClassNotFoundException, 
                    SignatureException {
        // The certificate is read as stored, with no check; call verify to check it against known
        // contexts and the signature.
        get_czf();
        ZipEntry ze = czf.getEntry("source.crt");
        Certificate crt = 
            Certificate.make_Certificate(czf.getInputStream(ze));
        return crt;
    }
    
    private DirTree get_tree(String name) 
            throws IOException, ClassNotFoundException {

            get_dzf();
            DirTree tree;
            ZipEntry ze = dzf.getEntry(name);
            ObjectInputStream ois = 
                new ObjectInputStream(dzf.getInputStream(ze));
            // Only classes from DirTree's package, java.lang and java.util are let through; any
            // other class in the stream makes readObject throw.
            ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                DirTree.class.getPackage().getName() + ".*;java.lang.*;java.util.*;!*"));
            tree = (DirTree)ois.readObject();
            ois.close();
            return tree;
    }
    
    public DirTree get_recommended_tree() 
            throws IOException, ClassNotFoundException {
        return get_tree("recommended_tree.bin");
    }
    
    public DirTree get_last_local_published_tree()
            throws IOException, ClassNotFoundException {
        return get_tree("last_local_published_tree.bin");
    }

    public DirTree get_last_remote_published_tree()
            throws IOException, ClassNotFoundException {
        return get_tree("last_remote_published_tree.bin");
    }
    
    public String verify(Map contexts) 
            throws IOException, ClassNotFoundException, 
                SignatureException {
        
        String res = null;
        // Opens its own ZipFile, independent of the cached ones, and closes it at the end.
        try (ZipFile zf = new ZipFile(fn)) {
            ZipEntry ze = zf.getEntry("source.crt");
            Certificate crt = 
                Certificate.make_Certificate(zf.getInputStream(ze));
            Certificate c2 = (Certificate)contexts.get(crt.context_name);
            // A context name not yet in contexts passes this test; only a known name with a
            // different printed public key fails.
            if ((c2 != null) && 
                (!c2.public_key.printable().equals(crt.public_key.printable())))
                res = "crypto error: source.crt claims to be '" + 
                        c2.context_name + "', but it isn't.";
            if (res == null) {
                ze = zf.getEntry("data.sig");
                ObjectInputStream ois = new ObjectInputStream(zf.getInputStream(ze));
                ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("!*"));
                byte[] sigbytes = (byte[])ois.readObject();
                ze = zf.getEntry("data.zip");
                // The signature is checked over the raw bytes of the data.zip entry, the same
                // bytes write fed through the SignatureOutputStream.
                boolean valid = crt.verify_stream(zf.getInputStream(ze), sigbytes);
                if (!valid)
                    res = "crypto error: data.sig does not sign data.zip with source.crt";
            }
        }
        // null means the file passed; otherwise the message says which check failed.
        return res;
    }

    public void write(
        PM pm, double units, Certificate crt, PrvKey private_key, 
        DirTree recommended_tree, DirTree last_local_published_tree, 
        DirTree last_remote_published_tree, Set included_entries) 
        throws IOException, InvalidKeyException {

        // Entries go into the outer zip in the order source.crt, data.zip, data.sig.
        ZipOutputStream zs = new ZipOutputStream(new FileOutputStream(fn));
        zs.putNextEntry(new ZipEntry("source.crt"));
        crt.write_to_stream(zs);
        Signature signature = Certificate.make_sig();
        signature.initSign(PrvKeyFrame.k(private_key));
        zs.putNextEntry(new ZipEntry("data.zip"));
        File tf = File.createTempFile("data", ".zip");
        tf.deleteOnExit();
        OutputStream fos = new FileOutputStream(tf);
        ZipOutputStream dzs = new ZipOutputStream(fos);
        // The inner zip uses the highest compression level; it holds the three trees followed by
        // the included entries.
        dzs.setLevel(9);
        // Progress is counted in twenty-sixths of units, with set_fraction called before each
        // stage's increase calls.
        pm.set_fraction(1.0*units/26);
        dzs.putNextEntry(new ZipEntry("recommended_tree.bin"));
        ObjectStream os = new ObjectStream(dzs);
        os.writeObject(recommended_tree);
        os.close();
        pm.increase();
        pm.set_fraction(1.0*units/26);
        dzs.putNextEntry(new ZipEntry("last_local_published_tree.bin"));
        os = new ObjectStream(dzs);
        os.writeObject(last_local_published_tree);
        os.close();
        pm.increase();
        pm.set_fraction(1.0*units/26);
        dzs.putNextEntry(new ZipEntry("last_remote_published_tree.bin"));
        os = new ObjectStream(dzs);
        os.writeObject(last_remote_published_tree);
        os.close();
        pm.increase();
        pm.set_fraction(1.0*units/26);
        pm.increase();
        float iec = included_entries.size();
        // The entry stage scales by ten over the entry count, e.g. 200 included entries give a
        // fraction of (10/200)*units/26.
        pm.set_fraction((10.0/iec)*units/26.0);
        long total_bytes = recommended_tree.write_to_zip(dzs, included_entries, pm);
        // The inner zip must be closed, which writes its central directory, before it is copied
        // and signed, so the signature covers the finished bytes.
        dzs.close();
        fos.close();
        // The copy stage uses 5 KiB over the byte total returned by write_to_zip, e.g. 1,048,576
        // bytes give about 0.0049*units/26, with one increase per 512-byte read.
        pm.set_fraction((5.0*1024)/(1.0*total_bytes)*units/26);
        InputStream fis = new FileInputStream(tf);
        OutputStream sos = new SignatureOutputStream(signature, zs);
        byte[] buf = new byte[512];
        int bytes = fis.read(buf, 0, buf.length);
        while (bytes > 0) {
            pm.increase();
            sos.write(buf, 0, bytes);
            bytes = fis.read(buf, 0, buf.length);
        }
        // SignatureOutputStream.close only flushes and detaches, so zs stays open for the data.sig
        // entry.
        sos.close(); fis.close();
        pm.set_fraction(1.0*units/26);
        zs.putNextEntry(new ZipEntry("data.sig"));
        try {
            os = new ObjectStream(zs);
            // The signature bytes are written as one serialized object, which verify reads back as
            // a byte array.
            os.writeObject(signature.sign());
            os.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        pm.increase();
        zs.close();
    }

}
