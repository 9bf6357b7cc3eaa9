/*
 * Empty class with no fields or methods.
 */
package data.hullmods.factory;

public class CTBRepairDroneUnitObj {
}
