/*
 * Local side of the window; its add() creates a new Local_Tab for a directory tree on this system.
 */
package net.os10000.bldsys.app_dsync;

import java.io.File;

import javax.swing.JOptionPane;

public class Local_Half extends Half {

  private static final String pp = "net.os10000.bldsys.app_dsync.Local.";

  public Local_Half() {
    super("local");
  }

  /**
   * Reads this system's certificate and asks for a tree name, directory, and default files. For
   * context "desk_office", the proposed import and export files are
   * "to-desk_office_desk_office.snc" and "from-desk_office.snc". The part before the first
   * underscore, "desk", gives the default tab name "tree@desk". The tab is saved as
   * tab_name_localcontext.tab, the format init_locations parses, and is then registered in GUI's
   * maps and the locations property.
   */
  @Override
  public void add() {
    try {
      Certificate crt =
          Certificate.make_Certificate
          (GUI.make_local_fn
          (GUI.local_context + ".crt"));
      String context_name = crt.context_name;
      boolean is_local = context_name.equals(GUI.local_context);
      String tree_name = make_name("tree", "");
      if (tree_name != null) {
        String tree_path =
            new File(System.getProperty("user.dir")).getAbsolutePath();
        String import_file = tree_path + File.separator + "to-" +
            context_name + "_" + context_name + ".snc";
        String export_file = tree_path + File.separator + "from-" +
            context_name + ".snc";
        tree_path = GUI.do_dir(tree_path);
        if (!is_local) {
          import_file =
              JOptionPane.showInputDialog
              ("Please enter the default import file", import_file);
        }
        export_file =
            JOptionPane.showInputDialog
            ("Please enter the default export file", export_file);
        String short_remote =
            context_name.replaceAll("^([^_]+)(_.*)*$", "$1");
        String tab_name = make_name("tab", tree_name + "@" + short_remote);
        if (tab_name != null) {
          String msg =
              "tab=" + tab_name +
              ", context=" + context_name +
              ", tree=" + tree_name +
              ", path=" + tree_path +
                  (is_local ? "" : ", import=" + import_file) +
                  ", export=" + export_file;
          Local_Tab t = Local_Tab.make(tab_name, context_name,
              tree_name, tree_path,
              import_file, export_file, "");
          Tab.write(t, GUI.make_local_fn(tab_name + "_"
              + GUI.local_context + ".tab"));
          tp_entries.add(tab_name, t);
          GUI.contexts.put(context_name, crt);
          GUI.tabs.put(tab_name, t);
          GUI.write_locations();
          // Hiding, packing and showing again resizes the frame to fit the new tab.
          GUI.frame.setVisible(false);
          GUI.frame.pack();
          GUI.frame.setVisible(true);
          GUI.remote.set_add_button();
        }
      }
    }
    catch(Exception e) {
      GUI.logger.log_stacktrace(e);
    }
  }
}
