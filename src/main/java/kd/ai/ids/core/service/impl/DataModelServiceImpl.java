/*
 * Fetches a sub-service's lineage graph and the lineage detail of one of its tables from the IDS
 * server. Both calls post under the organisation of the current request context.
 */
package kd.ai.ids.core.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.service.IDataModelService;
import kd.bos.context.RequestContext;

/**
 * 数据模型：血缘图与表结构取自服务端
 */
public class DataModelServiceImpl extends AbstractIdsService implements IDataModelService {

    @Override
    public JSONArray getLineageGraph(String subServiceId) {
        // The org id is read from the thread's request context rather than passed in, so a context
        // must be set before either method runs.
        return postForArray(RequestContext.get().getOrgId(), "/ids/clientproxy/datamodel/lineage/graph", params("subServiceId", subServiceId));
    }

    @Override
    public JSONObject getLineageTable(String subServiceId, String tableName) {
        return postForObject(RequestContext.get().getOrgId(), "/ids/clientproxy/datamodel/lineage/table",
                params("subServiceId", subServiceId, "tableName", tableName));
    }
}
