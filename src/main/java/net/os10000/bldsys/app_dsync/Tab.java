/*
 * Builds the Swing panel shared by the sync tabs and holds the import and export logic behind it.
 * The panel shows the tab's context, tree and path, a peer list, file fields with import and
 * export buttons, and remove and save buttons. Subclasses receive button events in actionPerformed
 * and pass the source on to internalPerformed. performImport applies each import_entry's operation
 * to files under the destination tree, extracting from the SyncFile's zip, then stores trees and
 * tab settings. performExport splits entries into export and noshow sets, prunes noshow items from
 * the local tree and writes a signed sync file.
 */
package net.os10000.bldsys.app_dsync;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.os10000.bldsys.lib_dirtree.DirTree;
import net.os10000.bldsys.lib_dirtree.import_entry;

public abstract class Tab extends JPanel implements ActionListener {

	/**
	 * For local tabs the import controls stay disabled, and the remove button is enabled only
	 * while no peers are listed.
	 */
	boolean is_local;
	String tab_name;
	/**
	 * Set to 0 by the full constructor and used by performImport inside the rename suffix.
	 */
	public int import_counter;
	String context_name;
	String tree_name;
	String tree_path;
	String import_file;
	String export_file;

	JButton b_remove;
	JButton b_save;

	/**
	 * set_peer_info shows the header followed by the peer names, separated by spaces.
	 */
	protected String peer_info_header;
	protected Set<String> peer_info_data;
	JLabel l_peer_info;

	JTextField t_import_file;
	JButton b_import_file_chooser;
	JButton b_perform_import;

	JTextField t_export_file;
	JButton b_export_file_chooser;
	JButton b_perform_export;

	private RuleSets rs_import;
	private RuleSets rs_export;
	/**
	 * Creates the import RuleSets on the first call only. If creation fails, the error is logged
	 * and rethrown and the field stays null, so the next call tries again.
	 */
	RuleSets rsi() throws Exception {
		try {
			if (rs_import == null)
				rs_import = new RuleSets("import");
		} catch (Exception ex) {
			GUI.logger.log_stacktrace(ex);
			throw ex;
		}
		return rs_import;
	}
	/**
	 * Same lazy creation as rsi, for the export rule set.
	 */
	RuleSets rse() throws Exception {
		try {
			if (rs_export == null)
				rs_export = new RuleSets("export");
		} catch (Exception ex) {
			GUI.logger.log_stacktrace(ex);
			throw ex;
		}
		return rs_export;
	}

	/**
	 * Matches one or more ASCII letters, digits or '@': "abc@1" passes, while "a b" and "" fail. A
	 * null name throws NullPointerException.
	 */
	public static final String name_syntax = "^[A-Za-z0-9@]+$";
	public static boolean check_name(String name) {
		return name.matches(name_syntax);
	}

	/**
	 * The progress monitor is sized estimate+1, and the tree is built from tree_path under
	 * tree_name.
	 */
	protected DirTree make_tree(int estimate) throws IOException {
		String msg = "Scanning directory '" + tree_path + "'; expecting " + estimate + " entries.";
		PM pm = new PM_logger(GUI.logger, msg, estimate + 1);
		pm.set_fraction(1.0);
		DirTree res = DirTree.build_from_dir(tree_name, tree_path, pm);
		pm.close();
		return res;
	}

	/**
	 * Reads a single serialized Tab and closes the stream. The counterpart of write.
	 */
	protected static Tab read(InputStream is) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = new ObjectInputStream(is);
		Tab res = (Tab) ois.readObject();
		ois.close();
		return res;
	}

	public static void write (Tab t, OutputStream os) throws IOException {
		ObjectStream oos = new ObjectStream(os);
		oos.writeObject(t);
		oos.close();
	}

	/**
	 * try-with-resources closes the file even when serialization fails.
	 */
	public static void write (Tab t, String fn) throws IOException {
		try (OutputStream os = new FileOutputStream(fn)) {
			write(t, os);
		}
	}

	protected Tab() {
		peer_info_data = new HashSet<>();
		set_peer_info();
	}

	/**
	 * Widgets are added top to bottom in display order. set_peer_info runs last because it needs
	 * l_peer_info and b_remove, which p_peer_info and p_remove_save create.
	 */
	protected Tab(boolean is_local, String tab_name, String context_name, String tree_name, String tree_path, String import_file, String export_file, String peer_info) throws Exception {
		import_counter = 0;
		this.is_local = is_local;
		this.tab_name = tab_name;
		this.context_name = context_name;
		this.tree_name = tree_name;
		this.tree_path = tree_path;
		this.import_file = import_file;
		this.export_file = export_file;
		peer_info_data = new HashSet<>();

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setMinimumSize(new Dimension(600, 100));

		Half.wrap(Half.p_label("context name: " + context_name), this);
		Half.wrap(Half.p_label("tree name: " + tree_name), this);
		Half.wrap(Half.p_label("tree path: " + tree_path), this);
		Half.wrap(p_peer_info("peer info: "), this);
		add(new JSeparator(SwingConstants.HORIZONTAL));
		Half.wrap(p_import(import_file), this);
		Half.wrap(p_export(export_file), this);
		add(new JSeparator(SwingConstants.HORIZONTAL));
		Half.wrap(p_remove_save(), this);

		set_peer_info();
	}

	/**
	 * Stores the header so later set_peer_info calls can prepend it.
	 */
	private JPanel p_peer_info(String peer_info_header) {
		this.peer_info_header = peer_info_header;
		JPanel p = new JPanel();
		l_peer_info = new JLabel(peer_info_header);
		p.add(l_peer_info);
		return p;
	}

	/**
	 * Loads the folder icon from the system class path.
	 */
	private JButton file_chooser() {
		URL ico_url = ClassLoader.getSystemResource("net/os10000/bldsys/app_dsync/data/folder.png");
		return new JButton(new ImageIcon(ico_url));
	}

	/**
	 * The three import controls are disabled on local tabs.
	 */
	private JPanel p_import(String fn) {
		JPanel p = new JPanel();

		b_perform_import = new JButton("import");
		b_perform_import.addActionListener(this);
		p.add(b_perform_import);
		b_perform_import.setEnabled(!is_local);

		b_import_file_chooser = file_chooser();
		b_import_file_chooser.addActionListener(this);
		p.add(b_import_file_chooser);
		b_import_file_chooser.setEnabled(!is_local);

		t_import_file = new JTextField(fn, 20);
		p.add(t_import_file);
		t_import_file.setEnabled(!is_local);

		return p;
	}

	/**
	 * Unlike import, the export controls are enabled for every tab.
	 */
	JPanel p_export(String fn) {
		JPanel p = new JPanel();

		b_perform_export = new JButton("export");
		b_perform_export.addActionListener(this);
		p.add(b_perform_export);

		b_export_file_chooser = file_chooser();
		b_export_file_chooser.addActionListener(this);
		p.add(b_export_file_chooser);

		t_export_file = new JTextField(fn, 20);
		p.add(t_export_file);

		return p;
	}

	JPanel p_remove_save() {
		JPanel p = new JPanel();

		b_remove = new JButton("remove this tab");
		b_remove.addActionListener(this);
		p.add(b_remove);

		b_save = new JButton("save this tab's settings");
		b_save.addActionListener(this);
		p.add(b_save);

		return p;
	}

	public void clear_peer() {
		peer_info_data.clear();
		set_peer_info();
	}
	public void remove_peer(String tab) {
		peer_info_data.remove(tab);
		set_peer_info();
	}
	public void add_peer(String tab) {
		peer_info_data.add(tab);
		set_peer_info();
	}
	/**
	 * Joins elements with single spaces, so {a, b} gives "a b" in the set's iteration order. An
	 * empty set gives "".
	 */
	private String set_to_string(Set s) {
		String res = "";
		String sep = "";
		Iterator<String> i = s.iterator();
		while (i.hasNext()) {
			String c = i.next();
			res = res + sep + c;
			sep = " ";
		}
		return res;
	}
	/**
	 * On a local tab one peer is enough to disable removal, and an empty set enables it.
	 */
	public void set_peer_info() {
		if (is_local) {
			b_remove.setEnabled(peer_info_data.size()<=0);
		}
		l_peer_info.setText(peer_info_header + set_to_string(peer_info_data));
	}

	/**
	 * Entries marked are_same are skipped. Missing parent directories are created first. A
	 * directory entry only gets mkdir. A file is copied from the zip entry in 512-byte chunks
	 * until read returns -1 at end of stream. The read-only flag and modification time are applied
	 * after the streams close, so the copy cannot overwrite the timestamp.
	 */
	protected static void extract_file(SyncFile sf, import_entry ie, String zfn, String lfn) throws Exception {
		if (ie.are_same)
			return;
		File f = new File(lfn);
		String p = f.getParent();
		if (p != null)
			new File(p).mkdirs();
		if (ie.remote.get_b_isdir())
			f.mkdir();
		else {
			ZipEntry ze = sf.get_dzf().getEntry(zfn);
			// A zip entry that is absent throws, so the caller logs it and moves on to the next
			// entry.
			if (ze == null)
				throw new Exception ("file '" + zfn + "' is not contained in syncfile.");
			try (InputStream is = sf.get_dzf().getInputStream(ze);
					FileOutputStream fos = new FileOutputStream(f)) {
				byte[] buf = new byte[512];
				int bytes = is.read(buf, 0, buf.length);
				while (bytes > 0) {
					fos.write(buf, 0, bytes);
					bytes = is.read(buf, 0, buf.length);
				}
			}
			if (ie.remote.get_b_readonly())
				f.setReadOnly();
			f.setLastModified(ie.remote.get_b_lastmod());
		}
	}

	/**
	 * Compares normalized absolute paths, and an empty base means the current directory. With base
	 * "/d/t", "/d/t/../x" becomes "/d/x" and is outside. Path.startsWith compares whole name
	 * elements, so "/d/tx" is outside too.
	 */
	private static boolean inside_tree(String base, String lfn) {
		Path b = new File(base.isEmpty() ? "." : base).toPath().toAbsolutePath().normalize();
		Path c = new File(lfn).toPath().toAbsolutePath().normalize();
		return c.startsWith(b);
	}

	public abstract void actionPerformed(ActionEvent e);

	// called by the subclass with the wanted action...
	public void internalPerformed(Object o) {
		// Each chooser button replaces its text field with the value GUI.do_file returns for the
		// current text.
		if (o == b_import_file_chooser) {
			String fn = t_import_file.getText();
			fn = GUI.do_file(fn);
			t_import_file.setText(fn);
		} else if (o == b_export_file_chooser) {
			String fn = t_export_file.getText();
			fn = GUI.do_file(fn);
			t_export_file.setText(fn);
		} else if (o == b_remove) {
			// Removal only happens after the user confirms with Yes.
			int res = JOptionPane.showConfirmDialog(null, "Do you wish to remove this tab?", "Are you sure?", JOptionPane.YES_NO_OPTION);
			if (res == JOptionPane.YES_OPTION) {
				if (is_local) {
					GUI.local.tp_entries.remove(this);
				} else {
					GUI.remote.tp_entries.remove(this);
					// When a remote tab goes away, its name is removed from every local tab's peer
					// list. Non-Local_Tab entries fail the cast and are skipped.
					Iterator<Tab> i = GUI.tabs.values().iterator();
					while (i.hasNext()) {
						Tab t = i.next();
						try {
							Local_Tab lt = (Local_Tab) t;
							lt.remove_peer(tab_name);
						} catch (Exception ex) {
							// only local tabs keep peer lists; others are skipped
						}
					}
				}
				// After the tab is unregistered, the location list is rewritten and the saved .tab
				// file deleted.
				GUI.tabs.remove(tab_name);
				GUI.write_locations();
				// remove from disk ...
				new File(GUI.make_local_fn(tab_name + "_" + context_name + ".tab")).delete();
				// The context's .crt file and its registry entry are deleted only when no
				// remaining tab uses the context and it is not the local context.
				boolean context_still_used = false;
				Iterator<Tab> i = GUI.tabs.values().iterator();
				while (i.hasNext()) {
					Tab t = i.next();
					if (context_name.equals(t.context_name))
						context_still_used = true;
				}
				if (!context_still_used) {
					if (!context_name.equals(GUI.local_context)) {
						GUI.contexts.remove(context_name);
						new File(GUI.make_local_fn(context_name + ".crt")).delete();
					}
				}
				GUI.remote.set_add_button();
			}
		} else if (o == b_save) {
			try {
				// Saves to "<tab_name>_<context_name>.tab", the same name the remove branch
				// deletes.
				write(this, GUI.make_local_fn(tab_name + "_" + context_name + ".tab"));
			} catch (Exception ex) {
				GUI.logger.log_stacktrace(ex);
			}
		}

	}


	protected static void performImport(List l, String pfx, SyncFile sf, Tab src, Tab dst) {
		// For destination tab "home" with counter 3, the suffix is "-home-3-".
		String suffix = "-" + dst.tab_name + "-" + dst.import_counter + "-";
		PM pm = new PM_logger(GUI.logger, "Import Operation", l.size());
		pm.set_fraction(1.0);
		Iterator i = l.iterator();
		while (i.hasNext()) {
			pm.increase();
			import_entry ie = (import_entry) i.next();
			String fn = ie.get_latest_full();
			// The local name is the plain concatenation of tree_path and the entry path. The zip
			// name adds pfx and uses '/' separators.
			String lfn = dst.tree_path + fn;
			String zfn = (pfx + fn).replace(File.separatorChar, '/');
			String op = ie.operation;
			try {
				// Every operation except ignore must stay inside the destination tree. A failure
				// throws, is logged, and the loop continues with the next entry.
				if (!op.equals("ignore") && !inside_tree(dst.tree_path, lfn))
					throw new Exception ("import entry '" + fn + "' lies outside tree path '" + dst.tree_path + "'.");
				if (op.equals("import")) {
					GUI.logger.log_same("importing '" + lfn + "' ...\n");
					extract_file(sf, ie, zfn, lfn);
				} else if (op.equals("ignore")) {
					// nothing to do, really ...
				} else if (op.equals("delete")) {
					GUI.logger.log_same("deleting '" + lfn + "' ...\n");
					new File(lfn).delete();
				} else if (op.equals("rename")) {
					GUI.logger.log_same("renaming '" + lfn + "' ...\n");
					// Only a dot past index 0 of the full path splits off an extension. "/t/a.txt"
					// becomes "/t/a-home-3-l.txt" for the existing local copy and
					// "/t/a-home-3-r.txt" for the extracted remote one.
					int eo = lfn.lastIndexOf('.');
					String fn_l, fn_r;
					String nfn, ext;
					if (eo > 0) {
						nfn = lfn.substring(0,eo);
						ext = lfn.substring(eo);
					} else {
						nfn = lfn;
						ext = "";
					}
					fn_l = nfn + suffix + "l" + ext;
					fn_r = nfn + suffix + "r" + ext;
					new File(lfn).renameTo(new File(fn_l));
					extract_file(sf, ie, zfn, lfn);
					new File(lfn).renameTo(new File(fn_r));
				} else {
					throw new Exception ("unknown operation '" + op + "' for import entry '" + fn + "'.");
				}
			} catch (Exception ex) {
				GUI.logger.log_stacktrace(ex);
			}
		}
		GUI.logger.log_same("done.\n");
		GUI.logger.logln("saving state for next time.");
		try {
			// Files are named after the source tab and the destination context. .llpt stores the
			// last remote published tree and .rlpt the recommended tree, both kept for the next
			// run.
			String p = GUI.make_local_fn(src.tab_name + "_" + dst.context_name);
			try (OutputStream fos = new FileOutputStream(p + ".llpt")) {
				ObjectStream os = new ObjectStream(fos);
				os.writeObject(sf.get_last_remote_published_tree());
				os.close();
			}
			try (OutputStream fos = new FileOutputStream(p + ".rlpt")) {
				ObjectStream os = new ObjectStream(fos);
				os.writeObject(sf.get_recommended_tree());
				os.close();
			}
		} catch (Exception ex) {
			GUI.logger.log_stacktrace(ex);
		}
		// Reuses the save-button branch to persist the destination tab's settings.
		dst.internalPerformed(dst.b_save);
		GUI.logger.logln("done.");
	}

	public static void do_export(String fn, FourTrees ft, Tab src, Tab dst) {
		try {
			boolean is_import = false;
			SyncFile sf = new SyncFile(fn);
			String n_tab = src.tab_name;
			String n_tree = src.tree_name;
			// Export rules come from dst when one is given, otherwise from src.
			Tab exp = (dst==null) ? src : dst;
			OperationsDialog.runDialog(is_import, ft, n_tree, sf, src, dst, exp.rse(), "Export of '" + n_tab + "'.");
		} catch (Exception ex) {
			GUI.logger.log_stacktrace(ex);
		}
	}
	/**
	 * Each subclass supplies the FourTrees and calls the static do_export.
	 */
	public abstract void do_export(String fn, Tab src, Tab dst);

	/**
	 * Carries the export arguments to a background thread.
	 */
	private class export_runner implements Runnable {
		String fn;
		SyncFile sf;
		Tab me; // this
		Tab src; // to export from
		Tab dst; // to export to.
		public void run() {
			me.do_export(fn, src, dst);
		}
		public export_runner(Tab me, String fn, Tab src, Tab dst) {
			super();
			this.me = me;
			this.fn = fn;
			this.src = src;
			this.dst = dst;
		}
	}

	/**
	 * Runs the export on a new thread so the caller is not blocked.
	 */
	public void run_export(String fn, Tab src, Tab dst) {
		new Thread(new export_runner(this, fn, src, dst)).start();
	}

	/**
	 * The first pass sorts entries into export and noshow sets by '/'-separated name and ignores
	 * other operations. noshow items are pruned from the local tree before writing. A failed
	 * pruning is logged and the write still proceeds, using the local context's certificate and
	 * the private key.
	 */
	protected static void performExport (List l, String pfx, SyncFile sf, Tab src, Tab dst, FourTrees ft) {
		Certificate crt = (Certificate) GUI.contexts.get(GUI.local_context);
		PM pm = new PM_logger(GUI.logger, "Building export/noshow lists ...", l.size());
		pm.set_fraction(1.0);
		Set<String> noshow = new HashSet<>();
		Set<String> export = new HashSet<>();
		Iterator i = l.iterator();
		while (i.hasNext()) {
			pm.increase();
			import_entry ie = (import_entry) i.next();
			String fn = ie.get_latest_full().replace(File.separatorChar, '/');
			String op = ie.operation;
			if (op.equals("export"))
				export.add(fn);
			else if (op.equals("noshow"))
				noshow.add(fn);
		}
		pm.close();
		GUI.logger.logln("items(export)=" + export.size());
		GUI.logger.logln("items(noshow)=" + noshow.size());
		pm = new PM_logger(GUI.logger, "Removing noshow-items ...", l.size());
		pm.set_fraction(1.0);
		try {
			ft.lct.remove_items(noshow, pm);
		} catch (Exception ex) {
			GUI.logger.log_stacktrace(ex);
		}
		pm.close();
		pm = new PM_logger(GUI.logger, "Writing file.", export.size());
		pm.set_fraction(1.0);
		try {
			sf.write(pm, 1.0, crt, GUI.private_key, ft.lct, ft.llpt, ft.rlpt, export);
		} catch (Exception ex) {
			GUI.logger.log_stacktrace(ex);
		}
		pm.close();
		GUI.logger.log_same("done.\n");
	}

}
