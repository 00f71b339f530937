/*
 * Builds the DSync window and loads its persistent state from the directory named by the dsync_dir
 * property. createAndShowGUI creates the two Half panels and the logger, then runs init_dir,
 * init_context, init_crypto, init_locations and init_peers in that order. Each step depends on
 * fields set by the one before it. The static fields (local, remote, tabs, contexts, frame,
 * logger, local_context) are shared with the Half and Tab classes. Keys, certificates and tab
 * files all live under dsync_dir; their names are built from context and tab names.
 */
package net.os10000.bldsys.app_dsync;

import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_logwindow.Logwindow;
import net.os10000.bldsys.lib_properties.Properties;

public class GUI {

  private static Class cls = GUI.class;

  private static String dsync_dir = null;

  /**
   * Only the default directory is created; a directory set through the property is used as given.
   * Failures of mkdirs are ignored.
   */
  private static void init_dir() {
    String default_dir = System.getProperty("user.dir") +
        File.separator +
        "app_dsync.dir";
    dsync_dir = Properties.get(cls, "dsync_dir", default_dir);
    if (default_dir.equals(dsync_dir)) {
      try {
        new File(default_dir).mkdirs();
      }
      catch(Exception e) {
      }
    }
  }

  public static Local_Half local = null;
  public static Remote_Half remote = null;
  public static String local_context = null;
  private static void init_context() {
    local_context = Properties.get(cls, "local_context", "default");
  }

  /**
   * Must run after init_dir; before that, dsync_dir is null and the result starts with "null".
   */
  public static String make_local_fn(String fn) {
    return dsync_dir + File.separator + fn;
  }

  public static JFrame frame = null;

  public static Map contexts = null;
  public static Map tabs = null;
  public static PrvKey private_key = null;

  /**
   * On any failure to read the key, a new identity is set up instead. The user is asked for a name
   * until it matches Certificate.name_syntax, and cancel exits. The name is stored, an RSA pair is
   * generated, and the key and a self-signed certificate are written, replacing any existing
   * files. The file name is computed again because local_context has changed.
   */
  private static void init_crypto() {
    String private_fn =
        make_local_fn(local_context + ".key");
    try {
      private_key = Certificate.read_private(private_fn);
    }
    catch(Exception e) {
      String msg =
          "Please provide a globally unique name for this system" +
          " (desk_office_example_net).";
      boolean done = false;
      while (!done) {
        local_context = JOptionPane.showInputDialog(msg);
        if (local_context == null) System.exit(0);
        done = Certificate.check_name(local_context);
        if (!done) {
          logger.logln("Error: The name must conform to '" +
              Certificate.name_syntax + "'.");
        }
      }
      Properties.set(cls, "local_context", local_context);
      try {
        KeyPair kp = KeyPairGenerator.getInstance("RSA").genKeyPair();
        private_key = PrvKeyFrame.make_new_key(kp.getPrivate());
        private_fn =
            make_local_fn(local_context + ".key");
        Certificate.write_private(private_key, private_fn);
        Certificate crt =
            Certificate.make_Certificate
            (local_context, private_key,
                PubKeyFrame.make_new_key(kp.getPublic()));
        String public_fn =
            make_local_fn(local_context + ".crt");
        crt.write_to_stream(new FileOutputStream(public_fn));
      }
      catch(Exception e1) {
        e1.printStackTrace();
      }
    }
  }

  /**
   * The "locations" property is a space-separated list of "tab_context" entries, split at the
   * first underscore. For example, "docs_desk_office" gives tab "docs" and context "desk_office";
   * the tab is read from "docs_desk_office.tab" and the certificate from "desk_office.crt". A
   * failure in one entry is printed and the remaining entries still load.
   */
  private static void init_locations() {
    tabs = new HashMap();
    contexts = new HashMap();
    String locations_list = Properties.get(cls, "locations", "");
    if (locations_list.length() > 0) {
      String[] locs = locations_list.split(" ");
      for (String loc : locs) {
        if (loc.length() > 0) {
          int sep = loc.indexOf("_");
          String tab_name = loc.substring(0, sep);
          String context_name = loc.substring(sep + 1);
          try {
            String crt_fn =
                make_local_fn(context_name + ".crt");
            Certificate crt =
                Certificate.make_Certificate(crt_fn);
            contexts.put(context_name, crt);
            String tab_fn =
                make_local_fn(loc + ".tab");
            System.out.println("tab_fn=" + tab_fn);
            FileInputStream is =
                new FileInputStream(tab_fn);
            Tab t = Local_Tab.read(is);
            // Tabs of this system's own context go to the local half, and all others go to the
            // remote half.
            if (context_name.equals(local_context)) {
              local.tp_entries.add(tab_name, t);
            } else {
              remote.tp_entries.add(tab_name, t);
            }
            tabs.put(tab_name, t);
          }
          catch(Exception e) {
            e.printStackTrace();
          }
        }
      }
    }
    remote.set_add_button();
  }

  /**
   * The first pass clears every tab's peers so that the second pass rebuilds the links from
   * scratch. Each non-local tab is linked both ways with the tab named by its associated_peer,
   * which is cast to Local_Tab.
   */
  private static void init_peers() {
    Iterator i = tabs.values().iterator();
    while (i.hasNext()) {
      Tab t = (Tab)i.next();
      t.clear_peer();
    }
    i = tabs.values().iterator();
    while (i.hasNext()) {
      Tab t = (Tab)i.next();
      if (!t.is_local) {
        Remote_Tab r = (Remote_Tab)t;
        Local_Tab l = (Local_Tab)tabs.get(r.associated_peer);
        r.add_peer(r.associated_peer);
        l.add_peer(r.tab_name);
      }
    }
  }

  /**
   * Writes the inverse of what init_locations parses. Entry order follows the HashMap's iteration
   * order, not the order in which tabs were added.
   */
  public static void write_locations() {
    String locations_list = "";
    String sep = "";
    Iterator i = tabs.values().iterator();
    while (i.hasNext()) {
      Tab t = (Tab)i.next();
      locations_list +=
          (sep + t.tab_name + "_" + t.context_name);
      sep = " ";
    }
    Properties.set(cls, "locations", locations_list);
  }

  /**
   * Returns the chosen path, or p unchanged if the dialog is cancelled.
   */
  private static String do_either(String p, boolean is_dir) {
    JFileChooser jfc = new JFileChooser(p);
    if (is_dir) {
      jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    }
    boolean approved = jfc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION;
    String res = approved ? jfc.getSelectedFile().getPath() : p;
    return res;
  }

  public static String do_dir(String p) {
    return do_either(p, true);
  }

  public static String do_file(String p) {
    return do_either(p, false);
  }

  public static Logger logger = null;

  public static void createAndShowGUI() {
    JFrame.setDefaultLookAndFeelDecorated(true);
    JPanel tp = new JPanel();
    tp.setOpaque(true);
    JPanel p_upper = new JPanel();
    local = new Local_Half();
    p_upper.add(local);
    p_upper.add(new JSeparator(JSeparator.VERTICAL));
    remote = new Remote_Half();
    p_upper.add(remote);
    JPanel p_lower = new JPanel();
    p_lower.setPreferredSize(new Dimension(610, 200));
    // Logwindow.tp is set before the Logger is constructed. The logger must exist before
    // init_crypto, which logs name errors.
    Logwindow.tp = p_lower;
    logger = new Logger("Dsync");
    tp.setLayout(new BoxLayout(tp, BoxLayout.Y_AXIS));
    tp.add(p_upper);
    tp.add(new JSeparator(JSeparator.HORIZONTAL));
    tp.add(p_lower);
    Dimension fill = new Dimension(5, 5);
    tp.add(new Box.Filler(fill, fill, fill));
    // The halves must exist before init_locations adds tabs to them. The frame comes last, and
    // Local_Half.add later repacks it.
    init_dir();
    init_context();
    init_crypto();
    init_locations();
    init_peers();
    frame = new JFrame("DSync");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setContentPane(tp);
    frame.pack();
    frame.setVisible(true);
  }

  public static void run() {
    // invokeAndWait blocks until the window is built on the event dispatch thread. If building
    // fails before the logger exists, a fallback Logger is created to report the error.
    try {
      SwingUtilities.invokeAndWait(
          new Runnable() {
            @Override
            public void run() {
              createAndShowGUI();
            }
          });
    }
    catch(Exception e) {
      if (logger == null) logger = new Logger(null);
      logger.log_stacktrace(e);
    }
  }
}
