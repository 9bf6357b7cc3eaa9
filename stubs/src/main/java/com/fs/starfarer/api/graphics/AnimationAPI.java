// Stand-in for the game's weapon animation (renderer): the frame shown and its alpha; plays by itself until paused.
package com.fs.starfarer.api.graphics;

public class AnimationAPI {
    private final int numFrames;
    private final float frameRate;
    private float time;
    private int frame;
    private boolean paused;
    private float alphaMult = 1f;

    public AnimationAPI(int numFrames, float frameRate) {
        this.numFrames = numFrames;
        this.frameRate = frameRate;
    }

    public float getFrameRate() {
        return frameRate;
    }

    public int getNumFrames() {
        return numFrames;
    }

    public int getFrame() {
        return frame;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void pause() {
        paused = true;
    }

    public float getAlphaMult() {
        return alphaMult;
    }

    public void setAlphaMult(float alphaMult) {
        this.alphaMult = alphaMult;
    }

    /** Host side: one frame; a playing animation moves on at its frame rate. */
    public void advance(float amount) {
        if (paused || numFrames == 0) return;
        time += amount * frameRate;
        frame = (int) time % numFrames;
    }
}
