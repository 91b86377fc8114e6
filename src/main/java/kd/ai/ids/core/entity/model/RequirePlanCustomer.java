/*
 * A tree node whose type both constructors fix to "customer". It adds no fields of its own.
 */
package kd.ai.ids.core.entity.model;

/**
 * 需求计划维度树的客户节点（类型 "customer"）
 */
public class RequirePlanCustomer extends RequirePlanBase {

    private static final String NODE_TYPE = "customer";

    public RequirePlanCustomer() {
        setNodeType(NODE_TYPE);
    }

    public RequirePlanCustomer(String nodeId, String nodeName) {
        super(NODE_TYPE, nodeId, nodeName);
    }
}
