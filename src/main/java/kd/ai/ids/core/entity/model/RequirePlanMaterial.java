/*
 * A tree node whose type both constructors fix to "material". It also carries a fastjson
 * JSONObject of plan data for that material.
 */
package kd.ai.ids.core.entity.model;

import com.alibaba.fastjson.JSONObject;

/**
 * 需求计划维度树的物料节点（类型 "material"），带该物料的计划数据
 */
public class RequirePlanMaterial extends RequirePlanBase {

    private static final String NODE_TYPE = "material";

    /**
     * 物料的计划数据：名称、编码、维度、各指标值等
     */
    private JSONObject data;

    /**
     * Neither constructor sets data, so it stays null until setData is called.
     */
    public RequirePlanMaterial() {
        setNodeType(NODE_TYPE);
    }

    public RequirePlanMaterial(String nodeId, String nodeName) {
        super(NODE_TYPE, nodeId, nodeName);
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }
}
