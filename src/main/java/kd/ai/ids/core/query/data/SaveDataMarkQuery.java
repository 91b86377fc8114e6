/*
 * Parameters for saving a data mark: the forecast objects or entry rows it targets, its mark type
 * and tag, the marked date range, a weight, and who saved it. Dates use java.util.Date and the
 * weight uses BigDecimal, unlike the string dates of FilterItemQuery, so callers convert values
 * before setting them. Nothing here checks that the start date precedes the end date or that the
 * tag fields agree with each other.
 */
package kd.ai.ids.core.query.data;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * 保存数据标注参数
 */
public class SaveDataMarkQuery {

    /**
     * Sub-service whose marks are saved.
     */
    private String subServiceId;

    /**
     * 预测对象编码
     */
    private List<String> fpredimentypeCodeList;

    /**
     * 标注明细行 id
     */
    private List<String> fentryidList;

    /**
     * 标注类型，取 MarkTypeEnum 的 id
     */
    private String fmarktype;

    /**
     * 数据标签编码
     */
    private String ftag;

    /**
     * 标签类型
     */
    private String ftagtype;

    /**
     * 标签名称
     */
    private String ftagname;

    /**
     * 自定义标签
     */
    private String fcustomTag;

    /**
     * 标注开始日期
     */
    private Date fstartDate;

    /**
     * 标注结束日期
     */
    private Date fendDate;

    /**
     * 权重
     */
    private BigDecimal fweight;

    /**
     * 操作人 id
     */
    private String fuserid;

    /**
     * 操作人名称
     */
    private String fusername;

    public SaveDataMarkQuery() {
    }

    public String getSubServiceId() {
        return subServiceId;
    }

    public void setSubServiceId(String subServiceId) {
        this.subServiceId = subServiceId;
    }

    public List<String> getFpredimentypeCodeList() {
        return fpredimentypeCodeList;
    }

    public void setFpredimentypeCodeList(List<String> fpredimentypeCodeList) {
        this.fpredimentypeCodeList = fpredimentypeCodeList;
    }

    /**
     * Entry ids are strings, the same type DeleteDataMarkQuery uses for its entry list.
     */
    public List<String> getFentryidList() {
        return fentryidList;
    }

    public void setFentryidList(List<String> fentryidList) {
        this.fentryidList = fentryidList;
    }

    public String getFmarktype() {
        return fmarktype;
    }

    public void setFmarktype(String fmarktype) {
        this.fmarktype = fmarktype;
    }

    public String getFtag() {
        return ftag;
    }

    public void setFtag(String ftag) {
        this.ftag = ftag;
    }

    public String getFtagtype() {
        return ftagtype;
    }

    public void setFtagtype(String ftagtype) {
        this.ftagtype = ftagtype;
    }

    public String getFtagname() {
        return ftagname;
    }

    public void setFtagname(String ftagname) {
        this.ftagname = ftagname;
    }

    /**
     * Custom tag, held separately from the coded tag fields ftag, ftagtype and ftagname.
     */
    public String getFcustomTag() {
        return fcustomTag;
    }

    public void setFcustomTag(String fcustomTag) {
        this.fcustomTag = fcustomTag;
    }

    /**
     * The Date object is stored and returned by reference, so mutating it through this getter also
     * changes the query; the same holds for fendDate.
     */
    public Date getFstartDate() {
        return fstartDate;
    }

    public void setFstartDate(Date fstartDate) {
        this.fstartDate = fstartDate;
    }

    public Date getFendDate() {
        return fendDate;
    }

    public void setFendDate(Date fendDate) {
        this.fendDate = fendDate;
    }

    /**
     * BigDecimal keeps the weight exact, so a value such as 0.1 is not subject to binary
     * floating-point rounding.
     */
    public BigDecimal getFweight() {
        return fweight;
    }

    public void setFweight(BigDecimal fweight) {
        this.fweight = fweight;
    }

    public String getFuserid() {
        return fuserid;
    }

    public void setFuserid(String fuserid) {
        this.fuserid = fuserid;
    }

    public String getFusername() {
        return fusername;
    }

    public void setFusername(String fusername) {
        this.fusername = fusername;
    }
}
