/*
 * Parameter bean for deleting data marks within a sub-service and forecast object, and it records
 * who performed the deletion. It offers two target lists, entry row ids as strings and mark item
 * ids as Longs. Nothing here requires either list or both to be set, so the receiver decides which
 * one applies.
 */
package kd.ai.ids.core.query.data;

import java.util.List;

/**
 * 删除数据标注参数：按明细行 id 或标注项 id 删除
 */
public class DeleteDataMarkQuery {

    /**
     * Sub-service the marks belong to.
     */
    private String subServiceId;

    /**
     * 预测对象编码
     */
    private String fpredimentypeCode;

    /**
     * 操作人 id
     */
    private String fuserid;

    /**
     * 操作人名称
     */
    private String fusername;

    /**
     * 标注明细行 id
     */
    private List<String> fentryidList;

    /**
     * 标注项 id
     */
    private List<Long> idList;

    public DeleteDataMarkQuery() {
    }

    public String getSubServiceId() {
        return subServiceId;
    }

    public void setSubServiceId(String subServiceId) {
        this.subServiceId = subServiceId;
    }

    public String getFpredimentypeCode() {
        return fpredimentypeCode;
    }

    public void setFpredimentypeCode(String fpredimentypeCode) {
        this.fpredimentypeCode = fpredimentypeCode;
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

    public List<String> getFentryidList() {
        return fentryidList;
    }

    public void setFentryidList(List<String> fentryidList) {
        this.fentryidList = fentryidList;
    }

    /**
     * These ids are Long, unlike the String entry ids, so the two lists cannot be combined without
     * conversion.
     */
    public List<Long> getIdList() {
        return idList;
    }

    public void setIdList(List<Long> idList) {
        this.idList = idList;
    }
}
