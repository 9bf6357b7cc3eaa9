// Stand-in for LazyLib's FastTrig: sine (here exact).
package org.lazywizard.lazylib;

public class FastTrig {
    public static double sin(double radians) {
        return Math.sin(radians);
    }
}
