/*
 * Opens a window for editing one tab's Vector of regex/rule pairs. The pairs come from
 * RuleSets.vec_to_mat and are shown in an OptionsTable, where rows can be reordered by dragging or
 * deleted on its trash label. New rows are built from a text field and a combo box of rule names.
 * Pressing "ok" writes the table's current rows back into the vector, notifies otm, and closes the
 * frame. Because frame is static, it always refers to the dialog opened most recently.
 */
package net.os10000.bldsys.app_dsync;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class RegexDialog extends JPanel
    implements ActionListener {

    private static Dimension d = null;
    private static JFrame frame = null;
    Tab tab;
    OptionsTable table;
    /**
     * Maps each control to its name and each name to its control; actionPerformed uses it to look
     * up the name of the event source.
     */
    Map items;

    String[] rule_names;
    Vector rules;
    OperationsTableModel otm;
    JComboBox rule;
    JTextField regex;

    /**
     * prio is used only in the window title.
     */
    public static void runDialog(String prio,Tab tab,String[] rule_names,Vector rules,OperationsTableModel otm) throws Exception {
        String n_tab = tab.tab_name;
        frame = new JFrame(prio+" priority regular expressions for Tab '"+n_tab+"'.");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        //Create and set up the content pane.
        RegexDialog newContentPane = new RegexDialog(
            tab,rule_names,rules,otm);
        newContentPane.setOpaque(true); //content panes must be opaque
        frame.setContentPane(newContentPane);

        //Display the window.
        frame.pack();
        frame.setVisible(true);
    }

	/**
	 * The OptionsTable is itself a scroll pane and is wrapped in another one here.
	 */
	private JPanel make_table(Tab rt) {
		this.tab = rt;
		JPanel res = new JPanel();
		res.setLayout(new BoxLayout(res,BoxLayout.Y_AXIS));

        String[] headers = {"regex", "rule"};
        String[][] values = RuleSets.vec_to_mat(rules);
		table = new OptionsTable(headers,values);

		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setHorizontalScrollBarPolicy(
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		res.add(scrollPane);

		return res;
	}

	private JPanel make_add() throws Exception {
		JPanel res = new JPanel();

		String n = "regex";
	    regex = new JTextField(30);
		items.put(regex,n);
		items.put(n,regex);
		res.add(regex);
		regex.addActionListener(this);
		res.add(new Box.Filler(d,d,d));

		n = "rules";
	    rule = new JComboBox();
		int k = rule_names.length;
        for (int i = 0; i < k; i++) rule.addItem(rule_names[i]);
		items.put(rule,n);
		items.put(n,rule);
		res.add(rule);
		rule.addActionListener(this);
		res.add(new Box.Filler(d,d,d));

		n = "add";
		JButton b = new JButton(n);
		items.put(b,n);
		items.put(n,b);
		res.add(b);
		b.addActionListener(this);
		res.setBorder(new TitledBorder("add rule"));

		return res;
	}

	/**
	 * Must run after make_table, because it takes the trash label from table; the constructor
	 * keeps that order.
	 */
	private JPanel make_operations() throws Exception {
		JPanel res = new JPanel();
		res.setLayout(new BoxLayout(res,BoxLayout.X_AXIS));

		res.add(new Box.Filler(d,d,d));
		res.add(table.trashcan());
		res.add(new Box.Filler(d,d,d));
		res.add(make_add());
		res.add(new Box.Filler(d,d,d));

		String n = "ok";
		JButton b = new JButton(n);
		items.put(b,n);
		items.put(n,b);
		res.add(b);
		b.addActionListener(this);
		res.add(new Box.Filler(d,d,d));

		return res;
	}

	private JPanel make_buttons() throws Exception {
		JPanel res = new JPanel();
		res.setLayout(new BoxLayout(res,BoxLayout.X_AXIS));
		return res;
	}

    private RegexDialog(Tab tab,String[] rule_names,Vector rules,OperationsTableModel otm) throws Exception {
        this.otm = otm;

        this.rules = rules;
        this.rule_names = rule_names;

		// d must be set before the builders run, because it sizes every filler.
		d = new Dimension(10,10);

		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));

		items = new HashMap();
		add(make_table(tab));
		add(new Box.Filler(d,d,d));
		add(make_operations());
    }

    public void actionPerformed(ActionEvent ae) {
		Object s = ae.getSource();
		// The text field and the combo box also send events here. Enter in the field or a new
		// combo choice matches neither branch and does nothing.
		String name = (String) items.get(s);
		if (name.equals("ok")) {
            // Refills rules from the table in its current row order, including any drags and
            // deletions.
            RuleSets.dtm_to_vec(table.rhm.dtm,rules);
            otm.rules_changed();
		    frame.setVisible(false);
			frame.dispose();
		} else if (name.equals("add")) {
            // The row takes the field text as it is, an empty string included, together with the
            // selected rule name.
            String[] row = new String[2];
            row[0] = regex.getText();
            row[1] = (String) rule.getSelectedItem();
			table.add_row(row);
		}
	}
}
