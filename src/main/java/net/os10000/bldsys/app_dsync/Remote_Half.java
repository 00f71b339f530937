/*
 * Adds remote tabs. The user pairs a verified sync file from another context with an existing
 * local tab. The code then creates, saves and registers the remote tab and its certificate, links
 * it to the local tab and starts an import into that tab on a background thread.
 */
package net.os10000.bldsys.app_dsync;

import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JOptionPane;

import net.os10000.bldsys.lib_dirtree.DirTree;

public class Remote_Half extends Half {
    
    private static final String pp = "net.os10000.bldsys.app_dsync.Remote.";
    public String path;
    
    public Remote_Half() {
        
        super("remote");
    }
    
    /**
     * Enables the add button only while at least one local tab exists. add relies on this, because
     * it offers the local tab titles with the first one as the default.
     */
    public void set_add_button() {
        
        boolean en = (GUI.local.tp_entries.getTabCount() > 0);
        b_add.setEnabled(en);
    }
    
    @Override
    public void add() {
        
        int tabs = GUI.local.tp_entries.getTabCount();
        String[] possibleValues = new String[tabs];
        for (int i = 0; i < tabs; i++) possibleValues[i] = GUI.local.tp_entries.getTitleAt(i);
        String local_partner = (String)JOptionPane.showInputDialog(
            null, "Choose the corresponding local partner", "Input",
            JOptionPane.INFORMATION_MESSAGE, 
            null, possibleValues, possibleValues[0]);
        // A null choice from the dialog, or a null file from GUI.do_file, ends the call with
        // nothing created.
        if (local_partner == null) return;
        String snc_fn = GUI.do_file(null);
        if (snc_fn == null) return;
        Remote_Tab rt = null;
        try {
            SyncFile sf = new SyncFile(snc_fn);
            GUI.logger.logln("Verifying integrity of '" + snc_fn + "' ...");
            String verify = sf.verify(GUI.contexts);
            if (verify != null) throw new Exception(verify);
            GUI.logger.logln("done.");
            Certificate crt = sf.get_crt();
            // A sync file whose certificate belongs to the local context itself is refused.
            if (crt.context_name.equals(GUI.local_context))
                throw new Exception("cannot add sync file from local context as remote tab.");
            DirTree tree = sf.get_recommended_tree();
            String pfx = (new File(snc_fn)).getParentFile().getAbsolutePath();
            // Strips any trailing separators and then appends exactly one, so the file names below
            // join cleanly onto the sync file's folder.
            while (pfx.endsWith(File.separator))
                pfx = pfx.substring(0, pfx.length() - 1);
            pfx = pfx + File.separator;
            String local_tab = local_partner;
            String local_context = GUI.local_context;
            // Keeps the context name up to its first underscore, e.g. 'alpha_b_c' becomes 'alpha'
            // and 'alpha' stays 'alpha'; the tab is then proposed as tree@alpha.
            String short_remote = crt.context_name.replaceAll("^([^_]+)(_.*)*$", "$1");
            String remote_tab = make_name("tab", tree.tree_name + "@" + short_remote);
            if (remote_tab == null) return;
            String remote_context = crt.context_name;            
            // The import file is named remote-local.snc and the export file local-remote.snc, both
            // in the chosen sync file's folder, so the two directions mirror each other's naming.
            String import_file = pfx + remote_context + "-" + local_context + ".snc";
            String export_file = pfx + local_context + "-" + remote_context + ".snc";
            rt = Remote_Tab.make( 
                    remote_tab, remote_context, tree.tree_name,
                    tree.dir_name, import_file, export_file, local_tab);
            Tab.write(rt, GUI.make_local_fn(remote_tab + "_" + remote_context + ".tab"));
            tp_entries.add(remote_tab, rt);
            GUI.contexts.put(remote_context, crt);
            String remote_crt_fn = GUI.make_local_fn(remote_context + ".crt");
            crt.write_to_stream(new FileOutputStream(remote_crt_fn));
            GUI.tabs.put(remote_tab, rt);
            GUI.write_locations();
            // Hiding, packing and showing the frame again lays it out afresh with the new tab.
            GUI.frame.setVisible(false);
            GUI.frame.pack();
            GUI.frame.setVisible(true);
            Local_Tab lt = (Local_Tab)GUI.tabs.get(local_tab);
            lt.add_peer(remote_tab);
            Tab src = rt; Tab dst = lt;
            // The remote tab is the source and the local partner is the destination; run_import
            // returns at once.
            rt.run_import(snc_fn, src, dst);
        }
        catch (Exception e) {
            // Steps that finished before a failure, such as tab and certificate files already
            // written, are not undone.
            GUI.logger.log_stacktrace(e);
        }
    }
}
