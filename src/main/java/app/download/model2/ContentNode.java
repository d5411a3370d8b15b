/*
 * Builds a chapter tree in which leaves carry a file and branches a target, and tracks selection,
 * expansion and activation per node. Links made by addChild let setActive and setVisited climb to
 * the root through getRoot, and the root remembers the active node in previousActive.
 */
package app.download.model2;

import java.util.ArrayList;
import java.util.List;

public class ContentNode {
    public String title = "";
    public String target = "";
    public String file = "";
    /** The target as given, for a leaf and a branch alike. */
    public String path = "";
    public boolean leaf = false;
    public List<ContentNode> children;
    public int index = -1;
    /**
     * Index of the selected child, -1 for none; clearSelection follows it down to clear that
     * child.
     */
    public int selectedIndex = -1;
    public boolean selected = false;
    public boolean active = false;
    /**
     * Only read and written on the root, where it holds the last node activated through setActive.
     */
    public ContentNode previousActive = null;
    public ContentNode parent = null;
    /** Set while the node's group is open in the chapter tree. */
    public boolean expanded = false;

    public ContentNode() {
        children = new ArrayList<ContentNode>();
    }

    /**
     * path always gets target. A leaf also stores it in file and keeps target empty; a branch
     * stores it in target and keeps file empty.
     */
    public ContentNode(String title, String target, boolean isLeaf) {
        this.title = title;
        this.path = target;
        this.leaf = isLeaf;
        if (leaf) {
            file = target;
        } else {
            this.target = target;
        }

        children = new ArrayList<ContentNode>();
    }

    public void addChild(ContentNode item) {
        item.parent = this;
        // Appending at children.size() keeps index equal to the child's position, e.g. a third
        // child gets 2.
        item.index = children.size();
        children.add(item.index, item);
    }

    /**
     * Clears this node and, through selectedIndex, the chain of selected descendants below it.
     * Unlike clearSelectionDeep, it also resets the parent's selectedIndex when this node was
     * selected.
     */
    public void clearSelection() {
        if (selected && parent != null) {
            parent.selectedIndex = -1;
        }
        if (selectedIndex >= 0) {
            children.get(selectedIndex).clearSelection();
        }
        selected = false;
    }

    public final ContentNode getRoot() {
        if (parent != null) {
            return parent.getRoot();
        } else {
            return this;
        }
    }

    public boolean containsNode(ContentNode node) {
        if (this == node)
            return true;

        for (ContentNode item : children) {
            if (item.containsNode(node)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSelectedChild() {
        for (ContentNode item : children) {
            if (item.selected) {
                return true;
            }
        }
        return false;
    }

    /**
     * False for the root and for the selected node itself, so only the unselected siblings of a
     * selected node report true.
     */
    public boolean parentHasSelectedChild() {
        if (parent != null && !selected) {
            return parent.hasSelectedChild();
        } else {
            return false;
        }
    }

    public void setActive(boolean flag) {
        if (flag) {
            ContentNode root = this.getRoot();
            // Activating the root leaves previousActive alone. For any other node the previously
            // active one is switched off first, e.g. with A active, B.setActive(true) deactivates
            // A and stores B.
            if (root != this) {
                if (root.previousActive != null) {
                    root.previousActive.setActive(false);
                }
                root.previousActive = this;
            }
        }

        this.active = flag;
    }

    /**
     * Marks the node as the page last opened: every other node of the tree loses its selection.
     */
    public void setVisited(boolean flag) {
        if (flag) {
            getRoot().clearSelectionDeep();
        }
        selected = flag;
    }

    public final void clearSelectionDeep() {
        selected = false;
        for (ContentNode item : children) {
            item.clearSelectionDeep();
        }
    }

    public void collapse() {
        expanded = false;
    }

    public boolean isEmptyGroup() {
        return children.isEmpty();
    }

    /** A node is drawn dimmed while a sibling is the selected page. */
    public boolean isDimmed() {
        return parentHasSelectedChild();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (leaf) {
            sb.append("clItem[title:");
            sb.append(title);
            sb.append("|file:");
            sb.append(file);
            sb.append("|isLeaf]");
        } else {
            sb.append("clItem[title:");
            sb.append(title);
            sb.append("|target:");
            sb.append(target);
            sb.append("|hasChildren:");
            sb.append(children.size());
            sb.append("]");
        }

        return sb.toString();
    }

}
