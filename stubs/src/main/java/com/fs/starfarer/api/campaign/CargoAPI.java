// Stand-in for the game's cargo: nothing the mod calls on it yet.
package com.fs.starfarer.api.campaign;

public class CargoAPI {
}
