/*
 * A tree node whose type both constructors fix to "invorg". It adds no fields of its own.
 */
package kd.ai.ids.core.entity.model;

/**
 * 需求计划维度树的库存组织节点（类型 "invorg"）
 */
public class RequirePlanInv extends RequirePlanBase {

    private static final String NODE_TYPE = "invorg";

    public RequirePlanInv() {
        setNodeType(NODE_TYPE);
    }

    public RequirePlanInv(String nodeId, String nodeName) {
        super(NODE_TYPE, nodeId, nodeName);
    }
}
