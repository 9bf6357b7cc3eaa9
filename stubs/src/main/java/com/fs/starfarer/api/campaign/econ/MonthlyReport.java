// Stand-in for the game's monthly report: the month's income and upkeep as a tree of named nodes (the colonies section is one of them); the month's end pays out its net.
package com.fs.starfarer.api.campaign.econ;

import java.util.LinkedHashMap;
import java.util.Map;

public class MonthlyReport {
    public static final String COLONIES = "node_id_colonies";

    /** One line of the report, with the lines under it. */
    public static class FDNode {
        public String name;
        public String icon;
        public float income;
        public float upkeep;
        public final Map<String, FDNode> children = new LinkedHashMap<>();
    }

    private final FDNode root = new FDNode();

    /** The node under the parent along the path of ids, each made on first use. */
    public FDNode getNode(FDNode parent, String... path) {
        FDNode node = parent;
        for (String id : path) node = node.children.computeIfAbsent(id, k -> new FDNode());
        return node;
    }

    public FDNode getColoniesNode() {
        return getNode(root, COLONIES);
    }

    /** Host side: the income less the upkeep of every line, which the month's end pays out. */
    public float getNet() {
        return net(root);
    }

    private static float net(FDNode node) {
        float net = node.income - node.upkeep;
        for (FDNode child : node.children.values()) net += net(child);
        return net;
    }
}
