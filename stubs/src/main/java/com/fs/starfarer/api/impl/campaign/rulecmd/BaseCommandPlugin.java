// Stand-in for the game's BaseCommandPlugin: the base of the rule commands a rules.csv line runs by class name.
package com.fs.starfarer.api.impl.campaign.rulecmd;

import com.fs.starfarer.api.campaign.rules.CommandPlugin;

public abstract class BaseCommandPlugin implements CommandPlugin {
}
