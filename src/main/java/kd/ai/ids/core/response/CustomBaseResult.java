/*
 * Shallowly copies a BaseResult for a custom control. The data is the same object reference as in
 * the source result, so later changes to either payload show in both. With a null source, the
 * code, descriptions and data stay null, so such a reply carries neither the SUCCESS nor the FAIL
 * code.
 */
package kd.ai.ids.core.response;

/**
 * 推送给自定义控件的应答：在 BaseResult 的错误码、描述和数据之外，带上页面 id 和事件名，
 * 控件据此判断数据属于哪个页面和事件
 */
public class CustomBaseResult extends BaseResult {

    /**
     * 数据所属页面的 id
     */
    private String pageId;

    /**
     * 事件名，取 CustomControlEventNameEnum 的 key
     */
    private String eventName;

    public CustomBaseResult() {
    }

    /**
     * 复制 baseResult 的错误码、描述和数据；baseResult 为空时只带页面 id 和事件名
     */
    public CustomBaseResult(BaseResult baseResult, String pageId, String eventName) {
        if (baseResult != null) {
            setErrcode(baseResult.getErrcode());
            setDescription(baseResult.getDescription());
            setDescriptionCn(baseResult.getDescriptionCn());
            setData(baseResult.getData());
        }
        this.pageId = pageId;
        this.eventName = eventName;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }
}
