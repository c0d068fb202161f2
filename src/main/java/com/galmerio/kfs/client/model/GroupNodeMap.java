/*
 * Wraps a TreeMap of nodes, so iteration always follows the natural String order of the keys.
 */
package com.galmerio.kfs.client.model;

import java.util.TreeMap;

public class GroupNodeMap {

    private TreeMap<String, GroupNode> nodes;

    public TreeMap<String, GroupNode> getNodes() {
        return nodes;
    }

    public void setNodes(TreeMap<String, GroupNode> nodes) {
        this.nodes = nodes;
    }
}
