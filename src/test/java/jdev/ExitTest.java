/*
 * Moves three steps down the title menu and presses fire, then waits for the MIDlet to end: its
 * canvas stops being current and its exitRequested field reads true.
 */
package jdev;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() {
        SpriteMenuCanvas canvas = Game.title();
        for (int i = 0; i < 3; i++) Game.key(SpriteMenuCanvas.KEY_DOWN);
        Game.key(SpriteMenuCanvas.KEY_FIRE);
        Game.waitFor("the MIDlet to end", () -> Game.current() != canvas);
        assertNotSame(canvas, Game.current());
        assertTrue((Boolean) Game.get(canvas, "exitRequested"));
    }
}
