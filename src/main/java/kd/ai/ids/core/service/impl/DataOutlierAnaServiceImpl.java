/*
 * Client for outlier analysis on the IDS server. Each method packs its arguments into named
 * values, or serialises a query object, and posts it to a path under the outlier prefix or to the
 * data-mark save path. The server's JSON or result is returned without local processing. The two
 * bill-entry methods share one path and differ only in sending a filter string or a model type id.
 * No state is kept between calls.
 */
package kd.ai.ids.core.service.impl;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.ids.core.query.data.SaveDataMarkQuery;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.service.IDataOutlierAnaService;
import kd.bos.context.RequestContext;

/**
 * 异常值分析：销售趋势、单据分录与标注均在服务端
 */
public class DataOutlierAnaServiceImpl extends AbstractIdsService implements IDataOutlierAnaService {

    private static final String PREFIX = "/ids/clientproxy/outlier/";

    @Override
    public List<String> checkTagUseDetail(RequestContext rc, List<String> tagNumbers, String subServiceId) {
        // Only this method takes its org from a passed request context instead of a plain id. The
        // answer array is converted element by element to strings with toJavaList.
        JSONArray used = postForArray(rc.getOrgId(), PREFIX + "tag/used", params("subServiceId", subServiceId, "tagNumbers", tagNumbers));
        return used.toJavaList(String.class);
    }

    @Override
    public JSONObject getMaterialSaleTrendNomodeltype(long orgId, String subServiceId, String fmodeltypeid, String fpredimentypeCode) {
        return postForObject(orgId, PREFIX + "sale/trend",
                params("subServiceId", subServiceId, "fmodeltypeid", fmodeltypeid, "fpredimentypeCode", fpredimentypeCode));
    }

    @Override
    public JSONObject getBillEntryNoModeltype(long orgId, String subServiceId, String fpredimentypeCode, String filters, int current,
            int size, String listType, String fstartDate, String fendDate) {
        // Sends filters where getOutlierBillEntry sends fmodeltypeid, to the same bill/entry path.
        // current and size are paging values that go to the server with no range check here.
        return postForObject(orgId, PREFIX + "bill/entry", params("subServiceId", subServiceId, "fpredimentypeCode", fpredimentypeCode,
                "filters", filters, "current", current, "size", size, "listType", listType, "fstartDate", fstartDate, "fendDate", fendDate));
    }

    @Override
    public JSONObject getOutlierBillEntry(long orgId, String subServiceId, String fmodeltypeid, String fpredimentypeCode, int current,
            int size, String listType, String fstartDate, String fendDate) {
        return postForObject(orgId, PREFIX + "bill/entry", params("subServiceId", subServiceId, "fmodeltypeid", fmodeltypeid,
                "fpredimentypeCode", fpredimentypeCode, "current", current, "size", size, "listType", listType, "fstartDate", fstartDate,
                "fendDate", fendDate));
    }

    @Override
    public BaseResult saveMark(long orgId, SaveDataMarkQuery query) {
        // The whole query object becomes the body, and the path lies outside the outlier prefix
        // used by the other calls.
        return post(orgId, "/ids/clientproxy/datamark/save", json(query));
    }
}
