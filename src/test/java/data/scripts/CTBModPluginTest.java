package data.scripts;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CTBModPluginTest {
    @Test
    void applicationLoadReadsTheSettingsAndDetectsOptionalMods() throws Exception {
        host.TestHost.combat("MagicLib", "CjyToyBoxPlusDev");
        assertTrue(CTBModPlugin.hasMagicLib);
        assertFalse(CTBModPlugin.hasShaderLib);
        assertEquals("CjyToyBoxPlusDev", CTBModPlugin.getModId());
        assertEquals("mode1", CTBModPlugin.officerHireMode);
        assertEquals(47, CTBModPlugin.cannonAmmoSelectKey);
        assertEquals(2, CTBModPlugin.ctb_ref_station_num.get("independent"));

        host.TestHost.combat("BoxUtil");
        assertFalse(CTBModPlugin.hasMagicLib);
        assertTrue(CTBModPlugin.shaderId > 0);
        assertEquals("CjyToyBoxPlus", CTBModPlugin.getModId());
    }
}
