/*
 * Holds one process-wide log window in static fields: createAndShowGUI builds or reuses a frame
 * and panel and puts a new Text area in tx, and the static add and add_same forward to it, so they
 * need the window to exist first. Text keeps its whole content in a string, drops the oldest lines
 * past maxlines and scrolls to the end after every change.
 */
package net.os10000.bldsys.lib_logwindow;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class Logwindow {

    public static class Text extends JTextArea {
        String output;
        int lines = 0;
        int maxlines;
        public Text(String title, java.awt.Dimension d, int maxlines) {
            // Rows and columns come from the pixel size at about 20 pixels per row and 8 per
            // column; the default 500 by 300 gives 15 rows and 62 columns.
            super(d.height/20, d.width/8);
            output = "--- " + title + " ---\n";
            this.maxlines = maxlines;
            setText(output);
            setEditable(false);
            setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        }
        void add(String line) {
            try{
                int pos;
                // Each call counts as one line, so callers pass text ending in one newline; past
                // maxlines, text up to and including the first newline is removed.
                lines += 1;
                output = output + line;
                while (lines > maxlines) {
                    pos = output.indexOf('\n');
                    output = output.substring(pos + 1);
                    lines -= 1;
                }
                setText(output);
                setCaretPosition(output.length());
                if (tp != null) tp.repaint();
            } catch (Exception e) {}
        }

        /**
         * Replaces everything after the last newline with line, updating the last line in place;
         * the line count is left unchanged.
         */
        void add_same(String line) {
            try{
                int pos;
                pos = output.lastIndexOf('\n');
                if (pos > -1)
                    output = output.substring(0, pos+1);
                output = output + line;
                setText(output);
                setCaretPosition(output.length());
                if (tp != null) tp.repaint();
            } catch (Exception e) {}
        }
    }

    public static Text tx;

    public static void add(String x) {tx.add(x);}
    public static void add_same(String x) {tx.add_same(x);}

    static String logwindow_label  = null;


    public static JFrame frame = null;
    public static JPanel tp = null;
    public static Dimension my_dim = null;
    public static void createAndShowGUI(String window_title, int maxlines) {

        logwindow_label = window_title;

        //Create and set up the window.
        JFrame.setDefaultLookAndFeelDecorated(true);
        // On a repeated call the existing frame and panel are reused: the frame is hidden, a new
        // scroll pane is added below the earlier ones, and tx points only at the newest area.
        if (frame != null) frame.setVisible(false);

        if (my_dim == null)
            my_dim = new Dimension(500, 300);
        if (tp == null) {
            tp = new JPanel();
            tp.setOpaque(true);
            if (frame == null) {
                frame = new JFrame(logwindow_label);
                // Closing the window ends the whole JVM.
                frame.setDefaultCloseOperation(frame.EXIT_ON_CLOSE);
                frame.setContentPane(tp);
            }
        }
        tp.setSize(my_dim);
        tp.setLayout(new BoxLayout(tp, BoxLayout.Y_AXIS));
        tx = new Text(logwindow_label, my_dim, maxlines);
        JScrollPane sp = new JScrollPane(tx);
        tp.add(sp);
        //Display the window.
        if (frame != null) {
            frame.pack();
            frame.setVisible(true);
        }
    }

    public static void run() {
        try {
                // invokeAndWait builds the window on the Swing event thread and blocks until that
                // is done.
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        createAndShowGUI("lib_logwindow test", 1000);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
    }
}
