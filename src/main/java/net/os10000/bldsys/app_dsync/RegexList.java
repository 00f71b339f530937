/*
 * Builds a window for one Remote_Tab with a RegexTableModel table on the left and ok/cancel
 * buttons on the right. The model receives an empty list and the static frame, and it listens to
 * both buttons, to the table selection and to its column model. The button actions are therefore
 * handled in the model, not in this class.
 */
package net.os10000.bldsys.app_dsync;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

public class RegexList extends JPanel {

	private static Dimension d = null;
	private static JFrame frame = null;
	Remote_Tab rt;
	Map items;
	RegexTableModel itm;
    JTable table;

	/**
	 * frame is assigned before the panel is built, because make_table passes the new frame to the
	 * table model.
	 */
	public static void runDialog(Remote_Tab rt) throws Exception {
		frame = new JFrame("Regular Expressions for Tab '"+rt.tab_name+"'.");
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		//Create and set up the content pane.
		RegexList newContentPane = new RegexList(rt);
		newContentPane.setOpaque(true); //content panes must be opaque
		frame.setContentPane(newContentPane);

		//Display the window.
		frame.pack();
		frame.setVisible(true);
	}

	private JPanel make_table(Remote_Tab rt) {
		this.rt = rt;
		JPanel res = new JPanel();
		res.setLayout(new BoxLayout(res,BoxLayout.Y_AXIS));

		res.add(new JLabel("Import Events:"));
		List l = new LinkedList();
		// The table starts from an empty list.
		itm = new RegexTableModel(l,frame);
		table = new JTable(itm);

		// Only one contiguous block of whole rows can be selected, never columns.
		table.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		table.setRowSelectionAllowed( true );
		table.getColumnModel().setColumnSelectionAllowed(false);
		table.getTableHeader().getColumnModel().addColumnModelListener(itm);
		table.getSelectionModel().addListSelectionListener(itm);

		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setHorizontalScrollBarPolicy(
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		res.add(scrollPane);
		scrollPane.setMinimumSize(new Dimension(400,100));

		return res;
	}

	private JPanel make_confirm() {
		JPanel res = new JPanel();
		res.setLayout(new BoxLayout(res,BoxLayout.X_AXIS));

		String n = "ok";
		JButton b = new JButton(n);
		items.put(b,n);
		items.put(n,b);
		res.add(b);
		b.addActionListener(itm);

		n = "cancel";
		b = new JButton(n);
		items.put(b,n);
		items.put(n,b);
		res.add(b);
		b.addActionListener(itm);

		return res;
	}


	/**
	 * The filler above the buttons can grow up to 1000 high, which pushes the buttons toward the
	 * bottom of the column.
	 */
	private JPanel make_buttons() throws Exception {
		JPanel res = new JPanel();
		res.setLayout(new BoxLayout(res,BoxLayout.Y_AXIS));
		Dimension space = new Dimension(10,1000);
		res.add(new Box.Filler(d,space,space));
		Half.wrap(make_confirm(),res);
		res.add(new Box.Filler(d,d,d));
		res.setMaximumSize(new Dimension(res.getWidth(),2000));
		return res;
	}

	/**
	 * d is set first because the builders use it. make_table must run before make_buttons, because
	 * make_confirm registers itm as the button listener.
	 */
	private RegexList(Remote_Tab rt) throws Exception {
		d = new Dimension(10,10);

		setPreferredSize(new Dimension(800,600));
		setLayout(new BoxLayout(this,BoxLayout.X_AXIS));

		items = new HashMap();
		add(make_table(rt));
		add(new Box.Filler(d,d,d));
		add(make_buttons());
	}
}
