// Stand-in for the game's input event: one key or mouse event of a frame; the stand-in has no mouse or key event device, so no frame has any.
package com.fs.starfarer.api.input;

public class InputEventAPI {
    private boolean shiftDown, lmbDown, rmbDown, consumed;
    private int keyUp = -1;

    public boolean isConsumed() {
        return consumed;
    }

    public boolean isShiftDown() {
        return shiftDown;
    }

    public boolean isLMBDownEvent() {
        return lmbDown;
    }

    public boolean isRMBDownEvent() {
        return rmbDown;
    }

    public boolean isKeyboardEvent() {
        return keyUp >= 0;
    }

    public boolean isKeyUpEvent() {
        return keyUp >= 0;
    }

    /** The key code of a keyboard event; -1 otherwise. */
    public int getEventValue() {
        return keyUp;
    }
}
