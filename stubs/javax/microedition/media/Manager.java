/*
 * Stand-in for the phone's sound device, not a real one: MicroEmulator plays no AMR, so its
 * createPlayer returns null for the game's clips. This Manager reads the clip and returns a player
 * that goes through its realize, prefetch, start and stop states without making a sound. It must
 * stand before the microemulator jar on the class path.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.midp.media.BasicPlayer;

public final class Manager {

    /**
     * Accepts any type, where MMAPI throws MediaException for content it cannot play.
     */
    public static Player createPlayer(InputStream stream, final String type) throws IOException, MediaException {
        while (stream.read() != -1) {
        }
        stream.close();
        return new BasicPlayer() {
            public void realize() {
                if (getState() == UNREALIZED) {
                    setState(REALIZED);
                }
            }

            public void prefetch() {
                if (getState() == UNREALIZED || getState() == REALIZED) {
                    setState(PREFETCHED);
                }
            }

            public void close() {
                setState(CLOSED);
            }

            public String getContentType() {
                return type;
            }

            public Control getControl(String controlType) {
                return null;
            }

            public Control[] getControls() {
                return new Control[0];
            }
        };
    }
}
