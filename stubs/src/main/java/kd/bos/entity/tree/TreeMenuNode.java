/* Stand-in for the platform: a node of a navigation menu. */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeMenuNode {

    private String id;
    private String text;
    private List<TreeMenuNode> children = new ArrayList<>();

    public TreeMenuNode() {
    }

    public TreeMenuNode(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<TreeMenuNode> getChildren() {
        return children;
    }

    /** The nodes as "text[child, …]" for the screen. */
    public static List<String> texts(List<TreeMenuNode> nodes) {
        List<String> out = new ArrayList<>();
        for (TreeMenuNode n : nodes) {
            out.add(n.children.isEmpty() ? n.text : n.text + texts(n.children));
        }
        return out;
    }
}
