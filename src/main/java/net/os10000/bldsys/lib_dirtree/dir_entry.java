package net.os10000.bldsys.lib_dirtree;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.os10000.bldsys.mod_hash.Hash;

/**
 * It stores a directory tree. It can be compared with a second tree and a
 * list of differences are produced.
 */
public class dir_entry implements Comparable, Serializable
{
    // ------------------------------------------ Fields

    // This is the name of this point in the directory tree
    // (ie its filename and extension, not its full path).
    public String name;
    // This is a hash of the file's contents, or "xxx" if it could not be read.
    public String hash;
    // This is the parent of this dir_entry. This is null for the 
    // root, but otherwise it's value.
    public dir_entry parent;
    // This field stores the time at which the file was last updated.
    public long last_modified;
    // This field stores the length of the file in bytes.
    public long length;
    // This field stores a list of the children of a directory.
    // It is only used if the directory is_directory.
    public SortedSet children;
    // This field is true if the file cannot be written to.
    public boolean is_readonly;
    // This field is true if the file is a directory 
    public boolean is_directory;
    
    /**
     * Counts this entry plus every descendant. children must be non-null at every level, which
     * entries from fetch_dir_entry and remove_items satisfy.
     */
    public int entry_count ()
    {
        int sum = 1;
        Iterator i = children.iterator ();
        while (i.hasNext ())
        {
            dir_entry de = (dir_entry) i.next ();
            sum += de.entry_count ();
        }
        return sum;
    }

    public dir_entry ()
    {
        System.out.println ("no-args constructor of dir_entry");
    }

    /**
     * Emptyish state.
     *
     * @param name This is the name of this point in the directory tree
     * (ie its filename and extension, not its full path).
     * @param parent This is the parent of this dir_entry. This is null for
     * the root, but otherwise it's value.
     */
    public dir_entry (final String name, final dir_entry parent)
    {
        this.name = name;
        this.parent = parent;
    }

    // ------------------------------------------ Methods for comparable

    /**
     * This compares the names of two entries.
     *
     * @param o This is an other dir_entry for comparison.
     * @return The value 0 if the this and o are equal and a value less
     * than 0 if this is lexicographically less than o and a value
     * greater than 0 if this is lexicographically greater than o.
     */
    @Override
    public int compareTo (final Object o)
    {
        dir_entry b = (dir_entry) o;
        // Orders by name only, so a TreeSet of children keeps one entry per name. diff_dirs relies
        // on this order for its merge.
        return this.name.compareTo (b.name);
    }

    // ------------------------------------------ Methods to fetch information
    private static final SimpleDateFormat sdf =
            new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");

    public String time_to_string (final long t)
    {
        return sdf.format (new Date (t));
    }

    /**
     * Prepends p until the length reaches l. Strings already l or longer come back unchanged, e.g.
     * "42" with " " and 10 gives eight spaces then "42".
     */
    private String lpad (String x, final String p, final int l)
    {
        while (x.length () < l) x = p + x;
        return x;
    }

    // This is the full path that can passed to a constructor for a File
    // instance.
    public String get_full_path ()
    {
        // The root contributes its name with no leading separator, e.g. root "src" and child
        // "a.java" give "src/a.java". "/" is used on every platform.
        return (parent == null ? "" : parent.get_full_path() + "/") + name;
    }

    // This is the name of the directory or file (eg hello.java).
    public String get_name ()
    {
        return name;
    }

    // Returns the hash of this item, or the string "xxx" if it could not be
    // read (as for a directory).
    public String get_hash ()
    {
        return hash;
    }

    // This is either d for a director or f for a file.
    public String get_type ()
    {
        return is_directory ? "d" : "f";
    }

    // This is a formated string of the time that the file was last change.
    public String get_time ()
    {
        return time_to_string (last_modified);
    }

    // This is left-padded with spaces to 10 characters.
    public String get_size ()
    {
        return lpad (Long.toString (length), " ", 10);
    }

    /**
     * Any failure to open or read gives "xxx", including directories, which FileInputStream cannot
     * open. The loop ends when read returns -1.
     */
    public static String hash (final File f)
    {
        String res = "xxx";
        try (InputStream i = new FileInputStream (f)) {
            Hash h = new Hash ();
            byte [] buf = new byte [512];
            int bytes = i.read (buf);
            while (bytes > 0) {
                h.update (buf, 0, bytes);
                bytes = i.read (buf);
            }
            res = h.close ();
        } catch (final Exception e) {
        }
        return res;
    }
    
    public static dir_entry fetch_dir_entry (final String entry_name,
                                             final File f, final dir_entry parent)
    {
        dir_entry res = new dir_entry (entry_name, parent);
        res.is_readonly = ! f.canWrite ();
        res.is_directory = f.isDirectory ();
        res.last_modified = f.lastModified ();
        res.length = f.length ();
        // Starts every entry, file or directory, with an empty child set so iteration never meets
        // null.
        res.children = new TreeSet ();
        res.hash = hash (f);
        return res;
    }

    public interface inc
    {
        public void increase ();
    }

    // Recursively scans the file or directory at fs_pfx + entry_name.
    // Returns null if it does not exist.
    static dir_entry scan_tree (final String fs_pfx,
                                final String entry_name, final dir_entry parent,
                                final inc increaser)
    {
        // Counts every path visited, including ones that turn out not to exist.
        increaser.increase ();
        dir_entry res = null;
        // fs_pfx must be empty or end with a separator, because entry_name is appended directly.
        String my_fs_pfx = fs_pfx + entry_name;
        File f = new File (my_fs_pfx);
        if (f.exists ())
        {
            res = fetch_dir_entry (entry_name, f, parent);
            if (res.is_directory)
            {
                my_fs_pfx += File.separator;
                res.children = new TreeSet ();
                File [] entries = f.listFiles();
                // listFiles gives null on an I/O error. The directory is then kept with no
                // children.
                if (entries != null)
                {
                    for (final File e : entries)
                    {
                        final dir_entry de =
                                scan_tree (my_fs_pfx, e.getName(), res, increaser);
                        // A child that vanished between listing and scanning is skipped.
                        if (de != null)
                        {
                            res.children.add (de);
                        }
                    }
                }
            }
        }
        else
        {
            System.out.println ("scan_tree: file '" + my_fs_pfx + "' does not exist.");
        }
        return res;
    }

    /**
     * Scans from a root with no parent, so get_full_path of the result starts at entry_name.
     */
    public static dir_entry scan_tree (final String fs_pfx,
                                       final String entry_name,
                                       final inc increaser)
    {
        return scan_tree (fs_pfx, entry_name, null, increaser);
    }

    // ------------------------------------------ Methods to support diff process.
    static class NoNext implements Iterator
    {
        public boolean hasNext () { return false; }
        public Object next () { return null; }
        public void remove () {}
    }
    
    // This merges the two sets of lists to identify differences.
    static void diff_dirs (final List l, final dir_entry a, final dir_entry b)
    {
        // Sorted merge by name over both child sets. Each name is passed to diff once, with null
        // for a missing side. Example: a {x, y}, b {y, z} give diff(x, null), diff(y, y),
        // diff(null, z).
        final Iterator ai = a == null ? new NoNext() : a.children.iterator ();
        final Iterator bi = b == null ? new NoNext() : b.children.iterator ();
        dir_entry ae = ai.hasNext () ? (dir_entry) ai.next () : null;
        dir_entry be = bi.hasNext () ? (dir_entry) bi.next () : null;
        while (ae != null && be != null)
        {
            int c = ae.name.compareTo (be.name);
            if (c < 0)
            {
                diff (l, ae, null);
                ae = ai.hasNext () ? (dir_entry) ai.next () : null;
            }
            else if (c > 0)
            {
                diff (l, null, be);
                be = bi.hasNext () ? (dir_entry) bi.next () : null;
            }
            else
            {
                diff (l, ae, be);
                ae = ai.hasNext () ? (dir_entry) ai.next () : null;
                be = bi.hasNext () ? (dir_entry) bi.next () : null;
            }
        }
        while (ae != null)
        {
            diff (l, ae, null);
            ae = ai.hasNext () ? (dir_entry) ai.next () : null;
        }
        while (be != null)
        {
            diff (l, null, be);
            be = bi.hasNext () ? (dir_entry) bi.next () : null;
        }
    }

    // This is for two files in directories of the same items.
    // Equality is determined by the modtime, length, read-only flag and
    // directoryiness.
    static boolean file_compare (final dir_entry a, final dir_entry b)
    {
        // Contents are not compared; two files with equal metadata but different hashes count as
        // the same.
        boolean same = true;
        same = (a.last_modified == b.last_modified) ? same : false;
        same = (a.length == b.length) ? same : false;
        same = (a.is_readonly == b.is_readonly) ? same : false;
        same = (a.is_directory == b.is_directory) ? same : false;
        return same;
    }
    
    // This is for two files in directories of the same items.
    // This only happens if they are both the same types of files.
    // The equality is determined by file_compare.
    static void diff_files (final List l, final dir_entry a, final dir_entry b)
    {
        final boolean same = file_compare (a, b);
        if (same)
        {
            // Unchanged files are recorded from a alone. Differing ones are recorded as the pair.
            l.add (new diff_entry (a));
        }
        else
        {
            l.add (new diff_entry (a, b));
        }
    }

    // This handle every two cases for the type of comparisons outlined above.
    public static void diff (final List l, final dir_entry a, final dir_entry b)
    {
        // Type codes: 0 absent, 1 directory, 2 file. Both absent adds nothing.
        int ta = 0;
        if (a != null)
        {
            ta = a.is_directory ? 1 : 2;
        }
        int tb = 0;
        if (b != null)
        {
            tb = b.is_directory ? 1 : 2;
        }
        if (ta == 0 && tb == 1)
        {
            // A directory on one side only is recorded, then all its contents follow as one-sided
            // entries.
            l.add (new diff_entry (a, b));
            diff_dirs (l, a, b);
        }
        if (ta == 0 && tb == 2)
        {
            l.add (new diff_entry (a, b));
        }
        if (ta == 1 && tb == 0)
        {
            l.add (new diff_entry (a, b));
            diff_dirs (l, a, b);
        }
        if (ta == 1 && tb == 1)
        {
            // Matching directories add no entry of their own, only their contents.
            diff_dirs (l, a, b);
        }
        if (ta == 1 && tb == 2)
        {
            // A directory replaced by a file records the pair, then lists the old directory's
            // contents as present only in a.
            l.add (new diff_entry (a, b));
            diff_dirs (l, a, null);
        }
        if (ta == 2 && tb == 0)
        {
            l.add (new diff_entry (a, b));
        }
        if (ta == 2 && tb == 1)
        {
            l.add (new diff_entry (a, b));
            diff_dirs (l, null, b);
        }
        if (ta == 2 && tb == 2)
        {
            diff_files (l, a, b);
        }
    }
    
    // ------------------------------------------ Methods for updating a master directory tree.
    // This writes the named files and directories that are on disk.
    // The items in s are the full pathes of items to be written.
    public long write_full_to_zip (final String fs_pfx, final String zf_pfx,
                                   String path,
                                   final ZipOutputStream zos,
                                   final Set s, final inc increaser)
            throws IOException
    {
        // Returns an estimated size: 300 per visited entry plus the bytes copied. Directories get
        // no zip entry. path must be empty for the root and otherwise end in "/". s holds paths
        // beginning with the root's name, without zf_pfx.
        long res = 0;
        path += name;
        ZipEntry ze = new ZipEntry (zf_pfx + path);
        ze.setTime (last_modified);
        // For file header block in zip
        res += 300;
        if (is_directory)
        {
            path += "/";
            Iterator i = children.iterator ();
            while (i.hasNext ())
            {
                dir_entry de = (dir_entry) i.next ();
                res += de.write_full_to_zip(fs_pfx, zf_pfx, path, zos, s,
                                            increaser);
            }
        }
        else if (s.contains (path))
        {
            // The next putNextEntry, or finishing the stream, closes this entry.
            zos.putNextEntry (ze);
            increaser.increase ();
            // Do actual write
            final byte [] buf = new byte [512];
            try (final InputStream is =
                    new FileInputStream (fs_pfx +  path.replace ('/', File.separatorChar))) {
                int bytes = is.read (buf);
                while (bytes > 0) {
                    res += bytes;
                    zos.write (buf, 0, bytes);
                    bytes = is.read (buf);
                }
            }
        }
        return res;
    }
    
    // This removes the items listed in set s.
    // The set s is the full paths of items to be filtered out.
    public dir_entry remove_items (final String path,
                                   final Set s,
                                   final dir_entry p,
                                   final inc increaser)
    {
        // Builds a copy parented to p and leaves this tree unchanged. Directories are always kept,
        // even when emptied or named in s. Only files named in s are dropped.
        increaser.increase ();

        final dir_entry res = new dir_entry (this.name, p);
        res.hash = this.hash;
        res.last_modified = this.last_modified;
        res.length = this.length;
        res.children = new TreeSet ();
        res.is_readonly = this.is_readonly;
        res.is_directory = this.is_directory;
        
        String path2 = path + name;
        if (is_directory)
        {
            path2 += "/";
            final Iterator i = children.iterator ();
            while (i.hasNext ())
            {
                final dir_entry de = (dir_entry) i.next ();
                final dir_entry n = de.remove_items(path2, s, res, increaser);
                if (n != null)
                {
                    res.children.add (n);
                }
            }
        }
        else if (s.contains (path2))
        {
            return null;
        }
        return res;
    }
}
