/*
 * Records microphone input into a fixed-length buffer, starting a segment when the live level
 * rises above the recent average by a threshold. A segment stops once a minimum time has passed
 * and the average falls below 0.5. setup reads settings from XML, starts the sound engine and
 * sizes the buffer and level history; each draw frame then averages levels, checks for a peak and
 * redraws. Segments are appended one after another at the offset given by the accumulated
 * totRecTime. Keys save or play the recorded span, and filling the whole duration saves the buffer
 * and starts a fresh one.
 */
import pitaru.sonia_v2_9.LiveInput;
import pitaru.sonia_v2_9.Sample;
import pitaru.sonia_v2_9.Sonia;

import processing.core.PApplet;
import processing.core.PFont;

import proxml.InvalidDocumentException;
import proxml.XMLElement;
import proxml.XMLInOut;

public class peakAudioRecorder5 extends PApplet {

    // TODO: clean up and struct up.
    // manage possible midi signal as audio signal (example keyboard connected to the line - in)
    // smart algorhythm for stop record (cut silence without using the volume analysis of the voice)



    int fps;
    PFont font;

    // SOUND OBJECT
    Sample sam;

    // SAMPLE
    int sec , totalFrames;
    int samplingRate;
    boolean recording,playing;
    /**
     * Milliseconds of all finished segments; it gates new recording, sets the next segment's start
     * frame and bounds playback.
     */
    int totRecTime;
    /**
     * recTime counts milliseconds since the current segment began and is only updated while
     * recording; stopRecord folds it into totRecTime.
     */
    float recTime, currRecFrameNorm, totRecFrameNorm,samX, samY, samW, samH,currFrameNorm ;

    // LEVEL DETECTION
    float lvl;                               // LIVE VOLUME LEVEL
    /**
     * Rolling history of doubled input levels, one per frame, oldest at index 0.
     */
    float[] lvlArr;
    int lvlBufDuration;                     // VOLUME ANALYSIS DURATION (buffer to obtain level media for the volume threshold
    int lvlArrRes;
    float lvlMedia;                         // MEDIA OF VOLUME LEVELS POSSED IN LEVEL ARRAY (values of the lvlBufDuration)
    boolean peakDetected;
    /**
     * Added to lvlMedia; the live level must exceed that sum to start recording.
     */
    float lvlThreshold;

    // SYSTEM TIME AND TIMER
    int myDelay,delayStartTime;
    /**
     * doDelay blocks new peak checks for myDelay ms after a start; minRecTimePassed then enables
     * the stop-on-quiet test.
     */
    boolean doDelay,minRecTimePassed;

    // MESSAGING SYSTEM
    String msg;

    //CONFIG FILE
    XMLElement config;
    XMLInOut xmlInterface;

    public void setup() {
        size(400,400,"processing.opengl.PGraphicsOpenGL");
        background(90);
        fps = 60;
        frameRate(fps);
        noStroke();

        font = loadFont("f.vlw");
        textFont(font,10);

        // LOAD CONFIG FILE
        try { // load from default
            xmlInterface = new XMLInOut(this);
            // Settings come from the attributes of the first child element; sec is clamped to
            // 3..3600 seconds and the threshold to 0..1.
            config = xmlInterface.loadElementFrom("config.xml");
            sec = constrain(config.getChild(0).getIntAttribute("sampleDuration"), 3, 3600);
            samplingRate = config.getChild(0).getIntAttribute("samplingRate");
            lvlBufDuration = config.getChild(0).getIntAttribute("volumeAnalysisBufferDuration");
            lvlThreshold = constrain(config.getChild(0).getFloatAttribute("volumeAnalisysThreshold"),0,1);
        } catch (InvalidDocumentException e) {
            println("File does not exist");
            // Without a file that can be read, the shipped settings are used.
            sec = 20;
            samplingRate = 44100;
            lvlBufDuration = 2;
            lvlThreshold = 0.3f;
        }

        // SOUND
        Sonia.start(this, samplingRate);
        LiveInput.start();//get live access to mic
        // Closing the window exits without calling stop(), so stop() runs as the program shuts down.
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop));

        // DEFINE SAMPLE
        totalFrames = sec*samplingRate;
        // totalFrames is sec*samplingRate, so the defaults give 20*44100 = 882000 frames;
        // resetSample later replaces sam with one of the same size.
        sam = new Sample(totalFrames);
        recording = false;
        // Centres the bars horizontally: a 400-pixel window gives samX 100, samW 200 and samY 195.
        samX = width*0.5f-width*0.25f;
        samH = 10;
        samY = height*0.5f - samH*0.5f;
        samW = width*0.5f;

        // LEVEL AREA DATA
        lvlArrRes = lvlBufDuration*fps;
        // One slot per frame at the target fps, so 2 s at 60 fps gives 120 entries; lvlBufDuration
        // must be at least 1 so the array has a last slot.
        lvlArr = new float[lvlArrRes];
        peakDetected = false;

        // SET TIMER
        myDelay = 3000;
        doDelay = false;

        msg = "System messages";
    }



    public void draw() {

        background(80);

        // Averaging runs before detectPeak so the peak test compares against a mean that already
        // includes this frame.
        analizeLevels();
        detectPeak();
        visualizeLevels();
        visualizeSample();

        // SYSTEM MESSAGES
        fill(40);
        rect(0,height-15,width,15);
        fill(255);
        text(msg, 10, height-4);

        fill(40);
        rect(0,0,width,15);
        fill(128);
        text("proceduralSampler - v0.4", width - 10 - textWidth("proceduralSampler - v0.5"), 12);
        fill(255);
        text("SAMPLE DURATION : " + sec + " sec" , 10, 30);
        text("SAMPLING RATE : " + samplingRate + " frames/sec" , 10, 40);
        text("VOLUME ANALYSIS BUFFER DURATION : " + lvlBufDuration + " sec" , 10, 50);
        // Shows the threshold as a percentage, e.g. 0.3 prints as 30.0%.
        text("VOLUME ANALYSIS THRESHOLD : " + lvlThreshold*100 + '%' , 10, 60);

    }


    // CLEANUP SOUND ENGINE AHEN EXIT THE PROGRAM
    public void stop() {
        Sonia.stop();
        super.stop();
    }

    /**
     * Other keys are ignored.
     */
    public void keyPressed() {
       if(key == 's'){
           saveSample();
       }
       else if(key == 'p'){
           playSample();
       }
    }

    /**
     * Drops the oldest level, appends the current one and recomputes the mean in lvlMedia.
     */
    public void analizeLevels(){




        // SHIFT LEVELS IN THE ARRAY
        for(int i = 0 ; i < lvlArr.length - 1 ; i++){
            lvlArr[i] = lvlArr[i+1];

        }

        // SAVE LEVEL IN THE ARRAY
        lvlArr[lvlArr.length-1] = (LiveInput.getLevel()*2);

        // CALCULATE LEVELS MEDIA
        lvlMedia = 0;
        // The division runs on the last pass by i+1, the array length, giving the mean: 120
        // entries summing 24 give 0.2. Until the history fills, the initial zeros pull the mean
        // down.
        for(int i = 0 ; i < lvlArr.length ; i++){
            lvlMedia += lvlArr[i];
            if(i == lvlArr.length -1){
                lvlMedia /= i + 1;
            }
        }


    }

    public void detectPeak() {
        // WRITE RECORDING AUDIO INTO SAMPLE
        lvl = (LiveInput.getLevel()*2);

        // NOTE: use buffer to establish lgical threshold, if level is u sethat value as threshold



        if(!doDelay ){
            if(totRecTime < sec*1000 ) {
                // With a mean of 0.2 and threshold 0.3, a level above 0.5 starts a segment.
                if(lvl > lvlMedia + lvlThreshold) { // PEAK DETECTED DETECTED - LEVEL VALUE HIGHER THAN VOLUME MEDIA

                    if(!recording){
                        msg = "RECORD!";
                        doDelay = true;
                        delayStartTime = millis();
                        minRecTimePassed = false;
                        // The segment starts where earlier ones ended: 1500 ms at 44100 Hz gives
                        // frame 66150. It is armed to the buffer's last frame and ended by
                        // stopRecord.
                        int startFrame = (int)millis2Frames(totRecTime);
                        int lastFrame = sam.getNumFrames()-1;
                        recordSample(startFrame,lastFrame);
                    }
                }
            }
        }

        if(doDelay && millis() >= delayStartTime + myDelay){
            msg = "min rec time passed, if levels media < .5 stop recording";
            minRecTimePassed = true;
            doDelay = false;
        }

        if(recording) {
            // Measured from delayStartTime, which is also when the segment began.
            recTime = (millis() - delayStartTime) ;
            msg = "Recording time: " + recTime;
            // Once this segment would reach the full duration, recording stops and resetSample
            // saves and replaces the buffer.
            if(totRecTime + recTime < sec*1000 ) {
                if(minRecTimePassed) {
                    // A mean of exactly 0.5 neither stops recording nor changes the message.
                    if(lvlMedia < 0.5f){
                        stopRecord();
                        msg = "VOLUME MEDIA < .5 - RECORDING STOPPED";
                    } else if(lvlMedia > 0.5f){
                        msg = "VOLUME MEDIA > .5 - GOING ON RECORDING! " + recTime;
                    }
                }
            } else {
                stopRecord();
                resetSample();
                msg = "SAMPLE DURATION REACHED - RECORDING STOPPED , RESETTING SAMPLE";
            }
        }
    }

    public void recordSample(int startFrame, int lastFrame) {
        LiveInput.startRec(sam,startFrame, lastFrame);
        recording = true;
        msg = "RECORDING - startFrame: " + startFrame + " lastFrame : " + lastFrame;
    }

    public void stopRecord() {
        // The guard keeps repeated calls, e.g. from saveSample, from adding recTime twice.
        if(recording) {
            LiveInput.stopRec(sam);
            // The compound assignment truncates the float sum back to whole milliseconds.
            totRecTime += recTime;
            recTime = 0;
            msg = "TOTAL REC TIME: " + totRecTime;
            recording = false;
        }
    }

    public void stopPlay() {
        if(playing) {
            sam.stop();
            playing = false;
        }
    }

    public void playSample() {

        if(totRecTime > 0) {
            stopPlay();
            // Plays from frame 0 to the frame matching totRecTime, clamped to the buffer's last
            // index.
            int endFrame = constrain((int) millis2Frames(totRecTime), 0, totalFrames-1);
            sam.play(0,endFrame);
            playing = true;
            msg = "PLAYING from 0 to " + totRecTime + " ms";
        } else {
            msg = "CAN'T PLAY, SAMPLE IS EMPTY!";
        }
    }

    public void saveSample() {
        stopPlay();
        stopRecord();
        // The file name joins the current day, month, year, hour, minute and second with
        // underscores.
        sam.saveFile("" + day() + '_' + month() + '_' + year() + "at" + hour() + '_' + minute() + '_' + second());
        msg = "SAVING .WAV FILE";
    }

    public void visualizeLevels() {
        // VISUALIZE LEVELS ON THE GRAPH
        stroke(255);
        for(int i = 0 ; i < lvlArr.length ; i++ ){

            // Normalised position 0..1 across the bar; with 120 entries, i = 60 gives about 0.504.
            float arrPos = (float)i/(lvlArr.length-1);

            if(i< lvlArr.length -1){
                float x = samX + (arrPos*(samW-1));
                // Levels are scaled by 64 pixels and drawn upward from 4 pixels above the bar.
                float y1 = (samY-4)-(lvlArr[i]*64);
                float y2 = (samY-4)-(lvlArr[i+1]*64);

                stroke(0,128,255);
                line(x,y1,x,y2);
            }

            // VISUALIZE VOLUME LINE
            float x = samX + (arrPos*(samW-1));
            float y1 = (samY-4);
            float y2 = (samY-4)-(lvlArr[i]*64);

            stroke(255);
            line(x,y1,x,y2);

        }

        // VISUALIZE VOLUME MEDIA
        stroke(0,128,255);
        float startX = samX;
        // The mean uses the same 64-pixel scale as the level lines.
        float y = (samY-lvlMedia*64)-4;
        float endX = samX+samW;
        line(startX,y,endX,y);

        fill(255);
        text("VOLUME MEDIA", endX+6 , (int)y+3);

    }

    public void visualizeSample(){
        // VISUALIZE SAMPLE INCREMENT
        noStroke();
        fill(50);
        rect( samX, samY, samW, samH);
        // Playback progress as a fraction of the buffer's frames.
        currFrameNorm = (float)sam.getCurrentFrame()/sam.getNumFrames();
        fill(0, 200, 50);
        rect(samX + 1, samY + 1, currFrameNorm*(samW-2), samH-2);

        String playState;
        if(sam.isPlaying()) {
            playState = "PLAYING";
        } else {
            playState = "PLAYED";
        }

        text(playState, samX - textWidth(playState)-6, samY + 8);

        // VISUALIZE RECORDING INCREMENT
        fill(50);
        rect( samX, samY + samH + 2, samW, samH);

        // The current segment is drawn in orange after the red total; 5000 ms of a 20 s buffer is
        // 0.25, or 49.5 pixels on a 200-pixel bar.
        currRecFrameNorm  = millis2Frames(recTime)/sam.getNumFrames();
        totRecFrameNorm = millis2Frames(totRecTime)/sam.getNumFrames();
        String recState;
        fill(200, 0, 0);
        rect(samX + 1, samY+samH+3, totRecFrameNorm*(samW-2), samH-2);
        fill(255, 128, 0);
        rect(samX + (totRecFrameNorm*(samW-2)) + 1, samY+samH+3, (currRecFrameNorm)*(samW-2), samH-2);
        if(recording) {
            fill(255, 128, 0);
            recState = "RECORDING";
        } else {
            fill(200, 0, 0);
            recState = "RECORDED";
        }
        text(recState, samX - textWidth(recState)-6, samY + samH  + 11);
    }

    public float millis2Frames(float millis) {
        // Converts with the sample's own rate: 500 ms at 44100 Hz is 22050 frames.
        return (millis/1000) * sam.getRate();
    }

    public void resetSample() {
        // The buffer is written out before being replaced, and saveSample has already stopped
        // recording and playback.
        saveSample();
        msg = "RESETTING SAMPLE, SAVING .WAV FILE";
        sam = new Sample(totalFrames);
        recording = false;
        playing = false;
        totRecTime = 0;

    }

    public static void main(String[] args) {
        // Launches the sketch by its class name.
        PApplet.main(new String[]{"peakAudioRecorder5"});
    }

}
