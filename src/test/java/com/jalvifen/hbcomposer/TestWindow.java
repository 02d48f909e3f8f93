package com.jalvifen.hbcomposer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Opens the window as its main method does, on a fresh settings store, and reaches its controls
 * by name.
 */
final class TestWindow
{
    final HBComposer composer;

    private TestWindow(HBComposer composer) {
        this.composer = composer;
    }

    interface Step {
        void run() throws Exception;
    }

    static void edt(Step step) throws Exception {
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                step.run();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) throw failure[0];
    }

    static TestWindow open() throws Exception {
        Preferences.userNodeForPackage(HBComposer.class).clear();
        HBComposer[] composer = new HBComposer[1];
        edt(() -> {
            HBComposer.frame = new JFrame("HBComposer");
            composer[0] = new HBComposer();
            HBComposer.frame.setContentPane(new TestWindow(composer[0]).get("contentPane"));
            HBComposer.frame.pack();
            HBComposer.frame.setVisible(true);
        });
        return new TestWindow(composer[0]);
    }

    void close() throws Exception {
        edt(() -> HBComposer.frame.dispose());
    }

    @SuppressWarnings("unchecked")
    <T> T get(String name) throws Exception {
        return (T) field(name).get(composer);
    }

    void set(String name, Object value) throws Exception {
        field(name).set(composer, value);
    }

    private static Field field(String name) throws Exception {
        Field field = HBComposer.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    void click(String button) throws Exception {
        AbstractButton b = get(button);
        edt(b::doClick);
    }

    /** Types a value into a field and presses Enter. */
    void type(String field, String text) throws Exception {
        JTextField f = get(field);
        edt(() -> {
            f.setText(text);
            f.postActionEvent();
        });
    }

    /**
     * Chooses an operation and a source (and an LCC) as the pickers would, presses Execute and
     * returns the message of the dialog the run ends with.
     */
    String execute(String operation, File source, File lcc) throws Exception {
        click(operation);
        edt(() -> {
            set("sourcePath", source.getAbsolutePath());
            if (lcc != null) set("lccPath", lcc.getAbsolutePath());
            this.<JComponent>get("executeButton").setEnabled(true);
        });
        // The run ends with a dialog, shown on the event thread when Execute refuses to start.
        AbstractButton execute = get("executeButton");
        SwingUtilities.invokeLater(execute::doClick);
        return dismissDialog();
    }

    /** Waits for the next message dialog, answers it with OK and returns its message. */
    static String dismissDialog() throws Exception {
        return dismissDialog(JOptionPane.OK_OPTION);
    }

    /** Waits for the next dialog, answers it with the given option and returns its message. */
    static String dismissDialog(int option) throws Exception {
        for (long end = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (Window w : Window.getWindows()) {
                JOptionPane pane = w instanceof JDialog && w.isShowing() ? find(w) : null;
                if (pane != null) {
                    Object message = pane.getMessage();
                    edt(() -> pane.setValue(option));
                    return String.valueOf(message);
                }
            }
        }
        throw new AssertionError("no dialog");
    }

    private static JOptionPane find(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JOptionPane) return (JOptionPane) child;
            if (child instanceof Container && find((Container) child) != null) return find((Container) child);
        }
        return null;
    }
}
