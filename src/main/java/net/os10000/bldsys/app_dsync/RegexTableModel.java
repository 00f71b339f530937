/*
 * Serves a list as a four-column Swing table. The headers come from columnNames, the row count
 * follows the list's size, and every cell reports itself editable.
 */
package net.os10000.bldsys.app_dsync;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * Besides being the table model, it implements the column-model, list-selection and action
 * listener interfaces, so one instance can be registered for all of them.
 */
class RegexTableModel extends AbstractTableModel implements TableColumnModelListener, ListSelectionListener, ActionListener {

    /**
     * These are the backing rows. Only their size is read here, so the list must not be null once
     * the table asks for rows.
     */
    List l;
    private JFrame jf;
    private JTable jt;
    private boolean operation_changed;
    /**
     * This array is public, static and mutable, so all instances share it, and both the column
     * count and the headers come from it.
     */
    public static String[] columnNames = {
        "name", "regex", "up", "down",
    };

    public RegexTableModel(List l, JFrame jf) {

        this.l = l;
        this.jf = jf;
        operation_changed = true;
    }

    @Override
    public int getColumnCount() {

        return columnNames.length;
    }

    @Override
    public int getRowCount() {

        return l.size();
    }

    @Override
    public String getColumnName(int col) {

        // col must be 0 to 3 while the array holds four names; any other index throws
        // ArrayIndexOutOfBoundsException.
        return columnNames[col];
    }

    @Override
    public Object getValueAt(int row, int col) {
        String res = null;
        switch (col) {
            case 0:
                res = "0";
                break;
            case 1:
                res = "1";
                break;
            default:
                res = "";
        }
        return res;
    }

    @Override
    public boolean isCellEditable(int row, int col) {

        // Returns true for every row and column, whatever the list holds.
        return true;
    }

    public void columnAdded(TableColumnModelEvent e) {
    }

    public void columnMarginChanged(ChangeEvent e) {
    }

    public void columnMoved(TableColumnModelEvent e) {
    }

    public void columnRemoved(TableColumnModelEvent e) {
    }

    public void columnSelectionChanged(ListSelectionEvent e) {
    }

    public void valueChanged(ListSelectionEvent e) {
    }

    public void actionPerformed(ActionEvent e) {
        Object first = e.getSource();
        String name = "";
        if (name.equals("change-Default")) {
        } else {
            System.out.println("button '" + name + "' needs to be implemented.");
        }

    }
}
