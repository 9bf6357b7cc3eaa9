// Stand-in for the game's FireBest: runs the best row of data/campaign/rules.csv for a trigger, the one with the most conditions among those whose conditions hold; also the rule engine FireAll shares, and the script line "FireBest Trigger".
package com.fs.starfarer.api.impl.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.rules.CommandPlugin;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.util.Misc;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class FireBest extends BaseCommandPlugin {
    private static final String PACKAGE = "com.fs.starfarer.api.impl.campaign.rulecmd";
    private static Map<String, String> commands;

    /** As a script line: "FireBest Trigger". */
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
        return fire(ruleId, dialog, memoryMap, params.get(0).getString(memoryMap));
    }

    public static boolean fire(String ruleId, InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap, String trigger) {
        JSONObject best = null;
        for (JSONObject row : matching(trigger, dialog, memoryMap)) {
            if (best == null || lines(row, "conditions").size() > lines(best, "conditions").size()) best = row;
        }
        if (best == null) return false;
        if (!lines(best, "options").isEmpty()) dialog.getOptionPanel().clearOptions();
        run(best, dialog, memoryMap);
        return true;
    }

    /** The rows of the trigger whose conditions hold, in file order. */
    static List<JSONObject> matching(String trigger, InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        List<JSONObject> out = new ArrayList<>();
        MemoryAPI player = memoryMap.get("player");
        if (player != null) player.set("$credits", Global.getSector().getPlayerFleet().getCargo().getCredits().get());
        JSONArray rows;
        try {
            rows = Global.getSettings().getMergedSpreadsheetDataForMod("id", "data/campaign/rules.csv", null);
        } catch (IOException e) {
            return out;
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (!row.optString("trigger").trim().equals(trigger)) continue;
            boolean all = true;
            for (String c : lines(row, "conditions")) if (all) all = holds(c, row.optString("id"), dialog, memoryMap);
            if (all) out.add(row);
        }
        return out;
    }

    /**
     * A row's options ("id:text") go to the option panel (the caller has cleared it: a row with
     * options makes the menu), then its script lines run ("$key = value", "unset $key" or a
     * command), then its text goes to the text panel.
     */
    static void run(JSONObject row, InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        for (String option : lines(row, "options")) {
            int colon = option.indexOf(':');
            dialog.getOptionPanel().addOption(option.substring(colon + 1).trim(), option.substring(0, colon).trim());
        }
        for (String line : lines(row, "script")) {
            String[] w = line.split("\\s+");
            if (w[0].equals("unset")) memory(w[1], memoryMap).unset(key(w[1]));
            else if (w.length == 3 && w[1].equals("=")) memory(w[0], memoryMap).set(key(w[0]), literal(w[2], memoryMap));
            else command(line, row.optString("id"), dialog, memoryMap);
        }
        String text = row.optString("text").trim();
        if (!text.isEmpty()) dialog.getTextPanel().addPara(text);
    }

    static boolean hasOptions(JSONObject row) {
        return !lines(row, "options").isEmpty();
    }

    /** The memory that "$scope.key" or "$key" (local) names, and the key in it. */
    private static MemoryAPI memory(String variable, Map<String, MemoryAPI> memoryMap) {
        int dot = variable.indexOf('.');
        return dot > 0 ? memoryMap.get(variable.substring(1, dot)) : memoryMap.get("local");
    }

    private static String key(String variable) {
        int dot = variable.indexOf('.');
        return dot > 0 ? "$" + variable.substring(dot + 1) : variable;
    }

    /** A word of a rule: true, false, a number, a "$variable"'s value or the word itself. */
    private static Object literal(String word, Map<String, MemoryAPI> memoryMap) {
        if (word.startsWith("$")) return value(word, memoryMap);
        if (word.equals("true") || word.equals("false")) return Boolean.parseBoolean(word);
        try {
            return Float.parseFloat(word);
        } catch (NumberFormatException e) {
            return word;
        }
    }

    private static List<String> lines(JSONObject row, String column) {
        List<String> out = new ArrayList<>();
        for (String l : row.optString(column).split("\n")) if (!l.isBlank()) out.add(l.trim());
        return out;
    }

    /**
     * "$key" (holds true), "!$key", "$key OP value" (OP one of == != >= <= > <; the value a word,
     * a number or a "$variable"; numbers compare as numbers), or a command whose result is the
     * condition.
     */
    private static boolean holds(String condition, String ruleId, InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        String[] w = condition.split("\\s+");
        if (w[0].startsWith("!$")) return !Boolean.TRUE.equals(value(w[0].substring(1), memoryMap));
        if (!w[0].startsWith("$")) return command(condition, ruleId, dialog, memoryMap);
        if (w.length == 1) return Boolean.TRUE.equals(value(w[0], memoryMap));
        Object left = value(w[0], memoryMap);
        Object right = literal(w[2], memoryMap);
        if (left instanceof Number && right instanceof Number) {
            int c = Float.compare(((Number) left).floatValue(), ((Number) right).floatValue());
            switch (w[1]) {
                case "==": return c == 0;
                case "!=": return c != 0;
                case ">=": return c >= 0;
                case "<=": return c <= 0;
                case ">": return c > 0;
                default: return c < 0;
            }
        }
        boolean equal = String.valueOf(left).equals(String.valueOf(right));
        return w[1].equals("==") == equal;
    }

    /** "$scope.key" reads "$key" from that memory of the map; "$key" reads the local memory. */
    public static Object value(String variable, Map<String, MemoryAPI> memoryMap) {
        int dot = variable.indexOf('.');
        if (dot > 0 && memoryMap.containsKey(variable.substring(1, dot))) {
            return memoryMap.get(variable.substring(1, dot)).get("$" + variable.substring(dot + 1));
        }
        return memoryMap.get("local").get(variable);
    }

    /** Runs "Name param ...": the command class of that simple name in this package or one under it. */
    private static boolean command(String line, String ruleId, InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        String[] w = line.split("\\s+");
        String className = commands().get(w[0]);
        if (className == null) throw new RuntimeException("no rule command " + w[0]);
        List<Misc.Token> params = new ArrayList<>();
        for (int i = 1; i < w.length; i++) params.add(new Misc.Token(w[i]));
        CommandPlugin cmd = (CommandPlugin) Global.getSettings().newInstance(className);
        return cmd.execute(ruleId, dialog, params, memoryMap);
    }

    /** Simple name to class name of every class in the package's folders and their subfolders. */
    private static Map<String, String> commands() {
        if (commands == null) {
            Map<String, String> found = new HashMap<>();
            try {
                Enumeration<URL> roots = FireBest.class.getClassLoader().getResources(PACKAGE.replace('.', '/'));
                while (roots.hasMoreElements()) {
                    URL url = roots.nextElement();
                    if (!url.getProtocol().equals("file")) continue;
                    Path root = Paths.get(url.toURI());
                    try (Stream<Path> files = Files.walk(root)) {
                        files.map(p -> root.relativize(p).toString()).filter(p -> p.endsWith(".class") && !p.contains("$")).forEach(p -> {
                            String name = PACKAGE + "." + p.substring(0, p.length() - 6).replace(File.separatorChar, '.');
                            found.putIfAbsent(name.substring(name.lastIndexOf('.') + 1), name);
                        });
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            commands = found;
        }
        return commands;
    }
}
