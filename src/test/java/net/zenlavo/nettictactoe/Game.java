/*
 * Starts the program through its main method, picks out the window that main opened, and drives
 * that window by calling its listener methods directly with made-up menu, mouse and button events.
 * Private state such as the board and the status lines is read through reflection. An action that
 * opens a modal dialog runs on a daemon thread through later, while dialog and waitFor poll until
 * the dialog shows; pressing a dialog's button then polls until it closes. Every poll fails the
 * test after ten seconds.
 */
package net.zenlavo.nettictactoe;

import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Opens the program's window as main does, drives it as a user does and reads its private state. */
class Game {
    static JavaNetTicTacToe start() {
        // Comparing against the frames that exist beforehand finds the new window even while other
        // windows are still open, as in NetworkTest, which starts two.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        JavaNetTicTacToe.main(new String[0]);
        for (Frame f : Frame.getFrames())
            if (f instanceof JavaNetTicTacToe && !before.contains(f))
                return (JavaNetTicTacToe) f;
        throw new AssertionError("main opened no window");
    }

    static Object field(Object o, String name) {
        try {
            // Passing a Class reads a static field of that class, because get ignores its argument
            // for static fields; getDeclaredField sees only fields declared in that exact class.
            java.lang.reflect.Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String board(JavaNetTicTacToe g) {
        // One char per cell, row-major; the tests compare it with strings such as "????x????".
        return new String((char[]) field(g, "zet"));
    }

    /** The status and play lines that the board shows. */
    static String lines(JavaNetTicTacToe g) {
        Object canvas = field(g, "ntttc");
        // Joined with " / ", giving for example "Connected / Your move".
        return field(canvas, "status") + " / " + field(canvas, "play");
    }

    static MenuItem item(JavaNetTicTacToe g, String label) {
        MenuBar mb = g.getMenuBar();
        for (int m = 0; m < mb.getMenuCount(); m++) {
            Menu menu = mb.getMenu(m);
            // Returns the first item with exactly this label, searching the menus left to right.
            for (int i = 0; i < menu.getItemCount(); i++)
                if (menu.getItem(i).getLabel().equals(label))
                    return menu.getItem(i);
        }
        throw new AssertionError("no menu item " + label);
    }

    static void pick(JavaNetTicTacToe g, String command) {
        // Calls the handler on the calling thread rather than through the AWT event queue, so it
        // returns only when the handler does; a handler that shows a modal dialog blocks here.
        g.actionPerformed(new ActionEvent(item(g, command), ActionEvent.ACTION_PERFORMED, command));
    }

    /** Runs an action that may block on a modal dialog. */
    static void later(Runnable action) {
        Thread t = new Thread(action);
        // Daemon, so a thread still blocked on a dialog does not keep the JVM running.
        t.setDaemon(true);
        t.start();
    }

    /** A left click in the middle of a cell of the drawn board, cells numbered row-major. */
    static void click(JavaNetTicTacToe g, int cell) {
        // Column cell % 3 and row cell / 3 give x = 51 + 50 * column and y = 33 + 47 * row; cell 5
        // is column 2, row 1, so the click lands at (151, 80).
        press(g, 51 + cell % 3 * 50, 33 + cell / 3 * 47, InputEvent.BUTTON1_MASK);
    }

    static void press(JavaNetTicTacToe g, int x, int y, int button) {
        Component canvas = (Component) field(g, "ntttc");
        // The event names the canvas as its source but goes to the window's mousePressed, with a
        // click count of 1 and no popup trigger.
        g.mousePressed(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), button, x, y, 1, false));
    }

    static Dialog dialog(String title) {
        // A one-element array lets the lambda hand back the dialog it found.
        Dialog[] found = new Dialog[1];
        waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof Dialog && w.isShowing() && ((Dialog) w).getTitle().equals(title))
                    found[0] = (Dialog) w;
            return found[0] != null;
        }, title + " shows");
        return found[0];
    }

    static String text(Dialog d) {
        StringBuilder sb = new StringBuilder();
        for (Component c : d.getComponents())
            if (c instanceof Label)
                sb.append(((Label) c).getText()).append('\n');
        return sb.toString();
    }

    /** Presses a dialog's button and waits until the dialog has closed. */
    static void press(Dialog d, String button) {
        // Labels are compared after trimming; if no button matches, nothing fires and the wait
        // below times out.
        for (Component c : d.getComponents())
            if (c instanceof Button && ((Button) c).getLabel().trim().equals(button))
                for (ActionListener l : ((Button) c).getActionListeners())
                    l.actionPerformed(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, button));
        waitFor(() -> !d.isShowing(), d.getTitle() + " closes");
    }

    static void waitFor(BooleanSupplier done, String what) {
        // The condition is checked before any sleep, so one that already holds returns at once;
        // otherwise it is polled every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
