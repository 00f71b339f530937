/*
 * Writes log text either to a static console stream or to the shared Logwindow text area, chosen
 * once per instance from the window title. Delay and line limit come from Properties, so
 * Properties.load must have run before any Logger is built. Timestamped and overwrite-in-place
 * variants all go through log and log_same, and the timer, exception and process-stream helpers
 * build on logln.
 */
package net.os10000.bldsys.lib_logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.os10000.bldsys.lib_logwindow.Logwindow;
import net.os10000.bldsys.lib_properties.Properties;

public class Logger {

    public Logger() {
       init();
       sep_window = false;
       last_logger = this;
    }

    /**
     * Called by both constructors. The streams are only set while still null, so values put into
     * out and err before the first Logger are kept. Missing settings are stored as defaults, so a
     * first run writes regular_delay 10000 and maxlines 1000 under this class's name.
     */
    private void init() {
        if (out == null) out = System.out;
        if (err == null) err = System.err;
        Class theClass = this.getClass();
        regular_delay = Long.parseLong(Properties.get(theClass, "regular_delay", "10000"));
        maxlines = Integer.parseInt(Properties.get(theClass, "maxlines", "1000"));
    }

    public Logger(String window_title) {
        init();
        Class theClass = this.getClass();
        if (window_title == null) window_title = "null";
        // A stored property overrides the argument; a null argument becomes the text "null", which
        // selects console output instead of a window.
        window_title = Properties.get(theClass, "window_title", window_title);
        if (window_title.compareTo("null") == 0) {
            sep_window = false;
        } else {
            sep_window = true;
            Logwindow.createAndShowGUI(window_title, maxlines);
        }
        last_logger = this;
    }


    public void msleep(long x) {
        try {Thread.sleep(x);} catch (Exception e) {}
    }

    public void regular_sleep() {
        msleep(regular_delay);
    }

    static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static String now() {return df.format(new java.util.Date());}

    public void log(String x) {
        if (sep_window)
            Logwindow.add(x);
        else
            out.print(x);
    }

    public void log_same(String x) {
        // On the console a carriage return makes the new text overwrite the current terminal line;
        // the window replaces the text after its last newline.
        if (sep_window)
            Logwindow.add_same(x);
        else
            out.print("\r"+ x);
    }
    public void log_samets(String x) {
        log_same(now() + " " + x);
    }

    public void logln(String x) {
        log(x + "\n");
    }
    public void loglnts(String x) {
        logln(now() + " " + x);
    }


    public void loop_indefinitely() {
        for (;;) {
            long secs = 3600;
            try { Thread.sleep(secs*1000); } catch (Exception ex) {}
        }
    }

    public void log_stacktrace(Exception e) {
        logln(make_stacktrace(e));
    }

    public static String make_stacktrace(Exception e) {
        String res = null;
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        res = sw.toString();
        return res;
    }

    /**
     * With verbose set, every SQLException in the getNextException chain is printed in full,
     * otherwise only the first one's state and code. Both paths end in loop_indefinitely, so this
     * call never returns.
     */
    public void process_exception(Exception e, boolean verbose) {
        if (e instanceof SQLException) {
            SQLException sqle = (SQLException) e;
            if (verbose) {
                while (sqle != null) {
                    logln("\n---SQLException Caught---\n");
                    logln("SQLState:   " + sqle.getSQLState());
                    logln("Severity: " + sqle.getErrorCode());
                    logln("Message:  " + sqle.getMessage());
                    logln(make_stacktrace(sqle));
                    sqle = sqle.getNextException();
                }
            } else
                logln("\n" + sqle.getSQLState() + ", " + sqle.getErrorCode());
        } else {
            log_stacktrace(e);
        }
        logln("The processing has halted.  Please kill this process.");
        loop_indefinitely();
    }

    /**
     * The figures are millisecond differences from Date.getTime(); timer and inter start at 0, so
     * the first call reports time since the epoch. This method restarts both the lap and total
     * clocks, show_timer only the lap.
     */
    public void reset_timer(String l) {
        long current = new java.util.Date().getTime();
        long ela0 = current - inter;
        long ela1 = current - timer;
        log_samets("usecs elapsed at " + l + ": " + ela0 + ", total: " + ela1 + "   " + "\n");
        inter = current;
        timer = current;
    }

    public void show_timer(String l) {
        long current = new java.util.Date().getTime();
        long ela = current - inter;
        log_samets("usecs elapsed at " + l + ": " + ela + "   " + "\n");
        inter = current;
    }

    public class capture implements Runnable {
        Logger l;
        InputStream s;
        public capture(Logger l, InputStream s) {this.l = l; this.s = s;}
        public void run() {
            try {
                BufferedReader input = new BufferedReader(new InputStreamReader(s));
                String line;
                while ((line = input.readLine()) != null) {
                    l.logln(line);
                }
                input.close();
            } catch (Exception e) {l.log_stacktrace(e);}
        }
    }

    /**
     * Standard error is read on a new thread while standard output is read on the calling thread,
     * so both pipes are drained together; the method returns only after both streams end.
     */
    public void catch_std_streams(Process p) {
        capture t1 = new capture(this, p.getInputStream());
        capture t2 = new capture(this, p.getErrorStream());
        Thread t = new Thread(t2);
        t.start();
        t1.run();
        try { t.join(); } catch (InterruptedException e) {}
    }

    int maxlines;
    long timer;
    long inter;
    long regular_delay;

    public boolean sep_window;

    /**
     * Set by each constructor, so it refers to the most recently created Logger.
     */
    public static Logger last_logger = null;
    public static PrintStream out = null;
    public static PrintStream err = null;
 }
