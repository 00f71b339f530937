/*
 * Holds four DirTree snapshots that export_decisions compares in pairs (rlpt against lct, llpt
 * against rct) and merges through import_entry.join.
 */
package net.os10000.bldsys.app_dsync;

import java.util.List;

import net.os10000.bldsys.lib_dirtree.DirTree;
import net.os10000.bldsys.lib_dirtree.import_entry;

class FourTrees {

  public DirTree rlpt;
  public DirTree llpt;

  public DirTree lct, rct;

  public List export_decisions() {
    List local_changes = rlpt.diff(lct);
    List remote_changes = llpt.diff(rct);
    List l = import_entry.join(remote_changes, local_changes);
    return l;
  }
}
