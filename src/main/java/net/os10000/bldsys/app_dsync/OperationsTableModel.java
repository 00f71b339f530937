/*
 * Backs a Swing table of sync decisions: each row is an import_entry from the FourTrees export,
 * and each row is given an operation from a chain of rule sources. The passes fill only rows that
 * still have an empty operation_src, so user choices beat high-priority regexes, which beat file,
 * directory, low-priority regex and default rules. The same object listens to the JTable's column
 * changes to re-sort rows by the on-screen column order, to row selection to enable buttons, and
 * to dialog buttons to edit rules, set operations, show details or diffs, and finally run the
 * import or export. set_jt must be called before any event arrives, because those handlers read
 * jt.
 */
package net.os10000.bldsys.app_dsync;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;

import net.os10000.bldsys.lib_dirtree.diff_entry;
import net.os10000.bldsys.lib_dirtree.dir_entry;
import net.os10000.bldsys.lib_dirtree.import_entry;

class OperationsTableModel extends AbstractTableModel 
  implements TableColumnModelListener, ListSelectionListener, ActionListener
  {
  /**
   * Looked up both ways: by name to reach components ("txt-" plus a label name gives a JLabel, a
   * button name gives a JButton) and by component to get the button name in actionPerformed.
   */
  Map dialog_items;
  String pfx;
  Tab src, dst;
  Tab active_tab; // The tab that holds the rulesets: the remote tab if there is one.
  RuleSets rulesets;
  /**
   * Rows in display order; it is sorted in place, so a JTable row index is always an index into
   * this list as it currently stands.
   */
  List l;
  FourTrees ft;
  private SyncFile sf; 
  private JFrame jf;
  private JTable jt;
  /**
   * Set whenever a row's operation is assigned and cleared only by update_buttons after it
   * re-checks whether OK may be enabled; starting true makes the first update_buttons evaluate OK.
   */
  private boolean operation_changed;
  private boolean is_import;
  /**
   * Static, so every instance and the static comparator share them; each constructor replaces
   * both. sort_order[i] is the model column shown at visual position i.
   */
  public static int[] new_order = null, sort_order = null;
  public static String[] columnNames = { "operation", "op_src", "full", "type", "file", "ext", "time", "size", "state" };
  
  public OperationsTableModel(boolean is_import, FourTrees ft, String pfx, SyncFile sf, Tab src, Tab dst,
    Map dialog_items, JFrame jf, RuleSets rulesets)
   {
   this.is_import = is_import;
   this.ft = ft;
   l = ft.export_decisions();
   this.jf = jf;
   this.src = src;
   this.dst = dst;
   this.sf = sf;
   this.pfx = pfx;
   this.rulesets = rulesets;
   operation_changed = true;
   this.dialog_items = dialog_items;
   new_order = new int[columnNames.length];
   sort_order = new int[columnNames.length];
   // With an import, or with no destination tab, the source tab holds the rulesets; otherwise the
   // destination tab does.
   active_tab = (is_import || dst == null) ? src : dst;
   // The initial identity order sorts by operation first, then op_src, full and so on through
   // state.
   for (int i = 0, j = columnNames.length; i < j; i++) sort_order[i] = i;
   }

  /**
   * Sets the default-rule label, assigns and sorts all operations, then sets the button states, so
   * the dialog is consistent before the user touches it.
   */
  public void set_jt(JTable jt) 
   { 
   this.jt = jt; 
   set_label("Default", rulesets.default_rule); 
   recompute_operations();
   update_buttons();
   } 
  
  public int getColumnCount() { return columnNames.length; }
  public int getRowCount() { return l.size(); }
  public String getColumnName(int col) { return columnNames[col]; }
  
  /**
   * Maps a column index to the matching import_entry accessor, in the same order as columnNames;
   * an index outside 0 to 8 yields an empty string.
   */
  public Object getValueAt(int row, int col)
   {
   String res = null;
   import_entry ie = (import_entry) l.get(row);
   switch (col)
    {
    case 0: res = ie.get_operation(); break;
    case 1: res = ie.get_operation_src(); break;
    case 2: res = ie.get_latest_full(); break;
    case 3: res = ie.get_latest_type(); break;
    case 4: res = ie.get_latest_file(); break;
    case 5: res = ie.get_latest_extn(); break;
    case 6: res = ie.get_latest_time(); break;
    case 7: res = ie.get_latest_size(); break;
    case 8: res = ie.get_state(); break;
    default: res = ""; break;
    }
   return res;
   }
  
  public boolean isCellEditable(int row, int col) { return col == 5; }
  
  /**
   * Compares rows column by column in sort_order and stops at the first non-zero result. For
   * example, if "file" is dragged to the front, sort_order starts with 4, so rows order by file
   * name and ties fall to the next visible column.
   */
  private static class row_sorter implements Comparator
    {
    @Override public boolean equals(Object o) { return false; }
    public int compare(Object oa, Object ob)
     {
     import_entry iea = (import_entry) oa;
     import_entry ieb = (import_entry) ob;
     int i = 0, j = columnNames.length, res = 0;
     while (i < j && res == 0)
      {
      switch (sort_order[i++])
       {
       case 0: res = iea.compare_operation(ieb); break;
       case 1: res = iea.compare_operation_src(ieb); break;
       case 2: res = iea.compare_full(ieb); break;
       case 3: res = iea.compare_type(ieb); break;
       case 4: res = iea.compare_file(ieb); break;
       case 5: res = iea.compare_extn(ieb); break;
       case 6: res = iea.compare_time(ieb); break;
       case 7: res = iea.compare_size(ieb); break;
       case 8: res = iea.compare_state(ieb); break;
       default: res = 0; break;
       }
      }
     return res;
     }
    }
  
  private static row_sorter sorter = null;
  
  private void sort_table() 
    { 
    // Created once and then reused by every instance, since it holds no state of its own.
    if (sorter == null) sorter = new row_sorter();
    Collections.sort(l, sorter);
    // Notifies the JTable so that it reloads all rows in their new positions.
    fireTableDataChanged();
    }
  
  public void columnAdded(TableColumnModelEvent e) { }
  public void columnMarginChanged(ChangeEvent e) { }
  public void columnMoved(TableColumnModelEvent e) { }
  public void columnRemoved(TableColumnModelEvent e) { }
  /**
   * Column drags are detected here rather than in columnMoved: the current visual-to-model mapping
   * is rebuilt and the rows are re-sorted only when it differs from sort_order. The count check
   * skips the case where the table shows fewer or more columns than the model.
   */
  public void columnSelectionChanged(ListSelectionEvent e) 
    { 
    if (jt.getColumnCount() == columnNames.length)
      {
      for (int i = 0, j = jt.getColumnCount(); i < j;  i++) 
        new_order[i] = jt.convertColumnIndexToModel(i);
      if (!Arrays.equals(new_order, sort_order)) 
        {
        for (int i = 0, j = jt.getColumnCount(); i < j;  i++) 
          sort_order[i] = new_order[i];
        sort_table();
        }    
      }
    }
  public void valueChanged(ListSelectionEvent e) { update_buttons(); }
  
  /**
   * Shows a combo dialog of the rule names from the current rule set, preselecting r. Cancel
   * yields null from the dialog, so r is returned unchanged; any exception is logged and r is
   * returned as well.
   */
  private String get_new_rule(String r)
    {
    String res = r;
    try
      {
      Component parentComponent = null;
      Object message = "Please choose the desired rule";
      String title = "Rule selection";
      int messageType = JOptionPane.QUESTION_MESSAGE;
      Icon icon = null;
      Object[] selectionValues = rulesets.get_rs().names();
      Object initialSelectionValue = r;
      String x = (String)JOptionPane.showInputDialog(parentComponent, message, title, messageType, icon, selectionValues, initialSelectionValue);
      if (x != null) res = x;
      }
    catch (Exception e) { GUI.logger.log_stacktrace(e); }
    return res;
    }
  
  private void clear_operations()
    {
    Iterator i = l.iterator();
    while (i.hasNext())
      {
      import_entry ie = (import_entry) i.next();
      // Only rule-derived sources are reset ("File rule", "Directory rule", "Default rule",
      // "H-RegEx", "L-RegEx"); "user" choices have neither suffix and so survive every
      // recomputation.
      if (ie.operation_src.endsWith("rule") || ie.operation_src.endsWith("RegEx")) { ie.operation = ""; ie.operation_src = ""; }
      }
    }
  
  /**
   * Runs first after clearing, so a high-priority regex match beats every rule type except a user
   * choice. A rule that evaluates to null leaves the row empty for the later passes.
   */
  private void recompute_h_regex_operations() throws Exception
    {
    Iterator i = l.iterator();
    while (i.hasNext())
      {
      import_entry ie = (import_entry) i.next();
      if (ie.operation_src.length() == 0)
        {
        String f = ie.get_latest_full();        
        String rn = rulesets.h_regex_get(f);        
        if (rn != null)
          {
          String op = rulesets.get_rs().evaluate(rn, ie);
          if (op != null)
            {
            ie.operation = op;  ie.operation_src = "H-RegEx";
            operation_changed = true;          
            }
          }
        } 
      }
    }
  
  /**
   * File rules are keyed by the exact full path, so only the entry with that path is affected.
   */
  private void recompute_file_operations() throws Exception
    {
    Iterator i = l.iterator();
    while (i.hasNext())
      {
      import_entry ie = (import_entry) i.next();
      if (ie.operation_src.length() == 0)
        {
        String f = ie.get_latest_full();
        String rn = (String) rulesets.file_rules.get(f);        
        if (rn != null)
          {
          String op = rulesets.get_rs().evaluate(rn, ie);
          if (op != null)
            {
            ie.operation = op;  ie.operation_src = "File rule";
            operation_changed = true;          
            }
          }
        } 
      }
    }
  
  /**
   * Keys are sorted ascending and walked from the end, so for nested directories the longer key
   * comes first. For example, "a/b/" is tried before "a/", which makes "a/b/c.txt" take the "a/b/"
   * rule; the "a/" pass then skips the row because operation_src is already set. Matching is a
   * plain string prefix test on the full path.
   */
  private void recompute_directory_operations() throws Exception
    {
    Object[] ka = rulesets.directory_rules.keySet().toArray();
    Arrays.sort(ka);
    for (int i = ka.length-1; i > -1; i--)
      {
      String r = (String) ka[i];
      String rn = (String) rulesets.directory_rules.get(r);    
      Iterator it = l.iterator();
      while (it.hasNext())
        {
        import_entry ie = (import_entry) it.next();
        if (ie.operation_src.length() == 0)
          {
          String f = ie.get_latest_full();
          if (f.startsWith(r))
            {
            String op = rulesets.get_rs().evaluate(rn, ie);
            if (op != null)
              {
              ie.operation = op;  ie.operation_src = "Directory rule";
              operation_changed = true;          
              }
            }      
          }
        }
      }
    }
  
  /**
   * Same scheme as the high-priority pass, but it runs after the file and directory rules and so
   * only fills rows that they left empty.
   */
  private void recompute_l_regex_operations() throws Exception
    {
    Iterator i = l.iterator();
    while (i.hasNext())
      {
      import_entry ie = (import_entry) i.next();
      if (ie.operation_src.length() == 0)
        {
        String f = ie.get_latest_full();
        String rn = rulesets.l_regex_get(f);        
        if (rn != null)
          {
          String op = rulesets.get_rs().evaluate(rn, ie);
          if (op != null)
            {
            ie.operation = op;  ie.operation_src = "L-RegEx";
            operation_changed = true;          
            }
          }
        } 
      }
    }
  
  /**
   * Last pass: any row still without a source gets the default rule's result, unless that rule
   * evaluates to null for this entry.
   */
  private void recompute_default_operations() throws Exception
    {
    Iterator i = l.iterator();
    while (i.hasNext())
      {
      import_entry ie = (import_entry) i.next();
      if (ie.operation_src.equals(""))
        {
        String op = rulesets.get_rs().evaluate(rulesets.default_rule, ie);
        if (op != null)
          {
          ie.operation = op;  ie.operation_src = "Default rule";
          operation_changed = true;          
          }    
        }
      }
    }  
  
  /**
   * The call order defines priority. An exception aborts the remaining passes and is only logged,
   * so rows filled by earlier passes keep their operations. operation_changed is not reset here;
   * update_buttons resets it.
   */
  private void recompute_operations() 
    {
    try
      {
      clear_operations();
      recompute_h_regex_operations();
      recompute_file_operations();
      recompute_directory_operations();
      recompute_l_regex_operations();
      recompute_default_operations();
      if (operation_changed) sort_table();
      }
    catch (Exception e) { GUI.logger.log_stacktrace(e); }
    }
  
  private void set_label(String l, String r)
    {
    // The parameter l shadows the row-list field; it is the label name, combined with "txt-" to
    // form the key.
    JLabel jl = (JLabel) dialog_items.get("txt-"+l);
    jl.setText(r);
    }
  
  /**
   * Stamps the button name as the operation of every selected row, with the source "user". The
   * selected indices are read before recompute_operations, because that call may re-sort the rows.
   */
  private void direct_button(String b)
    {
    int[] rows = jt.getSelectedRows();
    for (int i = 0, j = rows.length; i < j; i++)
      {
      import_entry ie = (import_entry) l.get(rows[i]);
      ie.operation = b;
      ie.operation_src = "user";
      operation_changed = true;
      } 
    recompute_operations();
    }

    /**
     * This handles converting a File/InputStream into a Clean file on local disk.
     * Clean files:<br/>
     * * do not contain any CR characters;<br/>
     */
    private String make_tempfile(String pfx, InputStream i) throws IOException
     {
        // The prefix must be at least three characters long for File.createTempFile; "local-" and
        // "remote-" meet this. The file is removed when the JVM exits.
        File f = File.createTempFile(pfx, "tmp");
        f.deleteOnExit();
        OutputStream o = (new FileOutputStream(f));
        int b;
        for (b = i.read(); b > -1; b = i.read())
            if (b != 13) // Ignore any CR chars, allows uniform comparison.
                o.write(b);
        o.close();
        i.close();
        return f.getAbsolutePath();
     }

    /**
     * This handles converting a local file into a Clean file on disk.
     * Clean files:<br/>
     * * do not contain any CR characters;<br/>
     */
    private String make_tempfile_f(String fn) throws IOException
        { return make_tempfile("local-", new FileInputStream(fn)); }

    /**
     * This handles converting a zf content on disk into a Clean file on disk.
     * Clean files:<br/>
     * * do not contain any CR characters;<br/>
     */
    private String make_tempfile_z(String zfn) throws IOException
        {
        // Reads the entry named zfn from the archive returned by sf.get_dzf() and copies it
        // without CR bytes, like the local side.
        return make_tempfile("remote-", sf.get_dzf().getInputStream(sf.get_dzf().getEntry(zfn)));
     }
    
    private JPanel make_details_upper(import_entry ie)
        {
        JPanel res = new JPanel();
        res.setLayout(new BoxLayout(res, BoxLayout.Y_AXIS));
        String f = ie.get_latest_full();
        res.add(new JLabel("File: "+f));
        // Both rule lookups use the exact path, so a directory rule that applies only through a
        // parent prefix is not shown here.
        String fr = (String) rulesets.file_rules.get(f);
        if (fr == null) fr = "";
        res.add(new JLabel("File Rule: "+fr));    
        String dr = (String) rulesets.directory_rules.get(f);
        if (dr == null) dr = "";
        res.add(new JLabel("Directory Rule: "+dr));    
        res.add(new JLabel("Operation: "+ie.operation));    
        res.add(new JLabel("Operation Source: "+ie.operation_src));
        return res;
        }
    
    /**
     * Selects one dir_entry attribute as text: 0 readonly, 1 directory, 2 modification time, 3
     * length, and any other value the hash. A null entry yields the string "null".
     */
    private static String ft(dir_entry de, int f)
        {
        String res = "null";
        if (de != null)
            switch (f)
                {
                case 0: res = Boolean.toString(de.is_readonly); break;
                case 1: res = Boolean.toString(de.is_directory); break;
                case 2: res = Long.toString(de.last_modified); break;
                case 3: res = Long.toString(de.length); break;
                default: res = de.hash; break; 
                }
        return res;
        }

    private static String fts(diff_entry de, int f)
        {
        String ra = ft(de.a, f), rb = ft(de.b, f);
        // Shows one value when both sides agree, otherwise both separated by a space; for example,
        // lengths 10 and 12 give "10 12", and a missing side shows as "null".
        return ra.equals(rb) ? ra : ra+" "+rb;
        }

    private JPanel make_details(String lr, diff_entry de)
        {
        JPanel res = new JPanel();
        res.setLayout(new BoxLayout(res, BoxLayout.Y_AXIS));
        res.add(new JLabel("side: "+lr));
        res.add(new JLabel("state: "+de.get_state()));
        res.add(new JLabel("is_readonly: "+fts(de, 0)));
        res.add(new JLabel("is_directory: "+fts(de, 1)));
        res.add(new JLabel("last_modified: "+fts(de, 2)));
        res.add(new JLabel("file_size: "+fts(de, 3)));
        res.add(new JLabel("hash: "+fts(de, 4)));
        return res;
        }
    
    private JPanel make_details_lower(import_entry ie) 
        {
        JPanel res = new JPanel();
        res.setLayout(new BoxLayout(res, BoxLayout.X_AXIS));
        // The remote column is on the left and the local column on the right, separated
        // vertically.
        res.add(make_details("remote", ie.remote));
        res.add(new JSeparator(JSeparator.VERTICAL));
        res.add(make_details("local", ie.local));
        return res;
        }
    
  /**
   * After recomputing, it passes the active tab's save button to that tab's internalPerformed, so
   * every rule edit goes through the same path as pressing save there.
   */
  public void rules_changed() 
    { 
    System.out.println("rules_changed()");
    recompute_operations();
    active_tab.internalPerformed(active_tab.b_save);
    }
  
  public void actionPerformed(ActionEvent e) 
   {
   Object s = e.getSource();  
   // Dispatch is on the name registered for the source component, not on the action command.
   String name = (String) dialog_items.get(s);
   if (name.equals("change-Default"))
     {
     String nr = get_new_rule(rulesets.default_rule);
     // Because get_new_rule returns the old rule on cancel, a cancelled dialog changes nothing and
     // triggers no save.
     if (!nr.equals(rulesets.default_rule))
       {
       rulesets.default_rule = nr;
       set_label("Default", nr);
       rules_changed();
       }
     }
  else if (name.equals("list/edit-high-prio-regex"))
    {
    // The dialog edits the high-priority regex map in place and receives this model along with the
    // names of the available rules.
    try { RegexDialog.runDialog("High", active_tab, rulesets.get_rs().names(), rulesets.h_regex_rules, this); }
    catch (Exception ex) { GUI.logger.log_stacktrace(ex); }
    }
  else if (name.equals("list/edit-low-prio-regex"))
    {
    try { RegexDialog.runDialog("Low", active_tab, rulesets.get_rs().names(), rulesets.l_regex_rules, this); }
    catch (Exception ex) { GUI.logger.log_stacktrace(ex); }
    }
  else if (name.equals("change-Directory"))
    {
    // Assumes exactly one selected row; update_buttons enables this button only when one directory
    // row is selected. The rule is keyed by that directory's full path and later applies by
    // prefix.
    int row = jt.getSelectedRow();
    import_entry ie = (import_entry) l.get(row);
    String f = ie.get_latest_full();
    String rn = (String) rulesets.directory_rules.get(f);
    String nr = get_new_rule(rn);
    // rn is null when the directory has no rule yet; the null check on nr covers cancelling in
    // that case.
    if (nr != null && !nr.equals(rn))
      {
      rulesets.directory_rules.put(f, nr);
      set_label("Directory", nr);
      rules_changed();
      }    
    }
  else if (name.equals("remove-Directory"))
    {
    int row = jt.getSelectedRow();
    import_entry ie = (import_entry) l.get(row);
    String f = ie.get_latest_full();
    rulesets.directory_rules.remove(f);
    // The label falls back to the dialog's placeholder text once the rule is gone.
    set_label("Directory", OperationsDialog.placeholder);
    rules_changed();
    }
  else if (name.equals("change-File"))
    {
    int row = jt.getSelectedRow();
    import_entry ie = (import_entry) l.get(row);
    String f = ie.get_latest_full();
    String rn = (String) rulesets.file_rules.get(f);
    String nr = get_new_rule(rn);
    if (nr != null && !nr.equals(rn))
      {
      rulesets.file_rules.put(f, nr);
      set_label("File", nr);
      rules_changed();
      }   
    }
  else if (name.equals("remove-File"))
    {
    int row = jt.getSelectedRow();
    import_entry ie = (import_entry) l.get(row);
    String f = ie.get_latest_full();
    rulesets.file_rules.remove(f);
    set_label("File", OperationsDialog.placeholder);
    rules_changed();
    }
  else if (name.equals("ignore")) direct_button(name);
  else if (name.equals("import")) direct_button(name);
  else if (name.equals("delete")) direct_button(name);
  else if (name.equals("rename")) direct_button(name);
  else if (name.equals("ok")) 
    { 
    // The frame is hidden before the work starts and disposed afterwards; only an export also
    // receives the FourTrees.
    jf.setVisible(false); 
    if (is_import) Tab.performImport(l, pfx, sf, src, dst);
    else                   Tab.performExport(l, pfx, sf, src, dst, ft);
    jf.dispose();
    }
  else if (name.equals("details"))
    {
    int row = jt.getSelectedRow();
    import_entry ie = (import_entry) l.get(row);
    try
        {
        JPanel tp = new JPanel();
        tp.setOpaque(true);
        tp.setLayout(new BoxLayout(tp, BoxLayout.Y_AXIS));        
        tp.add(make_details_upper(ie));
        tp.add(new JSeparator(JSeparator.HORIZONTAL));
        tp.add(make_details_lower(ie));
        JFrame frame = new JFrame("Details for '"+ie.get_latest_full()+"'."); 
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setContentPane(tp);
        frame.pack();
        frame.setVisible(true);  
        }
    catch (Exception ex) { GUI.logger.log_stacktrace(ex); }
    }
  else if (name.equals("file diff"))
   {
   int row = jt.getSelectedRow();
   import_entry ie = (import_entry) l.get(row);
   String fn = ie.get_latest_full();
   try
     {
        // The filesystem side of the comparison is the destination tab for an import and the
        // source tab for an export.
        Tab fs_tab = is_import ? dst : src;
        String ltf = make_tempfile_f(fs_tab.tree_path+fn);
        // The archive entry name is pfx plus the path, with platform separators turned into '/';
        // for example, "dir\a.txt" becomes "dir/a.txt" on Windows.
        String ztf = make_tempfile_z((pfx+fn).replace(File.separatorChar, '/'));
        // Server.tx is a static text area; a new one is set before do_diff so that each diff
        // window gets its own output.
        net.os10000.bldsys.mod_diff.Server.tx = new net.os10000.bldsys.mod_diff.Server.Text("Differences");
        net.os10000.bldsys.mod_diff.Server.do_diff(ltf, ztf);
        JScrollPane sp = 
        new JScrollPane(net.os10000.bldsys.mod_diff.Server.tx);
        sp.setPreferredSize(new Dimension(800, 600));
        sp.setMaximumSize(new Dimension(1000, 750));
        sp.setOpaque(true); 
        JFrame frame = new JFrame("Diff for '"+fn+"'."); 
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setContentPane(sp);
        frame.pack();
        frame.setVisible(true);
     }  
   catch (Exception ex) { GUI.logger.log_stacktrace(ex); }
   }
  else if (name.equals("cancel")) { jf.setVisible(false); jf.dispose(); }
  else System.out.println("button '"+name+"' needs to be implemented.");
  }
  
  /**
   * True when every row has a non-empty operation, including when there are no rows; OK is enabled
   * only then.
   */
  private boolean none_left()
    {
    Iterator i = l.iterator();
    while (i.hasNext())
      {
      import_entry ie = (import_entry) i.next();
      if (ie.operation.length() == 0) return false;
      }   
    return true;
    }
  
  /**
   * A name missing from dialog_items yields null here, and enabling the button then throws.
   */
  private JButton b(String n) { return (JButton)dialog_items.get(n); }

  private void update_buttons()
    {    
    b("change-Default").setEnabled(true);
    b("remove-Default").setEnabled(false);
    boolean cd = false, rd = false, cf = false, rf = false, 
      diff = false, details = false;
    // Rule buttons and labels depend on a single selection: type "d" offers directory rules, any
    // other type offers file rules and the diff.
    if (jt.getSelectedRowCount() == 1)
      {
      details = true;
      import_entry ie = (import_entry) l.get(jt.getSelectedRow());
      String t = ie.get_latest_type();
      String f = ie.get_latest_full(); 
      String dr = OperationsDialog.placeholder;
      String fr = OperationsDialog.placeholder;
      if (t.equals("d"))
        {
        cd = true;
        String r = (String) rulesets.directory_rules.get(f);
        if (r != null)  { rd = true; dr = r; }     
        }
      else
        {
        diff = true; // hack
        cf = true; 
        String r = (String) rulesets.file_rules.get(f);
        if (r != null) { rf = true; fr = r; }     
        }
      // The labels change only when exactly one row is selected; with any other selection they
      // keep their previous text.
      set_label("Directory", dr);
      set_label("File", fr);
      }  
    b("change-Directory").setEnabled(cd);
    b("remove-Directory").setEnabled(rd);
    b("change-File").setEnabled(cf);
    b("remove-File").setEnabled(rf);
    boolean any_selected = jt.getSelectedRowCount() > 0;
    b("ignore").setEnabled(any_selected);
    b("import").setEnabled(any_selected);
    b("delete").setEnabled(any_selected);
    b("rename").setEnabled(any_selected);
    b("file diff").setEnabled(diff);
    b("details").setEnabled(details);
    // OK is re-evaluated only when some operation has been assigned since the last call, and the
    // flag is then consumed.
    if (operation_changed)
      {
      b("ok").setEnabled(none_left());
      operation_changed = false;
      }
    b("cancel").setEnabled(true);
    }

  }
