/*
 * Uniform reply envelope from the IDS server: an error code, English and Chinese descriptions, and
 * an untyped data payload. The factories build success replies with code 0 and failure replies
 * with code -1 and null data. The getDataAs helpers normalise the payload through a JSON string,
 * and they are marked serialize=false so they never appear as extra fields.
 */
package kd.ai.ids.core.response;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

/**
 * IDS 服务端的统一应答：错误码、中英文描述和数据
 */
public class BaseResult {

    public static final Integer SUCCESS = 0;

    public static final Integer FAIL = -1;

    private Integer errcode;

    private String description;

    private String descriptionCn;

    private Object data;

    public BaseResult() {
    }

    public BaseResult(Integer errcode, String description, String descriptionCn, Object data) {
        this.errcode = errcode;
        this.description = description;
        this.descriptionCn = descriptionCn;
        this.data = data;
    }

    public static BaseResult success(Object data) {
        return new BaseResult(SUCCESS, "success", "成功", data);
    }

    public static BaseResult fail(String description, String descriptionCn) {
        return new BaseResult(FAIL, description, descriptionCn, null);
    }

    public Integer getErrcode() {
        return errcode;
    }

    public void setErrcode(Integer errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescriptionCn() {
        return descriptionCn;
    }

    public void setDescriptionCn(String descriptionCn) {
        this.descriptionCn = descriptionCn;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * 数据为空时返回 null
     */
    @JSONField(serialize = false)
    public String getDataAsJSONString() {
        if (data == null) {
            return null;
        }
        // A String payload is returned as is and treated as JSON text. Anything else goes through
        // fastjson, so a Map holding a=1 becomes {"a":1}.
        return data instanceof String ? (String) data : JSON.toJSONString(data);
    }

    @JSONField(serialize = false)
    public JSONObject getDataAsJSONObject() {
        String s = getDataAsJSONString();
        // An empty or absent payload yields null instead of reaching the parser.
        return s == null || s.isEmpty() ? null : JSON.parseObject(s);
    }

    @JSONField(serialize = false)
    public JSONArray getDataAsJSONArray() {
        String s = getDataAsJSONString();
        return s == null || s.isEmpty() ? null : JSON.parseArray(s);
    }

    public JSONObject toJSONObject() {
        // Converts through the bean getters, so the three serialize=false helpers are left out.
        return (JSONObject) JSON.toJSON(this);
    }
}
