// Stand-in for the game's VariantSource: where a variant comes from (a stock one from the files, or one refitted by hand).
package com.fs.starfarer.api.loading;

public enum VariantSource {
    STOCK, REFIT
}
