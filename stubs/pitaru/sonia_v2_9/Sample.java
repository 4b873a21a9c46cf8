// Stand-in for the Sonia library, which no registry serves: a sample of 16-bit mono frames. It has no
// speakers to play on, so playing only moves the play position in real time.
package pitaru.sonia_v2_9;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class Sample {
    /** The sample played last, which Sonia.stop() stops. */
    static Sample playing;

    final short[] frames;
    private final int rate = Sonia.rate;
    private int startFrame, endFrame, position;
    private long startNanos;
    private boolean isPlaying;

    /** That many frames of silence, at the engine's rate. */
    public Sample(int numFrames) {
        frames = new short[numFrames];
    }

    public int getNumFrames() {
        return frames.length;
    }

    public float getRate() {
        return rate;
    }

    public synchronized void play(int startFrame, int endFrame) {
        this.startFrame = position = startFrame;
        this.endFrame = endFrame;
        startNanos = System.nanoTime();
        isPlaying = true;
        playing = this;
    }

    /** The play position: it runs from the start frame to the end frame at the sample's rate. */
    public synchronized int getCurrentFrame() {
        if (isPlaying) {
            position = (int) Math.min(endFrame, startFrame + (System.nanoTime() - startNanos) * rate / 1000000000L);
            isPlaying = position < endFrame;
        }
        return position;
    }

    public synchronized boolean isPlaying() {
        getCurrentFrame();
        return isPlaying;
    }

    public synchronized void stop() {
        getCurrentFrame();
        isPlaying = false;
    }

    /** Writes all the frames as a 16-bit mono PCM WAV file, name + ".wav", in the sketch folder. */
    public void saveFile(String name) {
        ByteBuffer bytes = ByteBuffer.allocate(frames.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        synchronized (LiveInput.class) {
            bytes.asShortBuffer().put(frames);
        }
        AudioFormat format = new AudioFormat(rate, 16, 1, true, false);
        try {
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes.array()), format, frames.length),
                    AudioFileFormat.Type.WAVE, new File(Sonia.sketch.sketchPath(name + ".wav")));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
