/*
 * Adds nothing to FilterItemQuery; it only gives object-list requests their own type.
 */
package kd.ai.ids.core.query.data;

/**
 * 预测对象列表查询参数（方案、维度过滤、分页和排序），结构同过滤项查询
 */
public class PredictObjListQuery extends FilterItemQuery {

    public PredictObjListQuery() {
    }
}
