/*
 * Base panel for one side of the window: a label, a tabbed pane of entries, and an "add" button,
 * stacked vertically. Clicking the button calls the subclass's add(). make_name is a dialog helper
 * for subclasses that validates names against Tab.name_syntax and the tabs already in GUI.tabs.
 */
package net.os10000.bldsys.app_dsync;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;

public abstract class Half extends JPanel implements ActionListener {

  public String which;
  JButton b_add;
  JTabbedPane tp_entries;
  
  /**
   * Created on first use and then shared by every wrapped row of both halves, capping each row at
   * 400 by 150.
   */
  private static Dimension d_max = null;

  public static void wrap(JComponent p, JComponent c) {
    JPanel res = new JPanel();
    res.setLayout(new BorderLayout());
    res.add(p, BorderLayout.WEST);
    if (d_max == null) {
      d_max = new Dimension(400, 150);
    }
    res.setMaximumSize(d_max);
    c.add(res);
  }

  public static JPanel p_label(String label) {
    JPanel p = new JPanel();
    p.add(new JLabel(label));
    return p;
  }

  JPanel p_add(String which) {
    JPanel p = new JPanel();
    b_add = new JButton("add " + which);
    b_add.addActionListener(this);
    p.add(b_add);
    return p;
  }

  JPanel p_entries() {
    JPanel p = new JPanel();
    tp_entries = new JTabbedPane();
    tp_entries.setMinimumSize(new Dimension(300,100));
    p.add(tp_entries);
    return p;
  }

  protected Half(String which) {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    this.which = which;
    wrap(p_label(which), this);
    add(new JSeparator(JSeparator.HORIZONTAL));
    wrap(p_entries(), this);
    add(new JSeparator(JSeparator.HORIZONTAL));
    wrap(p_add(which), this);
  }

  public abstract void add();

  /**
   * Asks repeatedly, refilling the dialog with the last input, until a name is accepted; cancel
   * returns null. Any name must pass Tab.check_name. Only names other than "tree" must also be
   * absent from GUI.tabs, so tree names may repeat.
   */
  public String make_name(String tpe, String name) {
    String msg = "Please provide a name for this " + which + " " + tpe;
    boolean done = false;
    while (!done) {
      name = JOptionPane.showInputDialog(msg, name);
      if (name == null) {
        done = true;
      }
      else if (GUI.tabs.get(name) == null || tpe.compareTo("tree") == 0) {
        if (Tab.check_name(name)) {
          done = true;
        }
        else {
          GUI.logger.logln("The " + tpe +
              " name must conform to the following syntax: '"
              + Tab.name_syntax +  "'.");
        }
      }
      else {
        GUI.logger.logln("Error: The tab name '" + name +
          "' already exists.");
      }
    }
    return name;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    Object o = e.getSource();
    if (o == b_add) {
      add();
    }
  }
}
