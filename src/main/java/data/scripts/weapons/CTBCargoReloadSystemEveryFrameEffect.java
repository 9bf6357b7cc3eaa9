package data.scripts.weapons;

/**
 * Reload system of the drone launchers: refills the weapon's ammo the way the base reload system
 * does, from its store or the ship's cargo as the weapon's reload data says. Subclasses call
 * advance only while they want more drones.
 */
public class CTBCargoReloadSystemEveryFrameEffect extends CTBBaseReloadSystemEveryFrameEffect {
}
