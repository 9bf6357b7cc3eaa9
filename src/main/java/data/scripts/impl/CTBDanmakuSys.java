/*
 * Interface for loading a new action from a JSON file path.
 */
package data.scripts.impl;

import java.io.IOException;

import org.json.JSONException;

public interface CTBDanmakuSys {
    public void setNewAction(String JsonFilePath) throws JSONException, IOException;
}
