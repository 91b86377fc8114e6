/*
 * Shared parameter bean for forecast-analysis detail, trend and export requests, and the base of
 * PredictObjListQuery and DataMarkFilterItemQuery. It groups scheme and time-range selection,
 * per-dimension filters as FilterItemValuesDTO, the field list, paging and sorting, and export
 * bookkeeping: request id, total and creator. Dates are plain yyyy-MM-dd strings, so nothing is
 * parsed or range-checked here, and a start date after the end date passes through unchanged.
 * needRecord switches between a paged record query and a fields-only query.
 */
package kd.ai.ids.core.query.data;

import java.util.List;

/**
 * 预测分析明细、趋势等查询参数：方案、时间、维度过滤、分页和排序
 * 页面缓存中以 JSON 保存
 */
public class FilterItemQuery {

    /**
     * 子服务 id
     */
    private String subServiceId;

    /**
     * 预测方案 id
     */
    private String fmodeltypeid;

    /**
     * 预测值类型
     */
    private FilterItemDTO prevaluetypeDTO;

    /**
     * 开始日期 yyyy-MM-dd
     */
    private String startTime;

    /**
     * 结束日期 yyyy-MM-dd
     */
    private String endTime;

    /**
     * 各维度的过滤值
     */
    private List<FilterItemValuesDTO> filterItemValuesDTOList;

    /**
     * 查询字段
     */
    private List<String> queryFieldList;

    /**
     * 页码，从 1 开始
     */
    private Long current;

    /**
     * 每页条数
     */
    private Long size;

    /**
     * 排序表达式
     */
    private String orderByExpr;

    /**
     * 列表列过滤条件
     */
    private String filters;

    /**
     * 是否返回记录：true 分页查询，false 只取字段信息
     */
    private Boolean needRecord;

    /**
     * 请求 id（引出时据此取结果）
     */
    private String requestId;

    /**
     * 总记录数（引出用）
     */
    private Long total;

    /**
     * 引出人 id
     */
    private String fcreator;

    /**
     * 引出人名称
     */
    private String fcreatorname;

    public FilterItemQuery() {
    }

    public String getSubServiceId() {
        return subServiceId;
    }

    public void setSubServiceId(String subServiceId) {
        this.subServiceId = subServiceId;
    }

    public String getFmodeltypeid() {
        return fmodeltypeid;
    }

    public void setFmodeltypeid(String fmodeltypeid) {
        this.fmodeltypeid = fmodeltypeid;
    }

    public FilterItemDTO getPrevaluetypeDTO() {
        return prevaluetypeDTO;
    }

    public void setPrevaluetypeDTO(FilterItemDTO prevaluetypeDTO) {
        this.prevaluetypeDTO = prevaluetypeDTO;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public List<FilterItemValuesDTO> getFilterItemValuesDTOList() {
        return filterItemValuesDTOList;
    }

    public void setFilterItemValuesDTOList(List<FilterItemValuesDTO> filterItemValuesDTOList) {
        this.filterItemValuesDTOList = filterItemValuesDTOList;
    }

    /**
     * Field names to return; the list is kept by reference, and null and an empty list both pass
     * through unchanged.
     */
    public List<String> getQueryFieldList() {
        return queryFieldList;
    }

    public void setQueryFieldList(List<String> queryFieldList) {
        this.queryFieldList = queryFieldList;
    }

    /**
     * Page numbers are 1-based, so with size 20, page 3 covers records 41 to 60. current and size
     * are boxed Longs and stay null if unset.
     */
    public Long getCurrent() {
        return current;
    }

    public void setCurrent(Long current) {
        this.current = current;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getOrderByExpr() {
        return orderByExpr;
    }

    public void setOrderByExpr(String orderByExpr) {
        this.orderByExpr = orderByExpr;
    }

    /**
     * Column filters travel as one unparsed string, separate from the per-dimension
     * filterItemValuesDTOList.
     */
    public String getFilters() {
        return filters;
    }

    public void setFilters(String filters) {
        this.filters = filters;
    }

    /**
     * Boxed Boolean: null is a third state besides true and false, and unboxing it directly throws
     * NullPointerException.
     */
    public Boolean getNeedRecord() {
        return needRecord;
    }

    public void setNeedRecord(Boolean needRecord) {
        this.needRecord = needRecord;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * Carries the record count into an export request, next to requestId, which names the earlier
     * result to export.
     */
    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }

    public String getFcreator() {
        return fcreator;
    }

    public void setFcreator(String fcreator) {
        this.fcreator = fcreator;
    }

    public String getFcreatorname() {
        return fcreatorname;
    }

    public void setFcreatorname(String fcreatorname) {
        this.fcreatorname = fcreatorname;
    }
}
