/*
 * A tree node whose type both constructors fix to "warehouse". It adds no fields of its own.
 */
package kd.ai.ids.core.entity.model;

/**
 * 需求计划维度树的仓库节点（类型 "warehouse"）
 */
public class RequirePlanWarehouse extends RequirePlanBase {

    private static final String NODE_TYPE = "warehouse";

    public RequirePlanWarehouse() {
        setNodeType(NODE_TYPE);
    }

    public RequirePlanWarehouse(String nodeId, String nodeName) {
        super(NODE_TYPE, nodeId, nodeName);
    }
}
