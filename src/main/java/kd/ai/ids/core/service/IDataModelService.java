package kd.ai.ids.core.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 数据模型：数仓表的血缘关系
 */
public interface IDataModelService {

    /**
     * 子服务数仓表的血缘关系图 [{fqn, tblName, tblType}]
     */
    JSONArray getLineageGraph(String subServiceId);

    /**
     * 一张数仓表的详情 {tblName, tblComment, tblType, nodeType, tblColumns}，取不到时为 null
     */
    JSONObject getLineageTable(String subServiceId, String tableName);
}
