/* Stand-in for the remote IDS server: the mark analysis shown on a requirement plan's chart. */
package standin.ids;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.IdsServer;

/**
 * Records of table "requirePlanMarks": {fpredimentypeCode, fpretimetype, date "yyyy-MM-dd", tags: [{name, value}]},
 * the marks of a prediction object on a date.
 */
public final class RequirePlanRoutes {

    private RequirePlanRoutes() {
    }

    public static void register() {
        IdsServer.route("/ids/clientproxy/requireplan/mark/ana", RequirePlanRoutes::markAna);
    }

    /** The marks of the object in the time type between the start and end dates (both included), by date: {values: [{date, tags}]}. */
    private static Object markAna(JSONObject b) {
        String code = b.getString("fpredimentypeCode");
        if (code == null || code.isEmpty()) {
            throw new IdsServer.Refusal("预测对象编码不能为空");
        }
        String start = b.getString("startDate");
        String end = b.getString("endDate");
        List<JSONObject> marks = new ArrayList<>();
        for (JSONObject m : IdsServer.where("requirePlanMarks", "fpredimentypeCode", code)) {
            String date = m.getString("date");
            String timeType = m.getString("fpretimetype");
            boolean sameType = timeType == null || timeType.equals(b.getString("fpretimetype"));
            if (sameType && (start == null || date.compareTo(start) >= 0) && (end == null || date.compareTo(end) <= 0)) {
                marks.add(m);
            }
        }
        marks.sort((x, y) -> x.getString("date").compareTo(y.getString("date")));
        JSONArray values = new JSONArray();
        for (JSONObject m : marks) {
            JSONObject v = new JSONObject(true);
            v.put("date", m.getString("date"));
            v.put("tags", m.getJSONArray("tags") == null ? new JSONArray() : m.getJSONArray("tags"));
            values.add(v);
        }
        JSONObject out = new JSONObject(true);
        out.put("values", values);
        return out;
    }
}
