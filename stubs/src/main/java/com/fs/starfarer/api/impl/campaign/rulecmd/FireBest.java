// Stand-in for the game's FireBest: runs the best row of data/campaign/rules.csv for a trigger, the one with the most conditions among those whose conditions hold; also the rule engine FireAll shares.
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

public class FireBest {
    private static final String PACKAGE = "com.fs.starfarer.api.impl.campaign.rulecmd";
    private static Map<String, String> commands;

    public static boolean fire(String ruleId, InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap, String trigger) {
        JSONObject best = null;
        for (JSONObject row : matching(trigger, dialog, memoryMap)) {
            if (best == null || lines(row, "conditions").size() > lines(best, "conditions").size()) best = row;
        }
        if (best == null) return false;
        run(best, dialog, memoryMap);
        return true;
    }

    /** The rows of the trigger whose conditions hold, in file order. */
    static List<JSONObject> matching(String trigger, InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        List<JSONObject> out = new ArrayList<>();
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

    /** A row's script lines run as commands, then its text goes to the text panel and its options ("id:text") to the option panel. */
    static void run(JSONObject row, InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        for (String line : lines(row, "script")) command(line, row.optString("id"), dialog, memoryMap);
        String text = row.optString("text").trim();
        if (!text.isEmpty()) dialog.getTextPanel().addPara(text);
        for (String option : lines(row, "options")) {
            int colon = option.indexOf(':');
            dialog.getOptionPanel().addOption(option.substring(colon + 1).trim(), option.substring(0, colon).trim());
        }
    }

    private static List<String> lines(JSONObject row, String column) {
        List<String> out = new ArrayList<>();
        for (String l : row.optString(column).split("\n")) if (!l.isBlank()) out.add(l.trim());
        return out;
    }

    /** "$key" (holds true), "!$key", "$key == value", "$key != value", or a command whose result is the condition. */
    private static boolean holds(String condition, String ruleId, InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        String[] w = condition.split("\\s+");
        if (w[0].startsWith("!$")) return !Boolean.TRUE.equals(value(w[0].substring(1), memoryMap));
        if (!w[0].startsWith("$")) return command(condition, ruleId, dialog, memoryMap);
        if (w.length == 1) return Boolean.TRUE.equals(value(w[0], memoryMap));
        boolean equal = String.valueOf(value(w[0], memoryMap)).equals(w[2]);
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
