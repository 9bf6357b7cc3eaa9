// Stand-in for Nexerelin's string helper: a text of data/strings/strings.json by category and id, or the id where there is none.
package exerelin.utilities;

import com.fs.starfarer.api.Global;

public class StringHelper {
    public static String getString(String category, String id, boolean ucFirst) {
        String s;
        try {
            s = Global.getSettings().getString(category, id);
        } catch (RuntimeException e) {
            s = id;
        }
        return ucFirst && !s.isEmpty() ? Character.toUpperCase(s.charAt(0)) + s.substring(1) : s;
    }

    /** A text of the "general" category. */
    public static String getString(String id, boolean ucFirst) {
        return getString("general", id, ucFirst);
    }
}
