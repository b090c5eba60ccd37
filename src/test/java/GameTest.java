/*
 * Launches the game's MIDlet once in a headless MicroEmulator with a 240 x 320 screen, which all
 * the tap coordinates assume, and waits for state 1. Before each test the board is allowed to
 * settle, the shared statics in Constants and the menu cursor are reset, and the menu must finish
 * sliding in. Tests then call the canvas's pointer and key handlers directly on the test thread
 * while the canvas's own thread keeps drawing frames. Each result is checked either at once, for
 * handlers that change state synchronously, or by polling with await.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

// Runs the game's own MIDlet in MicroEmulator's headless mode and drives its canvas as the host does
public class GameTest {

    /**
     * Board right after Play, flattened row by row as fill and assertBoard index it: two 2s at row
     * 1, columns 0 and 1.
     */
    static final int[] NEW_GAME = {0, 0, 0, 0, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Alternating 2s and 4s with no empty cell and no equal neighbour in any row or column, so no
     * swipe can change it.
     */
    static final int[] NO_MOVES = {2, 4, 2, 4, 4, 2, 4, 2, 2, 4, 2, 4, 4, 2, 4, 2};
    /**
     * Text of each message the emulator reports, so tests can look for what the game asked the
     * host to open.
     */
    static final List<String> messages = new Vector<String>();

    @BeforeClass
    public static void startEmulator() throws Exception {
        Message.addListener((level, title, text, error) -> messages.add(text));
        // The system class loader makes the MIDlet's classes the same ones this test links
        // against, which the casts to GameCanvas and the reads of Constants rely on.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "GameMIDlet"});
        await("menu", () -> Constants.STATES == 1);
    }

    @Before
    public void toMenu() throws Exception {
        // A test that ends the MIDlet leaves the launcher current, so the game is started again.
        if (!(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet)) {
            restart();
        }
        // Lets a swipe still animating on the board (state 3) finish or stop before the state is
        // forced back to the menu.
        await("idle board", () -> Constants.STATES != 3 || screen().moveCount >= 4 || canvas().swipeDirection == 0);
        // These statics outlive each test in the one JVM, so they are put back to menu, sound on
        // and cursor on its first item.
        Constants.STATES = 1;
        Constants.SOUND = true;
        canvas().cursor = 1;
        // Taps use fixed coordinates, so tests begin only once the button and title offsets have
        // settled.
        awaitMenu();
    }

    @Test
    public void splashTurnsIntoMenu() throws Exception {
        restart();
        assertEquals(0, Constants.STATES);
        await("menu", () -> Constants.STATES == 1);
    }

    @Test
    public void menuByTouch() throws Exception {
        // (120, 176) is Play, the same tap newGame uses.
        tap(120, 176);
        assertEquals(3, Constants.STATES);
        assertBoard(NEW_GAME);
        assertEquals(0, canvas().score);
        // Each row holds the tap point of a menu item and the state it opens; (213, 308) then
        // returns to the menu.
        int[][] screens = {{120, 211, 7}, {120, 246, 16}, {26, 304, 4}};
        for (int[] item : screens) {
            toMenu();
            tap(item[0], item[1]);
            assertEquals(item[2], Constants.STATES);
            tap(213, 308);
            assertEquals(1, Constants.STATES);
        }
    }

    @Test
    public void menuByKeys() throws Exception {
        // The cursor starts at 1, so Up wraps to 4 and Down comes back to 1; a further Down and
        // Fire open state 7.
        key(Canvas.UP);
        assertEquals(4, canvas().cursor);
        key(Canvas.DOWN);
        assertEquals(1, canvas().cursor);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        assertEquals(7, Constants.STATES);
        // Raw key codes are sent as they are, since getKeyCode maps only game actions; in state 4,
        // two presses of -7 turn SOUND off.
        canvas().keyPressed(-7);
        assertEquals(1, Constants.STATES);
        canvas().keyPressed(-6);
        assertEquals(4, Constants.STATES);
        canvas().keyPressed(-7);
        canvas().keyPressed(-7);
        assertFalse(Constants.SOUND);
    }

    @Test
    public void movingByTouch() throws Exception {
        // At tutorial step 0 a right drag is ignored, while a left drag merges the two 2s and
        // scores 10.
        newGame(0);
        drag(200, 150, 60, 0);
        waitFrames();
        assertBoard(NEW_GAME);
        drag(200, 150, -60, 0);
        awaitSwipe();
        assertBoard(4, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        assertEquals(10, canvas().score);
        // Up is the next tutorial move, but this drag is shorter than the threshold
        drag(120, 250, 0, -10);
        waitFrames();
        assertBoard(4, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    @Test
    public void movingByKeys() throws Exception {
        newGame(0);
        key(Canvas.RIGHT);
        key(Canvas.UP);
        waitFrames();
        assertBoard(NEW_GAME);
        key(Canvas.LEFT);
        awaitSwipe();
        key(Canvas.UP);
        awaitSwipe();
        assertEquals(8, canvas().tiles[0][0].value);
        canvas().keyPressed(-7);
        assertBoard(NEW_GAME);
        key(Canvas.LEFT);
        awaitSwipe();
        assertEquals(10, canvas().score);
        tap(206, 304);
        assertBoard(NEW_GAME);
        assertEquals(0, canvas().score);
        tap(33, 304);
        assertEquals(1, Constants.STATES);
        newGame(2);
        canvas().keyPressed(-6);
        assertEquals(1, Constants.STATES);
    }

    @Test
    public void bestScoreIsSavedAndShown() throws Exception {
        newGame(2);
        // Zeroed so the 10 scored by the next swipe is a new best; restart keeps the record store,
        // so the value is read back.
        canvas().bestScore = 0;
        drag(200, 150, -60, 0);
        awaitSwipe();
        assertEquals(10, canvas().bestScore);
        restart();
        assertEquals(10, canvas().bestScore);
        await("menu", () -> Constants.STATES == 1);
        toMenu();
        tap(120, 246);
        assertEquals(16, Constants.STATES);
        // Two flat digit cells 12 px wide, the second 8 px along: 20 px of digit colour
        await("best score drawn", () -> digitPixels(160) == 20);
    }

    @Test
    public void gameOverWaitsBeforeItsButtons() throws Exception {
        // Tap point and the state each end-screen button leads to.
        int[][] buttons = {{33, 304, 1}, {206, 304, 3}};
        for (int[] button : buttons) {
            newGame(2);
            fill(NO_MOVES);
            // The swipe on a full board without moves enters state 8 at once, and taps do nothing
            // until overTimer passes 40.
            drag(200, 150, -60, 0);
            assertEquals(8, Constants.STATES);
            tap(button[0], button[1]);
            assertEquals(8, Constants.STATES);
            await("end screen shown", () -> canvas().overTimer > 40);
            tap(button[0], button[1]);
            assertEquals(button[2], Constants.STATES);
        }
        // A new game does not go on with the swipe that ended the last one
        waitFrames();
        assertBoard(NEW_GAME);
        assertEquals(0, canvas().score);
    }

    @Test
    public void mergingTo512WinsThat() throws Exception {
        newGame(2);
        // With selectedItem 0, merging two 256s into 512 reaches state 11.
        canvas().selectedItem = 0;
        fill(0, 0, 0, 0, 256, 256, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        drag(200, 150, -60, 0);
        await("win", () -> Constants.STATES == 11);
    }

    @Test
    public void targetScreen() throws Exception {
        // Key -6 from the menu opens state 4; Down and Fire there set selectedItem to 1, and the
        // taps at (120, 136), (40, 240) and (82, 240) follow.
        canvas().keyPressed(-6);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        assertEquals(1, canvas().selectedItem);
        tap(120, 136);
        assertEquals(2, canvas().selectedItem);
        tap(40, 240);
        assertEquals(9, Constants.STATES);
        tap(82, 240);
        assertEquals(7, Constants.STATES);
    }

    @Test
    public void storeAndSocialIconsAskTheHost() throws Exception {
        // Opens state 4, then taps the three icons; each must lead to an emulator message ending
        // in its address.
        tap(26, 304);
        tap(124, 240);
        tap(166, 240);
        tap(208, 240);
        String[] urls = {"http://store.ovi.com/publisher/Example%20Studio/", "https://www.facebook.com/ExampleStudio",
                "https://plus.google.com/100000000000000000000"};
        for (String url : urls) {
            await(url, () -> messages.stream().anyMatch(text -> text.endsWith(url)));
        }
    }

    @Test
    public void soundIconTogglesAndSoundKeepsPlaying() throws Exception {
        // (214, 304) flips SOUND each tap; a swipe with sound on must still complete.
        tap(214, 304);
        assertFalse(Constants.SOUND);
        tap(214, 304);
        assertTrue(Constants.SOUND);
        newGame(2);
        drag(200, 150, -60, 0);
        awaitSwipe();
        assertEquals(4, canvas().tiles[1][0].value);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        tap(120, 282);
        await("launcher", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
    }

    @Test
    public void swipeRules() throws Exception {
        // A tile merges at most once a swipe, and the tile spawned after a left move stays put
        newGame(2);
        // Every random choice takes its last option, so the spawned tile lands at row 3, column 3.
        Constants.random = new Random() {
            public int nextInt(int bound) {
                return bound - 1;
            }
        };
        // Four 2s swiped left give 4, 4 rather than 8 and score 20, two merges of 10 each.
        fill(2, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        drag(200, 150, -60, 0);
        awaitSwipe();
        waitFrames();
        Constants.random = new Random();
        assertEquals(20, canvas().score);
        assertEquals(4, canvas().tiles[0][0].value);
        assertEquals(4, canvas().tiles[0][1].value);
        assertTrue(canvas().tiles[3][3].value > 0);
        assertEquals(0, canvas().tiles[3][0].value);

        // No tile spawns when nothing moved
        fill(2, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        drag(200, 150, -60, 0);
        awaitSwipe();
        assertBoard(2, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    @Test
    public void hasMovesOnAFullBoard() throws Exception {
        newGame(2);
        // False for the checkerboard; true once an equal pair sits side by side (8, 8 in row 0) or
        // one above the other (the 8s in column 0, rows 2 and 3).
        fill(NO_MOVES);
        assertFalse(screen().hasMoves());
        fill(8, 8, 2, 4, 4, 2, 4, 2, 2, 4, 2, 4, 4, 2, 4, 2);
        assertTrue(screen().hasMoves());
        fill(2, 4, 2, 4, 4, 2, 4, 2, 8, 4, 2, 4, 8, 2, 4, 2);
        assertTrue(screen().hasMoves());
    }

    static GameCanvas canvas() {
        // Looked up on every call because restart puts a new canvas on the display.
        return (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static GameScreen screen() throws Exception {
        return (GameScreen) canvasField("game");
    }

    // A private field of the current canvas
    static Object canvasField(String name) throws Exception {
        // Reflection reaches the private fields game and offscreen.
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas());
    }

    // Starts the game again in the same emulator, so its record store stays
    static void restart() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet) {
            // initMIDlet(true) relaunches in the same emulator, so the record store written before
            // survives.
            canvas().exitApp();
        }
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        await("new canvas", () -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet && canvas() != null);
    }

    // Plays from the menu, with the tutorial at the given step
    static void newGame(int swipeCount) throws Exception {
        awaitMenu();
        tap(120, 176);
        // Sets the tutorial step; at 0 only the tutorial's next move is taken, while tests that
        // need free moves pass 2.
        canvas().swipeCount = swipeCount;
    }

    static void tap(int x, int y) {
        canvas().pointerPressed(x, y);
        canvas().pointerReleased(x, y);
    }

    static void drag(int x, int y, int dx, int dy) {
        // One drag event between press and release; 60 px passes the swipe threshold, 10 px does
        // not.
        canvas().pointerPressed(x, y);
        canvas().pointerDragged(x + dx, y + dy);
        canvas().pointerReleased(x + dx, y + dy);
    }

    static void key(int gameAction) {
        canvas().keyPressed(canvas().getKeyCode(gameAction));
    }

    static void fill(int... values) {
        for (int i = 0; i < values.length; i++) {
            // Cell i is row i / 4, column i % 4; only values change, not merged flags, and a
            // shorter argument list leaves the rest as they were.
            canvas().tiles[i / 4][i % 4].value = values[i];
        }
    }

    static void assertBoard(int... values) {
        int[] board = new int[16];
        for (int i = 0; i < board.length; i++) {
            board[i] = canvas().tiles[i / 4][i % 4].value;
        }
        assertArrayEquals(values, board);
    }

    static void awaitMenu() throws Exception {
        // Waits until the button and title offsets have slid into place.
        await("menu slid in", () -> screen().buttonOffset <= 0.0F && screen().titleOffset >= 0.0F);
    }

    static void awaitSwipe() throws Exception {
        // moveCount reaching 4 marks the end of a swipe's animation.
        await("swipe done", () -> screen().moveCount >= 4);
    }

    static void waitFrames() throws Exception {
        // More than 10 frames gives the canvas time to act on input it was going to act on.
        int start = screen().frame;
        await("frames", () -> screen().frame > start + 10);
    }

    // Pixels of the flat digit colour in one row of the frame the canvas last drew
    static int digitPixels(int y) throws Exception {
        int[] row = new int[240];
        ((Image) canvasField("offscreen")).getRGB(row, 0, 240, 0, y, 240, 1);
        int count = 0;
        for (int pixel : row) {
            // The mask drops alpha, so only the RGB colour is compared.
            if ((pixel & 0xFFFFFF) == 0x3C3228) {
                count++;
            }
        }
        return count;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void await(String what, Condition condition) throws Exception {
        // Fails with the awaited description after 10 s, polling every 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
