/*
 * Runs a two-file comparison with a Swing window: main loads run_diff.properties and asks for two
 * file paths, then on the event thread builds a window with a scrolling Text area and passes both
 * paths to Diff.main. println appends to that area, so it can only be used once createAndShowGUI
 * has set tx.
 */
package net.os10000.bldsys.mod_diff;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.os10000.bldsys.lib_properties.Properties;

public class Server {

    public static class Text extends JTextArea {
    static final int maxlines = 1000;
    int lines = 0;
    String output;
    public Text(String title) {
        super();
        output = "--- " + title + " ---\n";
        setText(output);
        setEditable(false);
        setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    }
    /**
     * Each call counts as one line; past 1000 calls the text up to the first newline is dropped,
     * keeping the newest lines.
     */
    void add(String line) {
        try{
            int pos;
            lines += 1;
            output = output + line;
            while (lines > maxlines) {
                pos = output.indexOf('\n');
                output = output.substring(pos + 1);
                lines -= 1;
            } 
            setText(output);
            setCaretPosition(output.length());
        } catch (Exception e) {};
    }
}

    public static Text tx;
    /**
     * Cancelling the chooser returns the starting path f unchanged, so a cancelled second choice
     * repeats the first file.
     */
    static String do_file(Component c, String f) {
        String res;
        JFileChooser jfc = new JFileChooser(f);
        int stat = jfc.showOpenDialog(c);
        if (stat == JFileChooser.APPROVE_OPTION)
            res = jfc.getSelectedFile().getPath();
        else
            res = f;
        return res;
    }
    public static void println(String x) {
        tx.add(x + "\n"); 
    }
    static String f1 = null;
    static String f2 = null;
    static JFrame frame;
    public static void createAndShowGUI() {

       //Create and set up the window.
       JFrame.setDefaultLookAndFeelDecorated(true);

       JPanel tp = new JPanel();
       tp.setOpaque(true);
       tx = new Text("Differences"); 
       JScrollPane sp = new JScrollPane(tx);
       sp.setPreferredSize(new Dimension(600, 400));
       tp.add(sp);

       frame = new JFrame("Diff");
       frame.setDefaultCloseOperation(frame.EXIT_ON_CLOSE);
       frame.setContentPane(tp);

       //Display the window.
       frame.pack();
       frame.setVisible(true);

       // do compare here.
       do_diff(f1, f2);
    }

    public static void do_diff(String x1, String x2) {

        String args[] = new String[2];

        args[0] = x1;
        args[1] = x2;
        Diff.main(args);
    }

    public static void main(String[] args) {

        Properties.load("run_diff.properties");

        // tx is still null here, so the choosers have no parent component; the second starts from
        // the first chosen path, or from "h:" when the first was cancelled.
        f1 = do_file(tx, "h:");
        f2 = do_file(tx, f1);

        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    createAndShowGUI();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
