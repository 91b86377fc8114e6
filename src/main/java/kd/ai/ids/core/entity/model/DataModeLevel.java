/*
 * Represents one node of the data model tree, either a layer directory or a table, with its own
 * child list so nodes nest. The two-argument constructor derives nodeId from type and name, and
 * DataModeTree.findGroup locates directories by nodeType "DIR_" and nodeName.
 */
package kd.ai.ids.core.entity.model;

import java.util.ArrayList;
import java.util.List;

import kd.ai.ids.core.constants.DataModeConstants;

/**
 * 数据模型血缘树的节点：目录（nodeType "DIR_"，按数仓分层）或表（nodeType "TABLE_"）
 */
public class DataModeLevel {

    /**
     * 节点 id：nodeType + nodeName，如 "TABLE_dwd_order"
     */
    private String nodeId;

    /**
     * 目录为分层编码，表为表名
     */
    private String nodeName;

    /**
     * "DIR_" 或 "TABLE_"
     */
    private String nodeType;

    /**
     * 表类型（source/model），目录为空
     */
    private String tblType;

    private DataModeConstants.DwLevel dwLevel;

    /**
     * Starts empty rather than null, so children can be added right away; setChildren can still
     * replace it with null.
     */
    private List<DataModeLevel> children = new ArrayList<>();

    public DataModeLevel() {
    }

    /**
     * nodeId is the plain concatenation; for example, type "DIR_" and name "dws" give "DIR_dws".
     * The no-argument constructor leaves all three null.
     */
    public DataModeLevel(String nodeType, String nodeName) {
        this.nodeType = nodeType;
        this.nodeName = nodeName;
        this.nodeId = nodeType + nodeName;
    }

    public String getNodeId() {
        return nodeId;
    }

    /**
     * Setting nodeId, nodeType or nodeName alone does not update the others, so they must be kept
     * consistent by hand.
     */
    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public String getTblType() {
        return tblType;
    }

    public void setTblType(String tblType) {
        this.tblType = tblType;
    }

    public DataModeConstants.DwLevel getDwLevel() {
        return dwLevel;
    }

    public void setDwLevel(DataModeConstants.DwLevel dwLevel) {
        this.dwLevel = dwLevel;
    }

    public List<DataModeLevel> getChildren() {
        return children;
    }

    public void setChildren(List<DataModeLevel> children) {
        this.children = children;
    }
}
