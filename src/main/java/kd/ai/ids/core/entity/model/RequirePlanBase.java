/*
 * A tree node that holds one dimension record: its id, name, type, number, the id of its parent,
 * and an ordered list of child nodes. Each subclass fixes the type. The no-argument constructor
 * leaves every field null except children. The three-argument constructor sets only type, id and
 * name. Children starts as an empty list, so addChild works right away. setChildren replaces that
 * list, and passing null there makes later addChild calls throw.
 */
package kd.ai.ids.core.entity.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 需求计划维度树的节点。节点类型为 invorg（库存组织）、warehouse（仓库）、customer（客户）
 * 或 material（物料）；树控件上的节点 id 为 "类型_节点id"
 */
public class RequirePlanBase {

    /**
     * 维度数据的 id
     */
    private String nodeId;

    private String nodeName;

    private String nodeType;

    /**
     * 维度数据的编码
     */
    private String nodeNumber;

    /**
     * 上级维度数据的 id，可空
     */
    private String parent;

    /**
     * getChildren returns this same list, so anything a caller adds or removes through it changes
     * the tree.
     */
    private List<RequirePlanBase> children = new ArrayList<>();

    public RequirePlanBase() {
    }

    /**
     * Arguments come in the order type, id, name. The subclass constructors take only id and then
     * name, and supply the type themselves.
     */
    public RequirePlanBase(String nodeType, String nodeId, String nodeName) {
        this.nodeType = nodeType;
        this.nodeId = nodeId;
        this.nodeName = nodeName;
    }

    public String getNodeId() {
        return nodeId;
    }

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

    public String getNodeNumber() {
        return nodeNumber;
    }

    public void setNodeNumber(String nodeNumber) {
        this.nodeNumber = nodeNumber;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public List<RequirePlanBase> getChildren() {
        return children;
    }

    public void setChildren(List<RequirePlanBase> children) {
        this.children = children;
    }

    public void addChild(RequirePlanBase child) {
        children.add(child);
    }
}
