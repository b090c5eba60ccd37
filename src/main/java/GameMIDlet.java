import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Starts the game: one canvas, made current, with its frame loop on a thread of its own
public final class GameMIDlet extends MIDlet {

    private GameCanvas canvas;

    protected void startApp() {
        // startApp can run again after a pause; this keeps one canvas and one frame thread.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
