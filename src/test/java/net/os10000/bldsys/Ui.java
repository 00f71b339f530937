package net.os10000.bldsys;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/* Drives the program's windows the way a user does, under Xvfb. */
public class Ui {

    /**
     * This runs c on the event thread and waits. A checked exception is wrapped, and invokeAndWait
     * then throws InvocationTargetException.
     */
    public static <T> T edt(Callable<T> c) throws Exception {
        AtomicReference<T> res = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                res.set(c.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return res.get();
    }

    /** Waits until every event posted so far, a click's work with it, is done. */
    public static void sync() throws Exception {
        edt(() -> null);
    }

    /**
     * This polls up to 600 times at 100 ms, about a minute. null and false both count as not yet.
     * The sleep runs off the event thread, so the windows keep working.
     */
    public static <T> T until(Callable<T> c) throws Exception {
        for (int i = 0; i < 600; i++) {
            T res = edt(c);
            if (res != null && !Boolean.FALSE.equals(res)) {
                return res;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting");
    }

    static String title(Window w) {
        return w instanceof Frame ? ((Frame) w).getTitle()
            : w instanceof Dialog ? ((Dialog) w).getTitle() : "";
    }

    public static Window window(String title) throws Exception {
        return until(() -> {
            for (Window w : Window.getWindows()) {
                // A title prefix is enough, so callers can leave out the rest of a longer title.
                if (w.isShowing() && title(w).startsWith(title)) {
                    return w;
                }
            }
            return null;
        });
    }

    public static void closeAll() throws Exception {
        edt(() -> {
            for (Window w : Window.getWindows()) {
                // Every window is disposed, so a later window() call cannot find a window left by
                // an earlier start.
                w.dispose();
            }
            return null;
        });
    }

    /**
     * The search is depth first with c itself checked first; the first match wins and null means
     * none.
     */
    public static <T extends Component> T find(Component c, Class<T> type, Predicate<T> p) {
        if (type.isInstance(c) && p.test(type.cast(c))) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component k : ((Container) c).getComponents()) {
                T res = find(k, type, p);
                if (res != null) {
                    return res;
                }
            }
        }
        return null;
    }

    public static void click(Component c, String text) throws Exception {
        AbstractButton b = until(() -> find(c, AbstractButton.class,
            x -> text.equals(x.getText()) && x.isEnabled() && x.isShowing()));
        // invokeLater, not invokeAndWait, because a click that opens a modal dialog would block
        // here until the dialog closed.
        SwingUtilities.invokeLater(b::doClick);
    }

    /** The showing dialog that holds a component of this type. */
    static Window dialog(Class<? extends Component> type) throws Exception {
        return until(() -> {
            for (Window w : Window.getWindows()) {
                // Only dialogs are searched, so a main frame holding the same component type is
                // skipped.
                if (w instanceof Dialog && w.isShowing() && find(w, type, x -> true) != null) {
                    return w;
                }
            }
            return null;
        });
    }

    static void gone(Window w) throws Exception {
        until(() -> !w.isShowing());
    }

    /** Answers the next option pane: types or picks the value (null keeps the offered one) and presses OK or Yes. */
    public static void answer(String value) throws Exception {
        Window d = dialog(JOptionPane.class);
        edt(() -> {
            JTextField t = find(d, JTextField.class, x -> true);
            JComboBox<?> cb = find(d, JComboBox.class, x -> true);
            if (value != null && t != null) {
                t.setText(value);
            } else if (value != null && cb != null) {
                cb.setSelectedItem(value);
            }
            return null;
        });
        click(d, find(d, AbstractButton.class, x -> "Yes".equals(x.getText())) != null ? "Yes" : "OK");
        // Waiting for the close keeps the next dialog() call from finding this dialog again.
        gone(d);
    }

    /** Picks this file in the next file chooser and approves it. */
    public static void choose(File f) throws Exception {
        Window d = dialog(JFileChooser.class);
        edt(() -> {
            JFileChooser fc = find(d, JFileChooser.class, x -> true);
            fc.setSelectedFile(f);
            fc.approveSelection();
            return null;
        });
        gone(d);
    }
}
