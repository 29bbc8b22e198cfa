/*
 * Starts the window through Game.start and checks its initial state: the title, a fixed 210 by 260
 * size that cannot be resized, the menus with each item's enabled state, an unticked Receive, the
 * board canvas as first component, an empty board, the opening status lines, and the four static
 * images with ico as the window icon.
 */
package net.zenlavo.nettictactoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.CheckboxMenuItem;
import java.awt.Dimension;
import java.awt.Menu;
import java.awt.MenuBar;

import org.junit.Test;

public class StartTest {
    @Test
    public void mainOpensTheWindowWithItsMenusBoardAndImages() {
        JavaNetTicTacToe g = Game.start();
        assertTrue(g.isShowing());
        assertEquals("JavaNetTicTacToe", g.getTitle());
        assertEquals(new Dimension(210, 260), g.getSize());
        assertFalse(g.isResizable());

        StringBuilder menus = new StringBuilder();
        MenuBar mb = g.getMenuBar();
        for (int m = 0; m < mb.getMenuCount(); m++) {
            Menu menu = mb.getMenu(m);
            menus.append(menu.getLabel()).append(':');
            for (int i = 0; i < menu.getItemCount(); i++)
                menus.append(' ').append(menu.getItem(i).getLabel()).append(menu.getItem(i).isEnabled() ? "" : "(off)");
            menus.append('\n');
        }
        // Separators appear as "-", and disabled items carry "(off)".
        assertEquals("File: New Game(off) About - Exit\nNetwork: Address Info - Disconnect(off) Connect - Receive\n", menus.toString());
        assertFalse(((CheckboxMenuItem) Game.item(g, "Receive")).getState());

        assertSame(Game.field(g, "ntttc"), g.getComponent(0));
        assertEquals("?????????", Game.board(g));
        assertEquals("Disconnected / Local play enabled", Game.lines(g));

        for (String image : new String[] {"ico", "ico32", "imgX", "imgO"})
            assertNotNull(image, Game.field(JavaNetTicTacToe.class, image));
        assertSame(Game.field(g, "ico"), g.getIconImage());
        g.dispose();
    }
}
