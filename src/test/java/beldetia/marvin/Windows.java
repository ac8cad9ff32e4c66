package beldetia.marvin;

import beldetia.marvin.common.swing.MolPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

/**
 * Finds and reads the windows that the tests open, as a user sees them.
 */
public class Windows {

    /** A host panel that keeps the errors it is told instead of showing them. */
    public static class Host extends MolPanel {
        /**
         * Only the title is kept and the Throwable is dropped, so tests compare titles alone; a
         * title may span lines.
         */
        public final List errors = new ArrayList();

        /**
         * A fresh ErrorDisplay on each call, all writing into the one list, so no error dialog
         * opens during a test.
         */
        public ErrorDisplay getErrorDisplay() {
            return new ErrorDisplay() {
                public void error(String title, Throwable e) {
                    errors.add(title);
                }
            };
        }
    }

    /** Returns the showing windows of a class. */
    public static List showing(Class type) {
        List list = new ArrayList();
        for (Window w : Window.getWindows()) {
            // isShowing leaves out windows that an earlier test hid or disposed but getWindows
            // still lists.
            if (w.isShowing() && type.isInstance(w)) {
                list.add(w);
            }
        }
        return list;
    }

    /** Returns the first component of a class in a container, or null. */
    public static Component find(Container c, Class type) {
        // Depth-first in component order; c itself is never tested, and an empty container gives
        // null.
        for (Component child : c.getComponents()) {
            Component found = type.isInstance(child) ? child
                    : child instanceof Container ? find((Container) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Returns the texts of the labels, buttons and text components in a container. */
    public static String text(Container c) {
        StringBuffer text = new StringBuffer();
        for (Component child : c.getComponents()) {
            // Each component adds at most one line, so a cell with labels "CCO" and "<html>..."
            // gives "CCO\n<html>...\n".
            String t = child instanceof JLabel ? ((JLabel) child).getText()
                    : child instanceof AbstractButton ? ((AbstractButton) child).getText()
                    : child instanceof JTextComponent ? ((JTextComponent) child).getText() : null;
            text.append(t != null ? t + "\n" : "");
            // Labels and buttons are Containers too, so their children are visited after their own
            // text.
            if (child instanceof Container) {
                text.append(text((Container) child));
            }
        }
        return text.toString();
    }

    /** Returns the button with a label in a container. */
    public static AbstractButton button(Container c, String label) {
        for (Component child : c.getComponents()) {
            // label must not be null; the match is exact and case-sensitive.
            AbstractButton found = child instanceof AbstractButton && label.equals(((AbstractButton) child).getText())
                    ? (AbstractButton) child : child instanceof Container ? button((Container) child, label) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits until a window has the focus, as it has when the user works in it. */
    public static void focus(Window w) throws InterruptedException {
        // At most 50 tries of 100 ms, about five seconds; it returns quietly if focus never comes.
        for (int i = 0; i < 50 && !w.isFocused(); i++) {
            w.toFront();
            w.requestFocus();
            Thread.sleep(100);
        }
    }

    /** Closes every window. */
    public static void closeAll() {
        for (Window w : Window.getWindows()) {
            // Windows that are already hidden are left undisposed.
            if (w.isShowing()) {
                w.dispose();
            }
        }
    }
}
