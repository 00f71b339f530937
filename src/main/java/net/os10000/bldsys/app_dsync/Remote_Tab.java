/*
 * Represents a tab for a remote context that is tied to one local tab, its peer. Imports verify a
 * sync file, collect the three trees it carries, size a current tree from the destination, and
 * hand all four to OperationsDialog on a new thread. Exports rebuild the trees from files saved
 * under the local folder before passing them on. The button handler picks the direction and looks
 * the peer up in GUI.tabs.
 */
package net.os10000.bldsys.app_dsync;

import java.awt.event.ActionEvent;

import net.os10000.bldsys.lib_dirtree.DirTree;

public class Remote_Tab extends Tab {
    
    /**
     * Tab name of the local partner; the button handlers look it up in GUI.tabs and cast it to
     * Local_Tab.
     */
    public String associated_peer;

    private Remote_Tab() {}

    protected Remote_Tab( 
            String tab_name, String context_name, String tree_name,
            String tree_path, String import_file,
            String export_file, String peer_info )
            throws Exception {
        super( false, tab_name, context_name, tree_name, 
               tree_path, import_file, export_file, peer_info);
        // The peer is both stored and registered through add_peer, so the link exists from
        // construction on.
        associated_peer = peer_info;
        add_peer(associated_peer);
    }

    public static Remote_Tab make( String tab_name, String context_name, String tree_name, 
            String tree_path, String import_file, String export_file, String peer_info)
            throws Exception {
        Remote_Tab res = new Remote_Tab(
            tab_name, context_name, tree_name, 
            tree_path, import_file, export_file, peer_info);
        return res;
    }
    
    public static void do_import(String fn, Tab src, Tab dst) {

        try {
            SyncFile sf = new SyncFile(fn);
            GUI.logger.logln("Verifying integrity of '" + fn + "' ...");
            String verify = sf.verify(GUI.contexts);
            // Beyond a valid signature, the certificate must belong to the source tab's context; a
            // file signed by any other known context is rejected.
            if (verify == null && !sf.get_crt().context_name.equals(src.context_name))
                verify = "crypto error: source.crt is not '" + src.context_name + "'.";
            if (verify != null) throw new Exception(verify);
            GUI.logger.logln("done.");
            FourTrees ft = new FourTrees();
            ft.llpt = sf.get_last_local_published_tree();
            ft.rct = sf.get_recommended_tree();
            ft.rlpt = sf.get_last_remote_published_tree();
            // The estimate is the largest entry count of the three stored trees, e.g. 120, 300 and
            // 80 give 300, and it sizes the destination's current tree.
            int estimate = ft.llpt.entry_count();
            int tmp = ft.rct.entry_count();
            estimate = (tmp > estimate) ? tmp : estimate;
            tmp = ft.rlpt.entry_count();
            estimate = (tmp > estimate) ? tmp : estimate;
            ft.lct = dst.make_tree(estimate);
            boolean is_import = true;
            String n_tab = src.tab_name;
            String n_tree = src.tree_name;
            OperationsDialog.runDialog(
                is_import, ft, n_tree, sf, src, dst,
                src.rsi(), "Import for Tab '" + n_tab + "'.");
        }
        catch (Exception ex) {
            // Failures, including a rejected signature, are only logged and never reach the
            // caller.
            GUI.logger.log_stacktrace(ex);   
        }
    }
    
    private class import_runner implements Runnable {
        String fn;
        SyncFile sf;
        Tab src, dst;
        public void run() {
            do_import(fn, src, dst);
        }
        public import_runner(String fn, Tab src, Tab dst) {
            this.fn = fn; this.src = src; this.dst = dst;
        }
    }
    
    /**
     * Starts a new thread on each call and returns at once, so verifying and loading run off the
     * calling thread.
     */
    public void run_import(String fn, Tab src, Tab dst) {
        new Thread(new import_runner(fn, src, dst)).start();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        
        Object o = e.getSource();
        // For import this remote tab is the source and the peer is the destination; for export the
        // roles swap.
        if (o == b_perform_import) {
            Tab dst = (Local_Tab)GUI.tabs.get(associated_peer);
            run_import(t_import_file.getText(), this, dst);
        }
        else if (o == b_perform_export) {
            Tab src = (Local_Tab)GUI.tabs.get(associated_peer);
            run_export(t_export_file.getText(), src, this);
        }       
        else internalPerformed(o);
    }
    
    @Override
    public void do_export(String fn, Tab src, Tab dst) {
        
        try {
            // Saved trees are found by destination tab name and source context, with .llpt and
            // .rlpt endings.
            String p = GUI.make_local_fn(dst.tab_name + "_" + src.context_name);
            FourTrees ft = new FourTrees();
            try {
                ft.llpt = DirTree.load_from_file(p + ".llpt");
            }
            catch (Exception e) {
                // A missing or unreadable local tree falls back to an empty one built from the
                // source's tree name and path. A failure loading the remote tree, by contrast,
                // ends the export in the outer catch.
                String tree_name = src.tree_name;
                String dir_name = src.tree_path;
                ft.llpt = DirTree.make_empty_tree(tree_name, dir_name);
            }
            ft.rlpt = DirTree.load_from_file(p + ".rlpt");
            // Each count gets one added, so two empty trees still give a size of 1.
            int e1 = ft.llpt.entry_count()+1;
            int e2 = ft.rlpt.entry_count()+1;
            ft.lct = src.make_tree((e1 > e2) ? e1 : e2);
            // The remote current tree is taken to be the last remote published tree.
            ft.rct = ft.rlpt;
            do_export(fn, ft, src, dst);
        }
        catch (Exception ex) {
            GUI.logger.log_stacktrace(ex);
        }
    }   

}
