/*
 * Models a named, typed node in a tree of configuration entries, each with a property set and a
 * list of child nodes. Identity rests only on name and type, so equals and hashCode decide how
 * findNode and removeNode match nodes anywhere below a root. getNamesByType walks the same tree
 * depth-first to gather names. The children list is held by reference, so changes to the list
 * returned by getChildren change the tree itself.
 */
package com.norsator.symmetric.console.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.norsator.properties.TypedProperties;

@SuppressWarnings("serial")
public class ConfigTreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String name;
    
    protected String description;

    protected String type;
    
    /**
     * Starts empty rather than null, so getProperties on a fresh node returns a usable set until
     * setProperties replaces it.
     */
    protected TypedProperties properties = new TypedProperties();

    /**
     * Starts as an empty list, so hasChildren and the tree walks work on a node that has never had
     * children set.
     */
    protected List<ConfigTreeNode> children = new ArrayList<ConfigTreeNode>();

    public ConfigTreeNode(String name, String type) {
        this.name = name;
        this.type = type;
    }
    
    public ConfigTreeNode() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
    
    public String getType() {
        return type;
    }
    
    public void setType(String type) {
        this.type = type;
    }

    public String toString() {
        return name;
    }

    public boolean hasChildren() {
        return children.size() > 0;
    }

    public List<ConfigTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<ConfigTreeNode> children) {
        this.children = children;
    }

    /**
     * Checks this node, then its direct children, then recurses into each child in order,
     * returning the first node equal by name and type, or null if none matches. Equality ignores
     * children and properties, so a detached node with the same name and type finds the live node
     * in the tree.
     */
    public ConfigTreeNode findNode(ConfigTreeNode node) {
        if (this.equals(node)) {
            return this;
        } else {
            if (children != null && children.size() > 0) {

                Iterator<ConfigTreeNode> it = children.iterator();
                while (it.hasNext()) {
                    ConfigTreeNode child = it.next();
                    if (child.equals(node)) {
                        return child;
                    }
                }

                // The search descends only after no direct child matches, so a match among the
                // direct children wins over a deeper match inside an earlier child's subtree.
                for (ConfigTreeNode child : children) {
                    ConfigTreeNode target = child.findNode(node);
                    if (target != null) {
                        return target;
                    }
                }

            }
        }

        return null;
    }

    /**
     * Removes only the first equal node found, checking direct children before descending, and
     * never this node itself; returns false if nothing matched. Removal goes through the iterator
     * so the list is not changed under a for-each loop.
     */
    public boolean removeNode(ConfigTreeNode node) {
        if (children != null && children.size() > 0) {
            Iterator<ConfigTreeNode> it = children.iterator();
            while (it.hasNext()) {
                ConfigTreeNode child = it.next();
                if (child.equals(node)) {
                    it.remove();
                    return true;
                }
            }

            for (ConfigTreeNode child : children) {
                if (child.removeNode(node)) {
                    return true;
                }
            }

        }

        return false;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    public String getDescription() {
        return description;
    }

    /**
     * Adds this node's own name when its type matches, then matching descendants in depth-first
     * preorder. For a root of type A with children of types B and A, the result is the root's
     * name, then the second child's name. Duplicate names are kept.
     */
    public List<String> getNamesByType(String type) {
        List<String> names = new ArrayList<String>();
        if (getType().equals(type)) {
            names.add(getName());
        }
        collectNamesByType(type, getChildren(), names);
        return names;
    }

    public void collectNamesByType(String type, List<ConfigTreeNode> treeNodes, List<String> names) {
        for (ConfigTreeNode treeNode : treeNodes) {
            if (treeNode.getType().equals(type)) {
                names.add(treeNode.getName());
            }
            collectNamesByType(type, treeNode.getChildren(), names);
        }
    }
    
    public void setProperties(TypedProperties properties) {
        this.properties = properties;
    }
    
    public TypedProperties getProperties() {
        return properties;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds in name, then type, the same fields equals compares; with both null the hash is 31
        // * (31 * 1 + 0) + 0 = 961.
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing exact classes means a subclass instance never equals a plain ConfigTreeNode,
        // even with the same name and type.
        if (getClass() != obj.getClass())
            return false;
        ConfigTreeNode other = (ConfigTreeNode) obj;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (type == null) {
            if (other.type != null)
                return false;
        } else if (!type.equals(other.type))
            return false;
        return true;
    }

}
