/*
 * Tab for a tree on this system, which can export but not import. An export scans the source tree
 * and compares it against empty trees through FourTrees.
 */
package net.os10000.bldsys.app_dsync;

import java.awt.event.ActionEvent;

import net.os10000.bldsys.lib_dirtree.DirTree;

public class Local_Tab extends Tab {

  private Local_Tab() {}

  protected Local_Tab(String tab_name, String context_name,
      String tree_name, String tree_path,
      String import_file, String export_file, String peer_info) throws Exception {
    super(true,tab_name,context_name,tree_name,tree_path,
        import_file,export_file,peer_info);
  }

  public static Local_Tab make(String tab_name, String context_name,
      String tree_name, String tree_path,
      String import_file, String export_file, String peer_info) throws Exception {
    Local_Tab res =
      new Local_Tab(tab_name, context_name, tree_name, tree_path,
      import_file, export_file, peer_info);
    return res;
  }

  /**
   * A local tab has no valid import action, so that source is logged and ends the program with
   * status 1. Export runs with no destination tab.
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    Object o = e.getSource();
    if (o == b_perform_import) {
      GUI.logger.log_stacktrace
        (new Exception("invalid call to Local_Tab.actionPerformed(source=b_perform_import)"));
      System.exit(1);
    }
    else if (o == b_perform_export) {
      run_export(t_export_file.getText(), this, null);
    }
    else {
      internalPerformed(o);
    }
  }

  @Override
  public void do_export(String fn, Tab src, Tab dst) {
    // Only lct holds real content, taken from src with make_tree(5000). The other three trees are
    // empty, with the same tree and directory names.
    try {
      FourTrees ft = new FourTrees();
      ft.lct = src.make_tree(5000);
      String tree_name = ft.lct.tree_name;
      String dir_name = ft.lct.dir_name;
      ft.llpt = DirTree.make_empty_tree(tree_name, dir_name);
      ft.rct = DirTree.make_empty_tree(tree_name, dir_name);
      ft.rlpt = DirTree.make_empty_tree(tree_name, dir_name);
      do_export(fn, ft, src, dst);
    }
    catch(Exception ex) {
      GUI.logger.log_stacktrace(ex);
    }
  }
}
