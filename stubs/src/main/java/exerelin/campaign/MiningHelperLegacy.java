// Stand-in for Nexerelin's mining helper: the commodities that mining can yield, which other mods add to.
package exerelin.campaign;

import java.util.LinkedHashSet;
import java.util.Set;

public class MiningHelperLegacy {
    public static final Set<String> OUTPUT_COMMODITIES = new LinkedHashSet<>();
}
