/*
 * Dialog that turns a sales plan period into a require plan push-down request. On opening, it
 * fills the period and a derived bill title from the caller's custom parameters. For a push of
 * selected bills it hides the period field. Clicking OK validates the inputs; a full push-down
 * also requires every bill in the period to be audited. It then rejects duplicate require plan
 * titles, needs at least one audited bill, caches a JSON result and closes. beforeClosed returns
 * the cached result to the parent, and the push-down type travels through the page cache from
 * afterCreateNewData to the click handler.
 */
package kd.ai.ids.plugin.form.salesplan;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.ai.ids.core.enumtype.BillStatusEnum;
import kd.ai.ids.core.enumtype.PushdownTypeEnum;
import kd.ai.ids.plugin.form.BaseFormPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * <b> 云表单插件 -> 销售计划</b> <br/>
 */
public class SalesPlanPushDlgFormPlugin extends BaseFormPlugin {

    /**
     * 确定按钮
     */
    private static final String KEY_BTNOK = "btnok";

    /**
     * 取消按钮
     */
    private static final String KEY_BTNCANCEL = "btncancel";
    /**
     * 下推目标销售计划周期字段
     */
    private static final String KEY_PERIOD = "period";

    /**
     * 下推生成需求计划单标题 字段
     */
    private static final String KEY_BILL_TITLE = "billtitle";

    /**
     * 下推结果缓存
     */
    private static final String KEY_PUSH_RESULT = "pushResult";


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{KEY_BTNOK, KEY_BTNCANCEL});
    }

    /**
     * Picking another period rebuilds the bill title from that period's name; clearing the period
     * leaves the title unchanged.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (StringUtils.equalsIgnoreCase(name, KEY_PERIOD)) {
            ChangeData[] changeData = e.getChangeSet();
            // Only the first change entry is read, which matches a single-value period field.
            DynamicObject periodDo = (DynamicObject) changeData[0].getNewValue();
            if (periodDo != null) {
                String billTitle = periodDo.getString("name");
                billTitle = genRequirePlanBillTitle(billTitle);
                this.getModel().setValue(KEY_BILL_TITLE, billTitle);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String evtKey = ctl.getKey();
        if (StringUtils.equalsIgnoreCase(KEY_BTNOK, evtKey)){
            DynamicObject periodDo = (DynamicObject)this.getModel().getValue(KEY_PERIOD);
            String billTitle = (String)this.getModel().getValue(KEY_BILL_TITLE);
            String adoptqtyIndicator = (String)this.getModel().getValue("adoptqtyindicator");
            //下推方式
            String pushdownType = this.getCache().get("pushdownType");

            if (periodDo == null) {
                this.getView().showTipNotification("请选择要下推的销售计划周期");
                return;
            }

            if (StringUtils.isEmpty(adoptqtyIndicator)) {
                this.getView().showTipNotification("请选择最终采纳数量默认填充指标");
                return;
            }

            if (StringUtils.isEmpty(billTitle)) {
                this.getView().showTipNotification("请填写下推生成需求计划单标题");
                return;
            }

            // Assumes the period primary key is a Long; unboxing into a long requires it to be
            // non-null.
            long periodId = (Long)periodDo.getPkValue();
            //如果是全量下推，下推前验证一下所选之周期是否还存在未审核单据
            if (StringUtils.equalsIgnoreCase(pushdownType, PushdownTypeEnum.PUSHDOWN.getId())) {
                // Counts bills of the period in any status other than audited; a single such bill
                // stops a full push-down.
                QFilter qFilter = new QFilter("periodid", "=", periodId)
                        .and("billstatus", "!=", BillStatusEnum.AUDITED.getId());
                int existsUnAuditedCount = ORM.create().count(this.getClass().getName(), "ids_salesplan", "id", qFilter.toArray());
                if (existsUnAuditedCount > 0) {
                    this.getView().showTipNotification(String.format("销售计划周期存在%s张单据未审核，请先审核再下推", existsUnAuditedCount));
                    return;
                }
            }

            // Title match is exact, so a require plan differing only in spacing or case does not
            // block the push.
            QFilter requirePlanQFilter = new QFilter("billtitle", "=", billTitle);
            DynamicObject requireplanPeriodDo = BusinessDataServiceHelper.loadSingle("ids_requireplan",
                    "id,billtitle", requirePlanQFilter.toArray());
            if (requireplanPeriodDo != null) {
                // 如果已存在名称相同的需求计划单，提示并中断下推操作
                log.info("[terminated]A require plan with the same name : {} already exists, pushdown terminated.", billTitle);
                this.getView().showTipNotification(String.format("已存在名称【%s】的需求计划单，请先删除再下推", billTitle));
                return;
            }

            //查询该周期下已审核的销售计划单
            QFilter salesplanQFilter = new QFilter("periodid", "=", periodId)
                    .and("billstatus", "=", BillStatusEnum.AUDITED.getId());
            // Any one audited bill suffices; its model type id and name are copied into the
            // result.
            DynamicObject salesplanDo = BusinessDataServiceHelper.loadSingle("ids_salesplan",
                    salesplanQFilter.toArray());
            if (salesplanDo == null) {
                this.getView().showTipNotification("暂无已审核单据，禁止下推");
                return;
            }

            JSONObject pushResult = new JSONObject();
            pushResult.put("status", Boolean.TRUE);
            pushResult.put("modeltypeid", salesplanDo.getString("modeltypeid"));
            pushResult.put("modeltypename", salesplanDo.getString("modeltypename"));
            pushResult.put("billtitle", billTitle);
            // The period id is taken from the bill's own period reference, which matches the
            // filter above.
            pushResult.put("periodid", salesplanDo.getDynamicObject("periodid").getPkValue());
            pushResult.put("adoptqtyindicator", adoptqtyIndicator);
            pushResult.put("pushdownType", pushdownType);

            String saveResult = JSON.toJSONString(pushResult);
            this.getCache().put(KEY_PUSH_RESULT, saveResult);
            // Closing fires beforeClosed, which is what hands the cached result back to the
            // parent.
            this.getView().close();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long periodId = (Long) formShowParameter.getCustomParam("periodid");
        String billTitle = (String) formShowParameter.getCustomParam("name");
        String pushdownType = (String) formShowParameter.getCustomParam("pushdownType");

        //如果为下推当前选中单据，则隐藏销售计划周期字段，修改窗口标题
        if (StringUtils.equalsIgnoreCase(pushdownType, PushdownTypeEnum.PUSHDOWN_SELECTED.getId())) {
            // A push of selected bills works on a period the caller already fixed, so the field is
            // hidden rather than left open for change.
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_PERIOD});
            this.getView().setFormTitle(new LocaleString("下推当前选中单据生成需求计划单"));
        }

        // Setting the period below fires propertyChanged, which derives the title again from the
        // period name; the explicit value set next is the one that remains.
        billTitle = genRequirePlanBillTitle(billTitle);
        this.getModel().setValue(KEY_PERIOD, periodId);
        this.getModel().setValue(KEY_BILL_TITLE, billTitle);

        this.getCache().put("pushdownType", pushdownType);
    }

    /**
     * Replaces every occurrence of 销售计划单 with 需求计划单. For example, 华东销售计划单 becomes 华东需求计划单, and a
     * title without that phrase is returned as it was.
     */
    private String genRequirePlanBillTitle(String billTitle) {
        if (StringUtils.contains(billTitle, "销售计划单")) {
            billTitle = billTitle.replace("销售计划单", "需求计划单");
        }
        return billTitle;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Returns whatever is cached under the result key, so a cancel or a failed validation
        // passes back no result written by this dialog.
        this.getView().returnDataToParent(this.getCache().get(KEY_PUSH_RESULT));
    }
}
