/*
 * Tests drive the peakAudioRecorder5 sketch in one of two ways: they launch its window with
 * startWindow, or they set what setup() would set with startSound and then call its per-frame
 * methods through frames. The live input is a generated WAV of square waves, named by the
 * liveInput system property, which LiveInput reads at the engine's rate and paced to real time.
 * liveInput must therefore run before startSound or startWindow. Saved takes land in the temporary
 * folder, where savedWav finds them by their date-time name and level measures them.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import pitaru.sonia_v2_9.LiveInput;
import pitaru.sonia_v2_9.Sample;
import pitaru.sonia_v2_9.Sonia;
import processing.core.PApplet;

public class peakAudioRecorder5Test {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    peakAudioRecorder5 sketch = new peakAudioRecorder5();

    @After
    public void stopSound() {
        // LiveInput.start reads this property, so clearing it keeps one test's input out of the
        // next test.
        System.clearProperty("liveInput");
        Sonia.stop();
        if (sketch.frame != null) {
            sketch.dispose();
            sketch.frame.dispose();
        }
    }

    /** Makes the live input a WAV of square waves, 100 ms for each amplitude. */
    void liveInput(double... amplitudes) throws Exception {
        // Each amplitude gets 4410 frames, which is 100 ms at 44100 Hz, and each 16-bit mono frame
        // takes 2 bytes, so 8820 bytes per amplitude.
        ByteBuffer bytes = ByteBuffer.allocate(amplitudes.length * 8820).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < amplitudes.length * 4410; i++) {
            // Alternating signs make a square wave whose peak is amplitude times 32767; for
            // example, 0.5 gives ±16383, which level and LiveInput report as about 0.49997.
            bytes.putShort((short) (amplitudes[i / 4410] * (i % 2 == 0 ? 32767 : -32767)));
        }
        File wav = folder.newFile();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes.array()),
                new AudioFormat(44100, 16, 1, true, false), amplitudes.length * 4410), AudioFileFormat.Type.WAVE, wav);
        // Set as a path because LiveInput reads it once, when the sound starts.
        System.setProperty("liveInput", wav.getPath());
    }

    /** Starts the sketch in its OpenGL window, as main() does, and waits for its frames. */
    void startWindow() throws InterruptedException {
        // On other architectures the test is skipped, not failed.
        Assume.assumeTrue("JOGL 2.1.5 has natives for x86-64 only", System.getProperty("os.arch").equals("amd64"));
        // Pointing the sketch path at the temporary folder means data/config.xml is read from
        // there and saved WAVs land there.
        PApplet.runSketch(new String[] {"--sketch-path=" + folder.getRoot(), "peakAudioRecorder5"}, sketch);
        // Waits up to 300 × 100 ms = 30 s, so that setup() has finished and draw() has run.
        for (int i = 0; i < 300 && sketch.frameCount < 10; i++) {
            Thread.sleep(100);
        }
        assertTrue(sketch.frameCount >= 10);
    }

    /** Silence, loud from one 100 ms step to another. */
    static double[] burst(int length, int from, int to, double amplitude) {
        double[] amplitudes = new double[length];
        // from is inclusive and to exclusive, so burst(40, 3, 9, 0.5) is loud from 300 ms to 900
        // ms of a 4 s input.
        Arrays.fill(amplitudes, from, to, amplitude);
        return amplitudes;
    }

    /** Sets what setup() sets, without the window: half a second of level buffer, a 300 ms minimum take. */
    void startSound(int sec) {
        sketch.sketchPath = folder.getRoot().getPath();
        // Must precede new Sample and LiveInput.start, because both take Sonia.rate when they are
        // made or started.
        Sonia.start(sketch, 44100);
        sketch.sec = sec;
        sketch.totalFrames = sec * 44100;
        sketch.sam = new Sample(sketch.totalFrames);
        sketch.lvlArr = new float[30];
        sketch.lvlThreshold = 0.3f;
        sketch.myDelay = 300;
        LiveInput.start();
    }

    /** Runs what draw() runs each frame, for the given time. */
    void frames(int millis) throws InterruptedException {
        // One pass every 16 ms or more, with levels analysed before the peak check, as a frame
        // loop would do.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(16)) {
            sketch.analizeLevels();
            sketch.detectPeak();
        }
    }

    void press(char key) {
        sketch.key = key;
        sketch.keyPressed();
    }

    /** The one WAV that the sketch saved, named by the date and time. */
    File savedWav() {
        File[] saved = folder.getRoot().listFiles((dir, name) -> name.matches("\\d+_\\d+_\\d+at\\d+_\\d+_\\d+\\.wav"));
        // Each test that calls this expects exactly one saved file.
        assertEquals(1, saved.length);
        return saved[0];
    }

    /** The loudest of 100 frames of a saved WAV, from the given frame on, from 0 to 1. */
    static float level(File wav, int frame) throws Exception {
        // The decoded stream has no header, so frame i sits at byte 2i.
        ByteBuffer bytes = ByteBuffer.wrap(AudioSystem.getAudioInputStream(wav).readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
        int loudest = 0;
        for (int i = frame; i < frame + 100; i++) {
            loudest = Math.max(loudest, Math.abs(bytes.getShort(2 * i)));
        }
        return loudest / 32768f;
    }

    @Test
    public void startsWithTheShippedSettings() throws Exception {
        startWindow();
        assertEquals(20, sketch.sec);
        assertEquals(44100, sketch.samplingRate);
        assertEquals(2, sketch.lvlBufDuration);
        assertEquals(0.3f, sketch.lvlThreshold, 0);
        assertEquals(120, sketch.lvlArr.length);
        assertNotNull(sketch.font);
    }

    @Test
    public void keepsSettingsWithinRange() throws Exception {
        Files.writeString(new File(folder.newFolder("data"), "config.xml").toPath(), "<c><s sampleDuration=\"1\" "
                + "samplingRate=\"22050\" volumeAnalysisBufferDuration=\"1\" volumeAnalisysThreshold=\"2\"/></c>");
        startWindow();
        // sampleDuration 1 is raised to 3 and threshold 2 is lowered to 1.
        assertEquals(3, sketch.sec);
        assertEquals(1, sketch.lvlThreshold, 0);
        // Frames are counted at the configured rate, as the sample's length is.
        assertEquals(sketch.sam.getNumFrames(), sketch.millis2Frames(sketch.sec * 1000), 0);
    }

    @Test
    public void startsWithTheShippedSettingsWhenTheFileCantBeRead() throws Exception {
        Files.writeString(new File(folder.newFolder("data"), "config.xml").toPath(), "not xml");
        startWindow();
        assertEquals(20, sketch.sec);
        assertEquals(120, sketch.lvlArr.length);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void closingTheWindowStopsTheSoundEngine() throws Exception {
        // Snapshots the JVM's registered shutdown hooks by reflection, so that only hooks added by
        // the sketch are run below.
        Field field = Class.forName("java.lang.ApplicationShutdownHooks").getDeclaredField("hooks");
        field.setAccessible(true);
        Map<Thread, Thread> hooks = (Map<Thread, Thread>) field.get(null);
        Set<Thread> before = new HashSet<>(hooks.keySet());
        liveInput(burst(100, 0, 100, 0.5));
        startWindow();
        sketch.sam.play(0, sketch.totalFrames);
        // Confirms the input is live before the window closes.
        assertEquals(0.5, LiveInput.getLevel(), 0.01);
        // Closing the window exits the program, which runs the hooks.
        for (Thread hook : new HashSet<>(hooks.keySet())) {
            if (!before.contains(hook)) {
                // Removed before running, so the hook doesn't run a second time when the JVM
                // exits.
                Runtime.getRuntime().removeShutdownHook(hook);
                hook.run();
            }
        }
        // Gives the reader thread time to see its interrupt and set the level to 0.
        Thread.sleep(100);
        assertEquals(0, LiveInput.getLevel(), 0);
        assertFalse(sketch.sam.isPlaying());
    }

    @Test
    public void levelBufferAndItsMeanFollowTheInput() throws Exception {
        liveInput(burst(10, 0, 10, 0.25));
        startSound(3);
        frames(800);
        assertEquals(0.5, sketch.lvlArr[0], 0.001);
        assertEquals(0.5, sketch.lvlMedia, 0.001);
        // The 1 s input has ended by now, so about a second of silence fills the 30-entry buffer
        // with zeros.
        frames(1000);
        assertEquals(0, sketch.lvlArr[0], 0);
        assertEquals(0, sketch.lvlMedia, 0);
    }

    @Test
    public void peaksRecordTakesThatAppend() throws Exception {
        // Loud at 0.5 from 300 to 900 ms, then at 0.75 from 2400 to 3000 ms.
        double[] input = burst(40, 3, 9, 0.5);
        Arrays.fill(input, 24, 30, 0.75);
        liveInput(input);
        startSound(3);
        frames(600);
        assertTrue(sketch.recording);
        frames(1200);
        assertFalse(sketch.recording);
        int firstTake = sketch.totRecTime;
        // The first take covers the 600 ms burst plus the 300 ms minimum, give or take frame
        // timing.
        assertTrue(firstTake > 600 && firstTake < 1200);
        frames(1800);
        assertFalse(sketch.recording);
        assertTrue(sketch.totRecTime > firstTake + 600);
        press('s');
        // Frame 2205 is 50 ms into the file, inside the first take.
        assertEquals(0.5, level(savedWav(), 2205), 0.01);
        // The second take is appended right after the first: its start frame plus 4410 frames is
        // 100 ms into the 0.75 burst.
        assertEquals(0.75, level(savedWav(), (int) sketch.millis2Frames(firstTake) + 4410), 0.01);
    }

    @Test
    public void aFullSampleIsSavedAndReplaced() throws Exception {
        // The burst lasts 1.5 s, longer than the 1 s sample, so the sample fills while recording.
        liveInput(burst(20, 2, 17, 0.5));
        startSound(1);
        Sample full = sketch.sam;
        frames(1600);
        // A full sample is saved and a new empty one takes its place.
        assertNotSame(full, sketch.sam);
        assertEquals(0, sketch.totRecTime);
        assertFalse(sketch.recording);
        assertEquals(0.5, level(savedWav(), 2205), 0.01);
    }

    @Test
    public void keyPPlaysWhatWasRecorded() throws Exception {
        startSound(3);
        press('p');
        assertEquals("CAN'T PLAY, SAMPLE IS EMPTY!", sketch.msg);
        assertFalse(sketch.sam.isPlaying());
        // 200 ms at 44100 Hz is 8820 frames, which is where playback stops once the 400 ms wait
        // has passed.
        sketch.totRecTime = 200;
        press('p');
        assertTrue(sketch.sam.isPlaying());
        Thread.sleep(400);
        assertFalse(sketch.sam.isPlaying());
        assertEquals(8820, sketch.sam.getCurrentFrame());
    }

    @Test
    public void keySStopsRecordingAndSavesTheWholeSample() throws Exception {
        liveInput(burst(10, 0, 10, 0.5));
        startSound(3);
        frames(500);
        assertTrue(sketch.recording);
        press('s');
        assertFalse(sketch.recording);
        assertTrue(sketch.totRecTime > 400);
        // The file holds the whole 3 s sample, not just the recorded part.
        assertEquals(3 * 44100, AudioSystem.getAudioInputStream(savedWav()).getFrameLength());
        assertEquals(0.5, level(savedWav(), 2205), 0.01);
    }
}
