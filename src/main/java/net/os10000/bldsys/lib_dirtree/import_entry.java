/*
 * Merges two lists of diff_entry objects, one from a remote tree and one from a local tree, into
 * import_entry pairs matched by full path. join sorts both lists, walks them in step, and passes
 * each pair to do_add, which keeps only pairs with a non-empty path whose local and remote hashes
 * differ. The get_ methods merge the remote and local values into one display string, and the
 * compare_ methods order two entries by one of those strings. kill_locals then prunes entries that
 * have no remote side.
 */
package net.os10000.bldsys.lib_dirtree;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/*
 * Pairs the diff entries of a remote and a local tree by path and keeps
 * those whose hashes differ.
 */
public class import_entry
{
    // ------------------------------------------ Fields

    // The details from the local tree.
    public diff_entry local;
    // The details from the remote tree.
    public diff_entry remote;
    public boolean has_rule;
    // True if both hashes are known and equal.
    public boolean are_same;
    // The operation to perform on this entry.
    public String operation;
    // The source of the operation.
    public String operation_src;

    // ------------------------------------------ Methods for importing into this

    public import_entry (final diff_entry r, final diff_entry l)
    {
        this.local = l;
        this.remote = r;
        this.operation = "";
        this.has_rule = false;
        this.operation_src = "";
        String lh = get_latest_l_hash ();
        String rh = get_latest_r_hash ();
        // A hash of "xxx" on either side makes are_same false, even when both sides are "xxx".
        this.are_same = ! lh.equals ("xxx") && ! rh.equals ("xxx") && lh.equals (rh);
        try
        {
            // A missing side is fatal: the stack trace is printed and the process exits with
            // status 1.
            if (l == null) throw new Exception ("l null");
            if (r == null) throw new Exception ("r null");
        }
        catch (final Exception e)
        {
            e.printStackTrace ();
            System.exit (1);
        }
    }

    // ------------------------------------------ Fields used for compare

    private String extn (final String f)
    {
        // Because the test is o > 0, a name whose only dot is its first character, such as
        // ".profile", gets "". "a.b.java" gets ".java", with the dot included.
        final int o = f.lastIndexOf ('.');
        return o > 0 ? f.substring (o) : "";
    }

    private String both (final String r, final String l)
    {
        // Equal values collapse to one: both("f", "f") gives "f", while both("d", "f") gives "r=d,
        // l=f".
        return r.equals (l) ? r : "r=" + r + ", l=" + l;
    }

    /**
     * The w_ helpers show a missing side as the text "null", so both() still has two strings to
     * compare.
     */
    private String w_size (final diff_entry x)
    {
        return x == null ? "null" : x.get_latest_size ();
    }

    private String w_time (final diff_entry x)
    {
        return x == null ? "null" : x.get_latest_time ();
    }

    private String w_type (final diff_entry x)
    {
        return x == null ? "null" : x.get_latest_type ();
    }

    private String w_state (final diff_entry x)
    {
        return x == null ? "null" : x.get_state ();
    }

    private diff_entry either ()
    {
        // The remote side is preferred whenever it is present.
        return remote == null ? local : remote;
    }
    
    // ------------------------------------------ Fields used for compare
    
    public String get_operation ()
    {
        return this.operation;
    }
    
    public String get_operation_src ()
    {
        return this.operation_src;
    }

    public String get_latest_type ()
    {
        return both (w_type (remote), w_type (local));
    }
    
    public String get_latest_full ()
    {
        // Passing the path through File gives the normalized form of the path string.
        return new File (either ().get_latest_full_path ()).getPath ();
    }
    
    public String get_latest_file ()
    {
        return either ().get_latest_name ();
    }
    
    public String get_latest_extn ()
    {
        return extn (either ().get_latest_name ());
    }
    
    public String get_latest_time ()
    {
        return both (w_time (remote), w_time (local));
    }

    public String get_latest_l_hash ()
    {
        return local.get_latest_hash ();
    }

    public String get_latest_r_hash ()
    {
        return remote.get_latest_hash ();
    }

    public String get_latest_size ()
    {
        return both (w_size (remote), w_size (local));
    }
    
    public String get_state ()
    {
        return both (w_state (remote), w_state (local));
    }
    
    private static void do_add (final List l, final import_entry ie)
    {
        // Entries with an empty full path are never added.
        if (ie.get_latest_full ().length () > 0)
        {
            String lh = ie.get_latest_l_hash ();
            String rh = ie.get_latest_r_hash ();
            // Only keep entries whose local and remote hashes differ
            if (lh.compareTo (rh) != 0)
            {
                l.add (ie);
            }
        }
    }
    
    public static List join (final List r, final List l)
    {
        // Both input lists are sorted in place, so callers see their order change. Paths are
        // matched only if this sort order agrees with the full-path string order compared in the
        // loop below.
        Collections.sort (r);
        Collections.sort (l);
        List res = new ArrayList ();
        Iterator ri = r.iterator ();
        Iterator li = l.iterator ();
        diff_entry rde = ri.hasNext () ? (diff_entry) ri.next () : null;
        diff_entry lde = li.hasNext () ? (diff_entry) li.next () : null;
        while (rde != null && lde != null)
        {
            final String rfp = rde.get_latest_full_path ();
            final String lfp = lde.get_latest_full_path ();
            // Example: remote paths [a, c] and local paths [b, c]. First, a < b, so a goes alone.
            // Then c > b, so b goes alone. Finally c matches c and both step forward together.
            if (rfp.equals (lfp))
            {
                do_add (res, new import_entry (rde, lde));
                rde = ri.hasNext () ? (diff_entry) ri.next () : null;
                lde = li.hasNext () ? (diff_entry) li.next () : null;
            }
            else if (rfp.compareTo (lfp) < 0)
            {
                // A remote path with no local match is paired with a diff_entry built from that
                // remote entry as its local side, so the constructor never sees null.
                do_add (res, new import_entry (rde, new diff_entry (rde)));
                rde = ri.hasNext () ? (diff_entry) ri.next () : null;
            }
            else
            {
                // Mirror case: a local-only path gets a diff_entry built from the local entry as
                // its remote side.
                do_add (res, new import_entry (new diff_entry (lde), lde));
                lde = li.hasNext () ? (diff_entry) li.next () : null;
            }
        }
        // Once one list runs out, the other's remaining entries are handled one-sided, as above.
        while (rde != null)
        {
            do_add (res, new import_entry (rde, new diff_entry (rde)));
            rde = ri.hasNext () ? (diff_entry) ri.next () : null;
        }
        while (lde != null)
        {
            do_add (res, new import_entry (new diff_entry (lde), lde));
            lde = li.hasNext () ? (diff_entry) li.next () : null;
        }
        return res;
    }
    
    /**
     * Each compare_ method compares the merged display strings, so the ordering is lexicographic
     * text order, not numeric or time order.
     */
    public int compare_operation (import_entry ieb)
    {
        String a = this.get_operation ();
        String b = ieb.get_operation ();
        return a.compareTo (b);
    }
    
    public int compare_operation_src (import_entry ieb)
    {
        String a = this.get_operation_src ();
        String b = ieb.get_operation_src ();
        return a.compareTo (b);
    }
    
    public int compare_type (import_entry ieb)
    {
        String a = this.get_latest_type ();
        String b = ieb.get_latest_type ();
        return a.compareTo (b);
    }
    
    public int compare_full (import_entry ieb)
    {
        String a = this.get_latest_full ();
        String b = ieb.get_latest_full ();
        return a.compareTo (b);
    }
    
    public int compare_file (import_entry ieb)
    {
        String a = this.get_latest_file ();
        String b = ieb.get_latest_file ();
        return a.compareTo (b);
    }
    
    public int compare_extn (import_entry ieb)
    {
        String a = this.get_latest_extn ();
        String b = ieb.get_latest_extn ();
        return a.compareTo (b);
    }
    
    public int compare_time (import_entry ieb)
    {
        String a = this.get_latest_time ();
        String b = ieb.get_latest_time ();
        return a.compareTo (b);
    }
    
    public int compare_size (import_entry ieb)
    {
        String a = this.get_latest_size ();
        String b = ieb.get_latest_size ();
        return a.compareTo (b);
    }
    
    public int compare_state (import_entry ieb)
    {
        String a = this.get_state ();
        String b = ieb.get_state ();
        return a.compareTo (b);
    }

    /**
     * Entries are removed through the iterator, which lets the list shrink during the walk without
     * a ConcurrentModificationException.
     */
    public static void kill_locals (final List l)
    {
        Iterator i = l.iterator ();
        while (i.hasNext ())
        {
            import_entry ie = (import_entry) i.next ();
            if (ie.remote == null)
            {
                i.remove ();
            }
        }
    }
}
