// Stand-in for the game's input event: the stand-in has no input device, so no event is ever made.
package com.fs.starfarer.api.input;

public class InputEventAPI {
}
