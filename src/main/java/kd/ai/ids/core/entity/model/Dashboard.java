/*
 * Holds one dashboard as a mutable bean with getters and setters for every field, so fastjson can
 * write it to and read it from the page and session caches. Two fields carry nested JSON text
 * rather than objects: fdashboardInfo holds a DashboardInfo and ffilters holds a list of
 * DashboardFilter, and callers must parse both themselves. Boxed types let each value be null when
 * absent.
 */
package kd.ai.ids.core.entity.model;

import java.util.Date;

/**
 * 仪表盘（页面和会话缓存中以 JSON 保存）
 */
public class Dashboard {

    /**
     * Boxed Long, so the id stays null until set.
     */
    private Long id;

    /**
     * 子服务 id
     */
    private String subServiceId;

    /**
     * 所属分组 id
     */
    private Long fgroupId;

    /**
     * 名称
     */
    private String fname;

    /**
     * 类型，取 DashboardTypeEnum 的 key
     */
    private Integer ftype;

    /**
     * 状态，取 EnableEnum 的 key
     */
    private Integer fstatus;

    /**
     * 嵌入信息 JSON，见 DashboardInfo
     */
    private String fdashboardInfo;

    /**
     * 过滤条件 JSON 数组，元素见 DashboardFilter
     */
    private String ffilters;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 嵌入服务的地址
     */
    private String supersetDomain;

    /**
     * 嵌入用的访客令牌
     */
    private String guestToken;

    public Dashboard() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSubServiceId() {
        return subServiceId;
    }

    public void setSubServiceId(String subServiceId) {
        this.subServiceId = subServiceId;
    }

    public Long getFgroupId() {
        return fgroupId;
    }

    public void setFgroupId(Long fgroupId) {
        this.fgroupId = fgroupId;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public Integer getFtype() {
        return ftype;
    }

    public void setFtype(Integer ftype) {
        this.ftype = ftype;
    }

    public Integer getFstatus() {
        return fstatus;
    }

    public void setFstatus(Integer fstatus) {
        this.fstatus = fstatus;
    }

    public String getFdashboardInfo() {
        return fdashboardInfo;
    }

    /**
     * Takes raw JSON text; nothing here converts a DashboardInfo, so pass the result of
     * JSON.toJSONString on one.
     */
    public void setFdashboardInfo(String fdashboardInfo) {
        this.fdashboardInfo = fdashboardInfo;
    }

    public String getFfilters() {
        return ffilters;
    }

    /**
     * Stores a JSON array as text. To read it back, parse with DashboardFilter as the element
     * class, for example JSON.parseArray(getFfilters(), DashboardFilter.class).
     */
    public void setFfilters(String ffilters) {
        this.ffilters = ffilters;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getSupersetDomain() {
        return supersetDomain;
    }

    public void setSupersetDomain(String supersetDomain) {
        this.supersetDomain = supersetDomain;
    }

    /**
     * Returns the token as stored; nothing in this class tracks or checks its age.
     */
    public String getGuestToken() {
        return guestToken;
    }

    public void setGuestToken(String guestToken) {
        this.guestToken = guestToken;
    }
}
