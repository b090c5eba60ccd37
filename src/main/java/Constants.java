import java.util.Random;

// Screen size, current state and settings shared by the canvas and the board
public final class Constants {

    /**
     * Current screen size in pixels, presumably the canvas width and height.
     */
    static int WIDTH;
    static int HEIGHT;
    // Kept as float so pixel to unit conversions divide without truncating
    static float SCREEN_WIDTH;
    static float SCREEN_HEIGHT;
    static int STATES;
    static boolean SOUND = true;
    /**
     * Tests swap in a Random with fixed results to place spawned tiles.
     */
    static Random random = new Random();
}
