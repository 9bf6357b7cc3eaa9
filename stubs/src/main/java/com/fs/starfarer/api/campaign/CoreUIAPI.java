// Stand-in for the game's core UI (the trade, cargo and fleet screens); the stand-in shows none, so it holds nothing.
package com.fs.starfarer.api.campaign;

public class CoreUIAPI {
}
