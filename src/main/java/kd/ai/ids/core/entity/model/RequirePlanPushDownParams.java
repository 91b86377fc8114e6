/*
 * Plain holder for the inputs of a push-down from sales plans to a requirement plan. It carries a
 * period id, a bill title, the name of the indicator that supplies the adopted quantity, and an
 * optional list of selected sales plan ids.
 */
package kd.ai.ids.core.entity.model;

import java.util.List;

/**
 * 销售计划下推需求计划的参数
 */
public class RequirePlanPushDownParams {

    /**
     * 计划期间 id
     */
    private Long periodId;

    /**
     * 单据标题
     */
    private String billTitle;

    /**
     * 采纳量取数指标
     */
    private String adoptqtyindicator;

    /**
     * 选中的销售计划 id，为空表示全部
     */
    private List<Long> selectedIdList;

    /**
     * Every field starts null, and callers fill them through the setters.
     */
    public RequirePlanPushDownParams() {
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getBillTitle() {
        return billTitle;
    }

    public void setBillTitle(String billTitle) {
        this.billTitle = billTitle;
    }

    public String getAdoptqtyindicator() {
        return adoptqtyindicator;
    }

    public void setAdoptqtyindicator(String adoptqtyindicator) {
        this.adoptqtyindicator = adoptqtyindicator;
    }

    public List<Long> getSelectedIdList() {
        return selectedIdList;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through
     * getSelectedIdList.
     */
    public void setSelectedIdList(List<Long> selectedIdList) {
        this.selectedIdList = selectedIdList;
    }
}
