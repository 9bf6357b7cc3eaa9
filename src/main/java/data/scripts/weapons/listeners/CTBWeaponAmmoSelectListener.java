/*
 * Keeps a chosen ammo type for each cannon whose id is listed in a static table, and lets the
 * player cycle that choice with a configured key. getInstance finds the one listener on a ship or
 * attaches a new one. register adds a weapon at index 0. Each frame, advance moves the index on a
 * fresh key press for weapons in the selected group and shows the current choice in a player
 * status line. getType turns the index back into an ammo name, returning null for the default
 * "--".
 */
package data.scripts.weapons.listeners;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.WeaponGroupAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.loading.WeaponGroupType;

import data.scripts.CTBModPlugin;
import data.scripts.everyframe.CTBObjRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.input.Keyboard;

public class CTBWeaponAmmoSelectListener implements AdvanceableListener {

    /**
     * Maps a weapon id to its ordered ammo names. Every cannon id shares one list, so index 0 is
     * "--" and indexes 1 to 3 are AP, HE and AAHE.
     */
    private static final Map<String, List<String>> ammoMap = new HashMap<>();
    private static final String SPRITE = "graphics/icons/hullsys/ctb_hullsys_ammoselect.png";
    private final ShipAPI ship;

    /**
     * Returns the first listener of this class already on the ship. Only when createNew is true
     * does it attach a new one; otherwise a ship without one, or a null ship, gives null.
     */
    public static CTBWeaponAmmoSelectListener getInstance(ShipAPI ship, boolean createNew) {
        if (ship == null) {
            return null;
        }
        if (ship.hasListenerOfClass(CTBWeaponAmmoSelectListener.class)) {
            return ship.getListeners(CTBWeaponAmmoSelectListener.class).get(0);
        }
        if (createNew) {
            CTBWeaponAmmoSelectListener l = new CTBWeaponAmmoSelectListener(ship);
            ship.addListener(l);
            return l;
        }
        return null;
    }

    /**
     * For index 2 on "ctb_cannon_ST" this returns "HE". An unregistered weapon or index 0 gives
     * null.
     */
    public String getType(WeaponAPI weapon) {
        if (weapon != null && weapons.containsKey(weapon)) {
            int[] index = weapons.get(weapon);
            if (index[0] == 0) {
                return null;
            }
            String id = weapon.getId();
            if (ammoMap.containsKey(id)) {
                return ammoMap.get(id).get(index[0]);
            }
        }
        return null;
    }

    // selected ammo index per weapon, 0 means no special ammo
    Map<WeaponAPI, int[]> weapons = new HashMap<>();
    /**
     * A fixed key, so each frame's maintainStatusForPlayerShip call updates the same status line.
     */
    private static final Object STATUS_KEY = new Object();

    /**
     * Weapons whose id is missing from ammoMap are ignored, so advance can use ammoMap.get without
     * a null check. Registering the same weapon again resets its index to 0.
     */
    public void register(WeaponAPI weapon) {
        String id = weapon.getId();
        if (ammoMap.containsKey(id)) {
            weapons.put(weapon, new int[1]);
        }
    }

    public CTBWeaponAmmoSelectListener(ShipAPI ship) {
        this.ship = ship;
    }

    /**
     * Stays true while the select key is held, so one press advances the index once rather than
     * every frame.
     */
    private boolean pressed = false;

    @Override
    public void advance(float amount) {
        if (weapons.isEmpty()) {
            return;
        }
        boolean player = (Global.getCombatEngine().getPlayerShip() == ship);
        // An AI-piloted ship other than the player's counts as AI. The player ship on autopilot
        // counts as AI only when the mod setting asks for it. AI ships have their weapons forced
        // back to index 0.
        boolean AI = (ship.getShipAI() != null && (!player || CTBModPlugin.resetAmmoSelectWhenAutoPilot));
        boolean change = false;
        if (!pressed && Keyboard.isKeyDown(CTBModPlugin.cannonAmmoSelectKey)) {
            pressed = true;
            change = true;
        }
        for (WeaponAPI weapon : weapons.keySet()) {
            WeaponGroupAPI g = ship.getWeaponGroupFor(weapon);
            // Only weapons in the currently selected group are cycled or shown.
            if (g == null || ship.getSelectedGroupAPI() != g) {
                continue;
            }
            // In a linked group all weapons fire together, so each one cycles. Otherwise only the
            // group's active weapon does.
            if (g.getActiveWeapon() == weapon || g.getType() == WeaponGroupType.LINKED) {
                int[] index = weapons.get(weapon);
                if (AI) {
                    index[0] = 0;
                } else if (change) {
                    int i = index[0] + 1;
                    String id = weapon.getId();
                    List<String> list;
                    list = ammoMap.get(id);
                    // Wraps around, so from AAHE at 3 the next value 4 reaches the list size of 4
                    // and returns to 0.
                    if (i >= list.size()) {
                        i = 0;
                    }
                    index[0] = i;
                }
                if (player) {
                    String text = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBCannoAmmoSelect_02", false);
                    int i = index[0];
                    String id = weapon.getId();
                    List<String> list;
                    list = ammoMap.get(id);
                    // The ammo text key ends in the ammo name, for example
                    // "CTBCannoAmmoSelect_AmmoType_AP". The title is a format string filled in
                    // with the key's name.
                    text += CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBCannoAmmoSelect_AmmoType_" + list.get(i), false);
                    Global.getCombatEngine().maintainStatusForPlayerShip(
                            STATUS_KEY,
                            SPRITE,
                            String.format(
                            CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBCannoAmmoSelect_01", false),
                            Keyboard.getKeyName(CTBModPlugin.cannonAmmoSelectKey)),
                            text,
                            false);
                }
            }
        }
        // Runs after the loop and clears the held flag only once the key is released.
        if (!Keyboard.isKeyDown(CTBModPlugin.cannonAmmoSelectKey)) {
            pressed = false;
        }
    }

    static {
        List<String> cannonList = new ArrayList<>();
        cannonList.add("--");
        cannonList.add("AP");
        cannonList.add("HE");
        cannonList.add("AAHE");
        ammoMap.put("ctb_cannon_ST", cannonList);
        ammoMap.put("ctb_cannon_SL", cannonList);
        ammoMap.put("ctb_cannon_DT", cannonList);
        ammoMap.put("ctb_cannon_DL", cannonList);
        ammoMap.put("ctb_stationgun_TT", cannonList);
    }
}
