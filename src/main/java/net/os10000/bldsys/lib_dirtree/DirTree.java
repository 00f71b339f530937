/*
 * Holds one scanned directory tree as a root dir_entry together with the filesystem directory it
 * came from and the name used for it inside zip archives. A tree is obtained by scanning a
 * directory, by reading a serialized DirTree back from a file, or as an empty tree with no root;
 * diff, write_to_zip and remove_items hand the root to dir_entry's recursive methods.
 */
package net.os10000.bldsys.lib_dirtree;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipOutputStream;

public class DirTree implements Serializable {

	public String tree_name;
	public String dir_name;

	dir_entry tree;

	private DirTree (String dir_name, String tree_name, dir_entry tree) {
		this.dir_name = dir_name;
		this.tree = tree;
		this.tree_name = tree_name;
	}

	public static DirTree load_from_file (String sync_file)
		throws	FileNotFoundException,
			IOException,
			ClassNotFoundException
	{
		DirTree res;
		try (FileInputStream fis = new FileInputStream (sync_file);
				ObjectInputStream ois = new ObjectInputStream (fis)) {
			// The filter admits only classes of this package, java.lang and java.util, and rejects
			// every other class during deserialization.
			ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
				DirTree.class.getPackage().getName() + ".*;java.lang.*;java.util.*;!*"));
			res = (DirTree) ois.readObject();
		}
		return res;
	}

	public static DirTree build_from_dir (String tree_name, String dir_name, dir_entry.inc increaser)
		throws FileNotFoundException, IOException
		{
	  dir_entry tree_entry = dir_entry.scan_tree (dir_name, "", increaser);
	  // A null root from the scan is reported as a missing directory.
	  if (tree_entry == null) {
	    throw new FileNotFoundException(dir_name);
	  } else {
	    DirTree res = new DirTree (dir_name, tree_name, tree_entry);
	    return res;
	  }
	}

	public static DirTree make_empty_tree (String tree_name, String dir_name) {
		return new DirTree (dir_name, tree_name, null);
	}

	public int entry_count () {
		return (tree != null) ? tree.entry_count() : 0;
	}

	public List diff (DirTree b) {
		List res = new LinkedList();
		dir_entry.diff (res, tree, b.tree);
		return res;
	}

	public void remove_noshow (Set x) {
	}

	public long write_to_zip (ZipOutputStream zos, Set s, dir_entry.inc increaser)
		throws IOException
		{
		// Files are read under dir_name and stored in the zip under tree_name; the root must be
		// non-null, as it is dereferenced directly.
		String fs_pfx = dir_name;
		String zf_pfx = tree_name;
		return tree.write_full_to_zip (fs_pfx, zf_pfx, "", zos, s, increaser);
	}

	public void remove_items (Set s, dir_entry.inc increaser) {
		// The root is replaced by whatever remove_items returns.
		tree = tree.remove_items ("", s, null, increaser);
	}

}
