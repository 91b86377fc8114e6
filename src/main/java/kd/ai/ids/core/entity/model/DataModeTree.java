/*
 * Holds the top-level nodes of the data model tree and finds a layer directory among them by its
 * code.
 */
package kd.ai.ids.core.entity.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据模型血缘树：下级为分层目录，目录下为表
 */
public class DataModeTree {

    private List<DataModeLevel> children = new ArrayList<>();

    public DataModeTree() {
    }

    public List<DataModeLevel> getChildren() {
        return children;
    }

    public void setChildren(List<DataModeLevel> children) {
        this.children = children;
    }

    /**
     * 按分层编码查找目录，没有时返回 null
     */
    public DataModeLevel findGroup(String level) {
        if (children == null || level == null) {
            return null;
        }
        for (DataModeLevel child : children) {
            // Only direct children are checked, and type and code must match exactly. For example,
            // "dwd" finds the node named "dwd" but "DWD" does not, and the first match wins.
            if ("DIR_".equals(child.getNodeType()) && level.equals(child.getNodeName())) {
                return child;
            }
        }
        return null;
    }
}
