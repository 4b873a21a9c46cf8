// Stand-in for the Sonia library, which no registry serves. There is no microphone here: the live
// input is read from the 16-bit mono WAV file that the system property liveInput names, converted to
// the engine's rate and paced to real time; without it, and once the file has ended, the input is silence.
package pitaru.sonia_v2_9;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class LiveInput {
    static final int BLOCK = 512;
    private static volatile float level;
    private static Thread reader;
    private static Sample target;
    private static int nextFrame, lastFrame;

    public static void start() {
        String file = System.getProperty("liveInput");
        reader = new Thread(() -> read(file), "LiveInput");
        reader.setDaemon(true);
        reader.start();
    }

    static void stop() {
        if (reader != null) {
            reader.interrupt();
        }
    }

    /** The loudest absolute value of the latest block, from 0 to 1. */
    public static float getLevel() {
        return level;
    }

    /** From now on each block is written into the sample from startFrame on, up to lastFrame. */
    public static synchronized void startRec(Sample sample, int startFrame, int lastFrame) {
        target = sample;
        nextFrame = startFrame;
        LiveInput.lastFrame = lastFrame;
    }

    public static synchronized void stopRec(Sample sample) {
        if (target == sample) {
            target = null;
        }
    }

    private static synchronized void record(short[] block) {
        if (target != null) {
            int count = Math.min(block.length, lastFrame + 1 - nextFrame);
            System.arraycopy(block, 0, target.frames, nextFrame, count);
            nextFrame += count;
            if (nextFrame > lastFrame) {
                target = null;
            }
        }
    }

    private static void read(String file) {
        try (AudioInputStream in = file == null ? null : AudioSystem.getAudioInputStream(
                new AudioFormat(Sonia.rate, 16, 1, true, false), AudioSystem.getAudioInputStream(new File(file)))) {
            byte[] bytes = new byte[BLOCK * 2];
            long start = System.nanoTime();
            for (long blocks = 1; ; blocks++) {
                int read = in == null ? 0 : in.readNBytes(bytes, 0, bytes.length);
                Arrays.fill(bytes, read, bytes.length, (byte) 0);
                // A block is heard once the time it lasts has passed.
                TimeUnit.NANOSECONDS.sleep(start + (long) (blocks * BLOCK * 1e9 / Sonia.rate) - System.nanoTime());
                short[] block = new short[BLOCK];
                int loudest = 0;
                for (int i = 0; i < BLOCK; i++) {
                    block[i] = (short) (bytes[2 * i] & 0xff | bytes[2 * i + 1] << 8);
                    loudest = Math.max(loudest, Math.abs(block[i]));
                }
                level = loudest / 32768f;
                record(block);
            }
        } catch (InterruptedException e) {
            // Stopped: the input falls silent.
            level = 0;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
