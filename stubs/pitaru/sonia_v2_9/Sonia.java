// Stand-in for the Sonia library, which no registry serves: starts and stops the sound engine.
package pitaru.sonia_v2_9;

import processing.core.PApplet;

public class Sonia {
    /** The sketch whose folder samples are saved into. */
    static PApplet sketch;
    /** The engine's frames per second: the live input is heard and samples are made at this rate. */
    static int rate;

    public static void start(PApplet sketch, int rate) {
        Sonia.sketch = sketch;
        Sonia.rate = rate;
    }

    /** Stops the live input and any playback. */
    public static void stop() {
        LiveInput.stop();
        if (Sample.playing != null) {
            Sample.playing.stop();
        }
    }
}
