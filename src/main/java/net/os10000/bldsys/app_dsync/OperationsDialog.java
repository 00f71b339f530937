/*
 * Builds a Swing window with a table of operation events on the left and a column of rule, regex
 * and operation buttons on the right, all wired to one OperationsTableModel. The constructor
 * builds the table first, which creates that model, and only then the button panels, because every
 * button adds the model as its action listener. Each button goes into the shared items map twice,
 * once as button to name and once as name to button. Rule text labels go in under "txt-" keys, and
 * the same map is handed to the model together with the frame.
 */
package net.os10000.bldsys.app_dsync;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

public class OperationsDialog extends JPanel
{
    /**
     * Gap size used by every Box.Filler in the layout; it stays null until the constructor sets it
     * to 10x10. Because it is static, each new dialog resets it for all instances.
     */
    private static Dimension	d = null;
    /**
     * Static, so each runDialog call overwrites it and only the most recently opened window is
     * held here.
     */
    private static JFrame	frame = null;
    private OperationsTableModel	itm;
    /**
     * Holds keys of mixed types: JButton to its name, name to its JButton, and "txt-" plus a rule
     * name to that rule's JLabel.
     */
    Map                         items;
    JTable			table;

    /**
     * Starting text of every rule label, shown before any rule text is put in.
     */
    public static final String		placeholder = "--------------------";

    public static void runDialog(boolean is_import, FourTrees ft, String pfx, SyncFile sf, Tab src, Tab dst, RuleSets rulesets, final String title) throws Exception
    {
	//Create and set up the window.
	frame = new JFrame(title);
	// Closing disposes only this window instead of exiting the application.
	frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

	//Create and set up the content pane.
	OperationsDialog newContentPane = new OperationsDialog(is_import, ft, pfx, sf, src, dst, rulesets);
	newContentPane.setOpaque(true); //content panes must be opaque
	frame.setContentPane(newContentPane);

	//Display the window.
	frame.pack();
	frame.setVisible(true);
    }

    private JPanel make_table(boolean is_import, FourTrees ft, String pfx, SyncFile sf, Tab src, Tab dst, RuleSets rulesets)
    {
	JPanel	res = new JPanel();

	res.setLayout(new BoxLayout(res, BoxLayout.Y_AXIS));
	res.add(new JLabel("Operations Events:"));

	// The model must exist before the button builders run, because each of them registers itm as a
	// listener; items is already created by the constructor at this point.
	itm = new OperationsTableModel(is_import, ft, pfx, sf, src, dst, items, frame, rulesets);
	table = new JTable(itm);
	table.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
	table.setRowSelectionAllowed(true);
	table.getColumnModel().setColumnSelectionAllowed(false);
	// The model listens both to column changes from the header and to row selection changes.
	table.getTableHeader().getColumnModel().addColumnModelListener(itm);
	table.getSelectionModel().addListSelectionListener(itm);

	//Add the scroll pane to this panel.
	JScrollPane scrollPane = new JScrollPane(table);
	// With horizontal scrolling disabled, the table's columns are squeezed to fit the viewport
	// width.
	scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
	scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
	res.add(scrollPane);
	scrollPane.setMinimumSize(new Dimension(400, 100));

	return(res);
    }

    private JPanel make_regex_buttons(String r)
    {
	JPanel	res = new JPanel();
	String	n;
	JButton	b;

	res.setLayout(new BoxLayout(res, BoxLayout.X_AXIS));

	n = "list/edit";
	b = new JButton(n);
	// The key gets the section suffix, e.g. "list/edit-low-prio-regex", so identical button labels
	// in the low and high sections map to distinct keys.
	n = n + "-" + r;
	items.put(b, n);
	items.put(n, b);
	res.add(b);
	b.addActionListener(itm);

	return(res);
    }

    private JPanel make_regex(String prio) throws Exception
    {
	// e.g. prio "high" gives "high-prio-regex".
	String	r = prio + "-prio-regex";
	JPanel	res = new JPanel();

	res.setLayout(new BoxLayout(res, BoxLayout.Y_AXIS));
	Half.wrap(new JLabel(prio + " prio regex rules:"), res);
	Half.wrap(make_regex_buttons(r), res);
	return(res);
    }

    private JPanel make_rule_buttons(String r)
    {
	JPanel	res = new JPanel();
	String	n;
	JButton	b;

	res.setLayout(new BoxLayout(res, BoxLayout.X_AXIS));

	n = "change";
	b = new JButton(n);
	// For r = "File" this yields the keys "change-File" and "remove-File".
	n = n + "-" + r;
	items.put(b, n);
	items.put(n, b);
	res.add(b);
	b.addActionListener(itm);

	n = "remove";
	b = new JButton(n);
	n = n + "-" + r;
	items.put(b, n);
	items.put(n, b);
	res.add(b);
	b.addActionListener(itm);

	return(res);
    }

    private JPanel make_rule(String r) throws Exception
    {
	JPanel	res = new JPanel();
	JLabel	l;

	res.setLayout(new BoxLayout(res, BoxLayout.Y_AXIS));
	Half.wrap(new JLabel(r + " rule:"), res);

	l = new JLabel(placeholder);
	Half.wrap(l, res);
	// Registered as, e.g., "txt-Directory", so the label can be found by rule name.
	items.put("txt-" + r, l);

	Half.wrap(make_rule_buttons(r), res);

	return(res);
    }

    private JPanel make_operations_1()
    {
	JPanel	res = new JPanel();
	String	n;
	JButton	b;

	res.setLayout(new BoxLayout(res, BoxLayout.X_AXIS));

	// These names carry no suffix; they stay unique only because each label is used once in the
	// dialog.
	n = "ignore";
	b = new JButton(n);
	items.put(b, n);
	items.put(n, b);
	res.add(b);
	b.addActionListener(itm);

	n = "import";
	b = new JButton(n);
	items.put(b, n);
	items.put(n, b);
	res.add(b);
	b.addActionListener(itm);

	return(res);
    }

    private JPanel make_operations_2()
    {
	JPanel	res = new JPanel();
	String	n;
	JButton	b;

	res.setLayout(new BoxLayout(res, BoxLayout.X_AXIS));

	n = "delete";
	b = new JButton(n);
	items.put(b, n);
	items.put(n, b);
	res.add(b);
	b.addActionListener(itm);

	n = "rename";
	b = new JButton(n);
	items.put(b, n);
	items.put(n, b);
	res.add(b);
	b.addActionListener(itm);

	return(res);
    }

    private JPanel make_operations_3()
    {
	JPanel	res = new JPanel();
	String	n;
	JButton	b;

	res.setLayout(new BoxLayout(res, BoxLayout.X_AXIS));

	n = "details";
	b = new JButton(n);
	items.put(b, n);
	items.put(n, b);
	res.add(b);
	b.addActionListener(itm);

	n = "file diff";
	b = new JButton(n);
	items.put(b, n);
	items.put(n, b);
	res.add(b);
	b.addActionListener(itm);

	return(res);
    }

    private JPanel make_confirm()
    {
	JPanel	res = new JPanel();
	String	n;
	JButton	b;

	res.setLayout(new BoxLayout(res, BoxLayout.X_AXIS));

	n = "ok";
	b = new JButton(n);
	items.put(b, n);
	items.put(n, b);
	res.add(b);
	b.addActionListener(itm);

	n = "cancel";
	b = new JButton(n);
	items.put(b, n);
	items.put(n, b);
	res.add(b);
	b.addActionListener(itm);

	return(res);
    }

    private JPanel make_buttons() throws Exception
    {
	JPanel		res = new JPanel();
	Dimension	space;

	res.setLayout(new BoxLayout(res, BoxLayout.Y_AXIS));

	// This filler may grow to 1000 pixels tall, so it takes up spare vertical space above the
	// sections and pushes them toward the bottom.
	space = new Dimension(10, 1000);
	res.add(new Box.Filler(d, space, space));

	res.add(make_rule("Default"));
	res.add(new Box.Filler(d, d, d));

	res.add(new JSeparator(SwingConstants.HORIZONTAL));
	res.add(new Box.Filler(d, d, d));

	res.add(make_regex("low"));
	res.add(new Box.Filler(d, d, d));

	res.add(new JSeparator(SwingConstants.HORIZONTAL));
	res.add(new Box.Filler(d, d, d));

	res.add(make_rule("Directory"));
	res.add(new Box.Filler(d, d, d));

	res.add(new JSeparator(SwingConstants.HORIZONTAL));
	res.add(new Box.Filler(d, d, d));

	res.add(make_rule("File"));
	res.add(new Box.Filler(d, d, d));

	res.add(new JSeparator(SwingConstants.HORIZONTAL));
	res.add(new Box.Filler(d, d, d));

	res.add(make_regex("high"));
	res.add(new Box.Filler(d, d, d));

	res.add(new JSeparator(SwingConstants.HORIZONTAL));
	res.add(new Box.Filler(d, d, d));

	Half.wrap(make_operations_1(), res);
	Half.wrap(make_operations_2(), res);
	res.add(new Box.Filler(d, d, d));

	res.add(new JSeparator(SwingConstants.HORIZONTAL));
	res.add(new Box.Filler(d, d, d));

	Half.wrap(make_operations_3(), res);
	res.add(new Box.Filler(d, d, d));

	res.add(new JSeparator(SwingConstants.HORIZONTAL));
	res.add(new Box.Filler(d, d, d));

	Half.wrap(make_confirm(), res);
	res.add(new Box.Filler(d, d, d));

	// Caps the column at its preferred width, so in the horizontal layout any extra width goes to
	// the table.
	res.setMaximumSize(new Dimension(res.getPreferredSize().width, 2000));

	return(res);
    }

    //Where the GUI is constructed.
    private OperationsDialog(boolean is_import, FourTrees ft, String pfx, SyncFile sf, Tab src, Tab dst, RuleSets rulesets) throws Exception
    {
	// Must be set before make_buttons and the fillers below read it; otherwise they would get null
	// sizes.
	d = new Dimension(10, 10);
	setPreferredSize(new Dimension(800, 600));
	setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
	items = new HashMap();

	add(make_table(is_import, ft, pfx, sf, src, dst, rulesets));
	add(new Box.Filler(d, d, d));
	add(make_buttons());
	add(new Box.Filler(d, d, d));
	// Runs last, once the table exists, so the model gets the finished JTable.
	itm.set_jt(table);
    }
}
