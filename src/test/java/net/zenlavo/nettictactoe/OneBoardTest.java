/*
 * Tests local play and the File and Address Info menu items on one window, which each test starts
 * fresh. Clicks through Game place alternating marks, and the board string, the status lines and
 * the New Game item are checked after wins, a draw, and a new game started from the menu or by a
 * right click. The About and Address Info dialogs are opened on a separate thread and closed with
 * Ok. Exit is checked in a child JVM that runs this class's main, because ending the test JVM
 * would stop the test run.
 */
package net.zenlavo.nettictactoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Canvas;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.InputEvent;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Test;

/** Local play, New Game, About, Exit and Address Info on one board. */
public class OneBoardTest {
    private final JavaNetTicTacToe g = Game.start();

    @After
    public void close() {
        g.dispose();
    }

    private void play(int... cells) {
        for (int cell : cells)
            Game.click(g, cell);
    }

    @Test
    public void marksAlternateUntilXWinsAndTheEndedGameIgnoresLeftClicks() {
        play(4, 4);
        assertEquals("a taken cell takes no mark", "????x????", Game.board(g));
        // (5, 5) lies above and left of the grid; x = 76 is halfway between the column centres 51
        // and 101, so neither click hits a cell.
        Game.press(g, 5, 5, InputEvent.BUTTON1_MASK);
        Game.press(g, 76, 33, InputEvent.BUTTON1_MASK);
        assertEquals("a click outside every cell takes no mark", "????x????", Game.board(g));
        // The moves so far are x on 4, o on 0, x on 3 and o on 1; mid-game the status line is
        // unchanged and New Game stays disabled.
        play(0, 3, 1);
        assertEquals("Disconnected / Local play enabled", Game.lines(g));
        assertFalse(Game.item(g, "New Game").isEnabled());
        // x on 5 completes the middle row 3, 4, 5.
        play(5);
        assertEquals("oo?xxx???", Game.board(g));
        assertEquals("Disconnected / X wins", Game.lines(g));
        assertTrue(Game.item(g, "New Game").isEnabled());
        // A left click after the game has ended is ignored.
        play(8);
        assertEquals("oo?xxx???", Game.board(g));
    }

    @Test
    public void oCanWinAndAFullBoardIsADraw() {
        // x takes 0, 1 and 8 while o takes 2, 4 and 6, winning on the diagonal.
        play(0, 2, 1, 4, 8, 6);
        assertEquals("xxo?o?o?x", Game.board(g));
        assertEquals("Disconnected / O wins", Game.lines(g));
        Game.pick(g, "New Game");
        // The marks go on alternating across games: o made the last move, so x starts.
        play(0, 1, 2, 4, 3, 5, 7, 6, 8);
        assertEquals("xoxxoooxx", Game.board(g));
        assertEquals("Disconnected / No winner this time!", Game.lines(g));
        assertTrue(Game.item(g, "New Game").isEnabled());
    }

    @Test
    public void newGameFromTheMenuOrARightClickClearsTheBoard() {
        play(0, 3, 1, 4, 2);
        Game.pick(g, "New Game");
        assertEquals("?????????", Game.board(g));
        assertEquals("Disconnected / Local play", Game.lines(g));
        assertFalse(Game.item(g, "New Game").isEnabled());

        // x made the last move, so o starts and the same clicks make o win.
        play(0, 3, 1, 4, 2);
        assertEquals("Disconnected / O wins", Game.lines(g));
        // A right click anywhere on the board works like New Game.
        Game.press(g, 100, 80, InputEvent.BUTTON3_MASK);
        assertEquals("?????????", Game.board(g));
        assertEquals("Disconnected / Local play", Game.lines(g));
        assertFalse(Game.item(g, "New Game").isEnabled());
    }

    @Test
    public void aboutShowsTheIconAndOkClosesIt() {
        Game.later(() -> Game.pick(g, "About"));
        Dialog d = Game.dialog("About JavaNetTicTacToe");
        assertTrue(d.isModal());
        assertTrue(d.getComponent(0) instanceof Canvas);
        // The first component is the icon canvas, sized 32 by 32.
        assertEquals(new Dimension(32, 32), d.getComponent(0).getSize());
        assertTrue(Game.text(d).contains("JavaNetTicTacToe v1.0\n"));
        Game.press(d, "Ok");
    }

    @Test
    public void addressInfoShowsThisHostAndOkClosesIt() throws Exception {
        InetAddress adr = InetAddress.getLocalHost();
        Game.later(() -> Game.pick(g, "Address Info"));
        Dialog d = Game.dialog("Network address info");
        assertTrue(d.isModal());
        // The text must match exactly, using the host name and address that InetAddress reports
        // for this machine.
        assertEquals("Your address is: " + adr.getHostName() + "\nYour IP number is: " + adr.getHostAddress() + "\n", Game.text(d));
        Game.press(d, "Ok");
    }

    @Test
    public void exitEndsTheProgram() throws Exception {
        // The child JVM uses the class path that surefire sets when present, otherwise this JVM's
        // own class path.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                OneBoardTest.class.getName()).inheritIO().start();
        assertTrue("the program ended", p.waitFor(30, java.util.concurrent.TimeUnit.SECONDS));
        // Exit status 0 shows that Exit itself ended the child, since main falls back to status 1.
        assertEquals(0, p.exitValue());
    }

    /** The program as exitEndsTheProgram starts it: File > Exit picked once the window is open. */
    public static void main(String[] args) {
        Game.pick(Game.start(), "Exit");
        // Reached only if picking Exit returned without ending the JVM.
        System.exit(1);
    }
}
