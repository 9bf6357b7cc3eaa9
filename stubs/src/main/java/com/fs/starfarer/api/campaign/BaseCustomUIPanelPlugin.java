// Stand-in for the game's BaseCustomUIPanelPlugin: the plugin that draws a custom panel and takes its input; the base does nothing (nothing is drawn here).
package com.fs.starfarer.api.campaign;

public class BaseCustomUIPanelPlugin {
}
