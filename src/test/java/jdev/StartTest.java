/*
 * Starts the MIDlet through Game and checks that its canvas is the current displayable and shown
 * in the emulator.
 */
package jdev;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletShowsItsCanvasInTheEmulator() {
        SpriteMenuCanvas canvas = Game.start();
        assertSame(canvas, Game.current());
        assertTrue(canvas.isShown());
    }
}
