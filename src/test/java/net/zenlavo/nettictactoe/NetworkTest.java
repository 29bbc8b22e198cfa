/*
 * Tests network play between two windows in one JVM, using the connect, receive, move and
 * menu-state paths of the program. b ticks Receive to listen on port 4442, and a connects through
 * the Connect dialog; one test instead connects a plain Socket and exchanges single digit
 * characters with b. Each step waits through Game.waitFor until both sides' boards or status lines
 * agree, because the peer updates on its own thread. close tears down in a fixed order,
 * disconnecting a, waiting for b, unticking Receive and then waiting until the port can be bound,
 * so the next test can listen on the same port.
 */
package net.zenlavo.nettictactoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.CheckboxMenuItem;
import java.awt.Dialog;
import java.awt.TextField;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

/** Two windows in one JVM: a connects, b receives on port 4442 of this machine. */
public class NetworkTest {
    /**
     * JUnit creates a new instance for each test, so each test gets two fresh windows.
     */
    private final JavaNetTicTacToe a = Game.start(), b = Game.start();

    @After
    public void close() {
        if ((Boolean) Game.field(a, "connected"))
            Game.pick(a, "Disconnect");
        // b's status also starts with "Disconnected" when it never connected, so this wait then
        // passes at once.
        Game.waitFor(() -> Game.lines(b).startsWith("Disconnected"), "b disconnected");
        if ((Boolean) Game.field(b, "receiveEnabled"))
            receive(b);
        Game.waitFor(NetworkTest::portFree, "port 4442 freed");
        a.dispose();
        b.dispose();
    }

    private static boolean portFree() {
        // Binding succeeds only while nothing holds the port, and try-with-resources closes the
        // socket again at once.
        try (ServerSocket s = new ServerSocket(4442)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Ticks or unticks Network > Receive. */
    private static void receive(JavaNetTicTacToe g) {
        CheckboxMenuItem r = (CheckboxMenuItem) Game.item(g, "Receive");
        // setState fires no item event, so the state is flipped first and the handler is then
        // called with a matching SELECTED or DESELECTED event.
        r.setState(!r.getState());
        g.itemStateChanged(new ItemEvent(r, ItemEvent.ITEM_STATE_CHANGED, "Receive", r.getState() ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
    }

    /** Network > Connect on a: types the address unless it is null, then presses the button. */
    private Dialog connect(String address, String button) {
        // Connect shows a modal dialog, so picking it runs on its own thread.
        Game.later(() -> Game.pick(a, "Connect"));
        Dialog d = Game.dialog("JavaNetTicTacToe Connect to:");
        if (address != null)
            ((TextField) d.getComponent(1)).setText(address);
        // press waits until the dialog closes, so it runs on its own thread and connect returns
        // the dialog right away.
        Game.later(() -> Game.press(d, button));
        return d;
    }

    private void connected(String address) {
        connect(address, "Connect");
        // The side that connects gets the first move, and the receiving side waits.
        Game.waitFor(() -> Game.lines(a).equals("Connected / Your move") && Game.lines(b).equals("Connected / Wait for opponents move"), "both connected");
    }

    /** A click on one side's board, then the wait until the peer has the same board and the turn. */
    private static void move(JavaNetTicTacToe side, int cell, JavaNetTicTacToe peer) {
        Game.click(side, cell);
        Game.waitFor(() -> Game.board(peer).equals(Game.board(side)) && !(Boolean) Game.field(peer, "laatstgezet"), "the move reaches the peer");
    }

    private static String menus(JavaNetTicTacToe g) {
        StringBuilder sb = new StringBuilder();
        // Builds a fixed-order summary, for example "New Game off Disconnect off Connect off
        // Receive on ".
        for (String item : new String[] {"New Game", "Disconnect", "Connect", "Receive"})
            sb.append(item).append(Game.item(g, item).isEnabled() ? " on " : " off ");
        return sb.toString();
    }

    @Test
    public void receiveServesOnePeerAfterAnotherAsODigitByDigitAndUntickingFreesThePort() throws IOException {
        receive(b);
        // While b listens, Connect and New Game are disabled on b and the port is held.
        assertEquals("New Game off Disconnect off Connect off Receive on ", menus(b));
        assertFalse(portFree());
        // Two sessions in a row show that b listens again after the first peer hangs up.
        for (int session = 1; session <= 2; session++) {
            try (Socket peer = new Socket("localhost", 4442)) {
                Game.waitFor(() -> Game.lines(b).equals("Connected / Wait for opponents move"), "session " + session + " connected");
                // b is waiting for the peer at this point, so this click places no mark; the board
                // check below confirms it.
                Game.click(b, 0);
                OutputStream out = peer.getOutputStream();
                // The digit '4' is the peer's move into cell 4, which b shows as an x.
                out.write('4');
                out.flush();
                Game.waitFor(() -> Game.board(b).equals("????x????") && Game.lines(b).equals("Connected / Your move"), "x on cell 4");
                Game.click(b, 0);
                // b's own move into cell 0 goes out to the peer as the single character '0'.
                assertEquals('0', peer.getInputStream().read());
                assertEquals("o???x????", Game.board(b));
            }
            // Closing the socket at the end of the try block ends the session on b.
            Game.waitFor(() -> Game.lines(b).equals("Disconnected / Local play enabled"), "session " + session + " ended");
            assertFalse("b listens again", portFree());
        }
        receive(b);
        assertEquals("New Game off Disconnect off Connect on Receive on ", menus(b));
        Game.waitFor(NetworkTest::portFree, "port 4442 freed");
    }

    @Test
    public void connectCancelOnlyClosesAndNobodyReceivingShowsTheError() {
        Dialog d = connect("localhost", "Cancel");
        Game.waitFor(() -> !d.isShowing(), "cancelled");
        assertEquals("Disconnected / Local play enabled", Game.lines(a));
        assertEquals("New Game off Disconnect off Connect on Receive on ", menus(a));

        // Nothing is listening now, so the attempt fails and an Error dialog shows two label
        // lines.
        connect("localhost", "Connect");
        Dialog error = Game.dialog("Error");
        assertEquals("Could not connect to address.\nAddress failure or not receiving.\n", Game.text(error));
        Game.press(error, "Ok");
        // The failed attempt finishes on the thread that pressed Connect, so the menus come back
        // only after the error dialog has closed.
        Game.waitFor(() -> Game.item(a, "Connect").isEnabled(), "menus back");
        assertEquals("New Game off Disconnect off Connect on Receive on ", menus(a));
        assertEquals("Disconnected / Local play enabled", Game.lines(a));
    }

    /** Connects a to b and plays until a, as X, wins on the top row. */
    private void aWins() {
        receive(b);
        connected("localhost");
        assertEquals("New Game off Disconnect on Connect off Receive off ", menus(a));
        assertEquals("New Game off Disconnect on Connect off Receive off ", menus(b));
        // Not b's turn yet, so the click is ignored; a, as X, then takes cells 0, 1 and 2 while b
        // takes 3 and 4, giving "xxxoo????".
        Game.click(b, 8);
        move(a, 0, b);
        Game.click(a, 1);
        assertEquals("each side waits for the other's move", "x????????", Game.board(a));
        move(b, 3, a);
        move(a, 1, b);
        move(b, 4, a);
        Game.click(a, 2);
        Game.waitFor(() -> Game.lines(b).equals("Connected / You lose!"), "b loses");
    }

    @Test
    public void connectThenMovesAlternateUntilTheWinnerSeesYouWinAndTheOtherYouLose() {
        aWins();
        assertEquals("Connected / You win!", Game.lines(a));
        assertEquals("xxxoo????", Game.board(a));
        assertEquals("xxxoo????", Game.board(b));
        assertTrue(Game.item(a, "New Game").isEnabled());
        assertTrue(Game.item(b, "New Game").isEnabled());
    }

    @Test
    public void newGameOverTheNetworkClearsBothBoardsAndTheOtherSideStarts() {
        aWins();
        // A right click on a's board after the game has ended starts a new game on both sides.
        Game.press(a, 100, 80, InputEvent.BUTTON3_MASK);
        // The gameend flag on b is read to check that b is ready for the new game.
        Game.waitFor(() -> Game.lines(b).equals("Connected / Your move") && !(Boolean) Game.field(b, "gameend"), "b starts");
        assertEquals("?????????", Game.board(a));
        assertEquals("?????????", Game.board(b));
        assertEquals("Connected / Wait for opponents move", Game.lines(a));
        assertFalse(Game.item(b, "New Game").isEnabled());
        move(b, 4, a);
        assertEquals("????o????", Game.board(a));
    }

    @Test
    public void disconnectPutsBothSidesBackAndTheReceiverTakesTheNextConnect() {
        receive(b);
        connected("localhost");
        move(a, 0, b);
        Game.pick(a, "Disconnect");
        assertEquals("Disconnected / Local play enabled", Game.lines(a));
        assertEquals("New Game off Disconnect off Connect on Receive on ", menus(a));
        Game.waitFor(() -> Game.lines(b).equals("Disconnected / Local play enabled"), "b disconnected");
        // After the peer leaves, b keeps Receive ticked and Connect disabled, because it is still
        // listening.
        assertEquals("New Game off Disconnect off Connect off Receive on ", menus(b));
        assertEquals("?????????", Game.board(b));

        // With nothing typed, Connect uses whatever the field already holds, and the wait in
        // connected needs that address to reach b.
        connected(null);
        // a moves first again, which shows the new session starts afresh.
        move(a, 4, b);
        assertEquals("Connected / Your move", Game.lines(b));
    }
}
