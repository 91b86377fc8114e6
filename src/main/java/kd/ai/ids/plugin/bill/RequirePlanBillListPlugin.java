/*
 * Extends the requirement plan bill list in three ways. A billno hyperlink or the view operation
 * opens the plan in a new tab, on the entry form or the detail form. For draft rows that the
 * platform's delete actually removed, the delete operation also removes their entries and push
 * history. Filter setup looks for a default period, first from the caller's parameters and
 * otherwise from the latest sales plan.
 */
package kd.ai.ids.plugin.bill;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.ai.ids.core.enumtype.IdsFormIdEnum;
import kd.ai.ids.plugin.form.BaseListPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class RequirePlanBillListPlugin extends BaseListPlugin {

    private static final String KEY_TOOLBARAP = "toolbarap";
    private static final String KEY_BAR_DELETE = "bar_delete";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The literal names the same toolbar as KEY_TOOLBARAP, so item clicks on that toolbar
        // reach this plugin.
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    /**
     * Only billno links from a bill list are handled. Cancelling the event suppresses the
     * platform's default bill opening in favour of the entry form.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if ("billno".equals(args.getFieldName()) && args.getHyperLinkClickEvent() instanceof BillListHyperLinkClickEvent) {
            args.setCancel(true);
            BillListHyperLinkClickEvent linkClickEvent = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
            Object pkId = linkClickEvent.getCurrentRow().getPrimaryKeyValue();
            //获取需求计划和配置信息
            DynamicObject object = BusinessDataServiceHelper.loadSingle(pkId, "ids_requireplan");
            String billTitle = object.getString("billtitle");
            String config = object.getString("config_tag");
            // The plan's config_tag text is parsed as JSON and handed to the opened form together
            // with the plan id.
            JSONObject requirePlanConfig = JSONObject.parseObject(config);
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("ids_requireplan_entry");
            fsp.setCaption(String.format("需求计划单-%s",billTitle));
            fsp.setCustomParam("id", pkId);
            fsp.setCustomParam("config_tag", requirePlanConfig);
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            super.getView().showForm(fsp);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operatorKey = afterDoOperationEventArgs.getOperateKey();
        // Runs after the platform's own delete operation. The remaining cleanup covers only the
        // selected rows with status A that the delete removed, and uses the ids read from this
        // list selection.
        if (StringUtils.equalsIgnoreCase(operatorKey, "delete")){
            // 获取用户选择
            // 删除数据
            ListSelectedRowCollection selectedRowCollection = ((IListView)super.getView()).getSelectedRows();
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            //当选择数据不为空的时候
            if (operationResult != null && selectedRowCollection!=null && !selectedRowCollection.isEmpty()){
                // Keeps rows that are in status A and also appear among the operation's successful
                // primary keys. For example, if three rows are selected, two are in status A and
                // one of those failed to delete, only one id remains.
                List<Long> requirePlanIds = (List<Long>)selectedRowCollection.stream().filter(new Predicate<ListSelectedRow>() {
                    @Override
                    public boolean test(ListSelectedRow listSelectedRow) {
                        String billstatus=listSelectedRow.getBillStatus();
                        //查找所有暂存的数据
                        return StringUtils.equalsIgnoreCase(billstatus,"A")
                                && operationResult.getSuccessPkIds().contains(listSelectedRow.getPrimaryKeyValue());
                    }
                }).map(new Function<ListSelectedRow, Long>() {
                    @Override
                    public Long apply(ListSelectedRow listSelectedRow) {
                        return (Long)listSelectedRow.getPrimaryKeyValue();
                    }
                }).collect(Collectors.toList());
                // 子单据删除
                QFilter[] filters=new QFilter[]{new QFilter("requireplanid","in", requirePlanIds)};
                // Entries are removed before their header rows, and push history is removed last,
                // all matched by the same id list.
                DeleteServiceHelper.delete("ids_requireplan_entry",filters);
                // 删除主单据
                DeleteServiceHelper.delete("ids_requireplan",new QFilter[]{new QFilter("id","in",requirePlanIds)});
                //删除推送历史
                DeleteServiceHelper.delete(IdsFormIdEnum.IDS_SALESPLAN_PUSH_HIS.getId(), new QFilter("requireplanid", "in", requirePlanIds).toArray());
            }
            // The list is refreshed after every delete, even when no ids qualified for cleanup.
            super.getView().invokeOperation("refresh");
        }
        else if(StringUtils.equalsIgnoreCase(operatorKey, "view")) {
            // Uses only the row under focus, not the full selection, and opens the detail form
            // instead of the entry form.
            IListView view = (IListView) super.getView();
            Object pkId = view.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            //获取需求计划和配置信息
            DynamicObject object = BusinessDataServiceHelper.loadSingle(pkId, "ids_requireplan");
            String billTitle = object.getString("billtitle");
            String config = object.getString("config_tag");
            JSONObject requirePlanConfig = JSONObject.parseObject(config);
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("ids_requireplan_detail");
            fsp.setCaption(String.format("需求计划单明细-%s",billTitle));
            fsp.setCustomParam("id", pkId);
            fsp.setCustomParam("config_tag", requirePlanConfig);
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            super.getView().showForm(fsp);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // A periodid passed in by the caller takes priority over the latest-period lookup.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //优先使用传入的期间
        Long lastPeriodIdDefault = (Long)formShowParameter.getCustomParam("periodid");
        //未传入时取最后一期的id
        if (null == lastPeriodIdDefault){
            lastPeriodIdDefault = this.getLastPeriodId();
        }
        if (lastPeriodIdDefault != null) {
            args.getFilterColumn("periodid.number");
        }
    }

    /**
     * Loads at most one ids_salesplan row, the one with the highest id. It returns that row's
     * period key, or null when there is no plan or the plan has no period.
     */
    private Long getLastPeriodId() {
        Long periodId = null;
        //获取最后一期的id
        DynamicObject[] lastSingleSalesplanDoArr = BusinessDataServiceHelper.load("ids_salesplan", "id,periodid", null, "id desc", 1);
        if (lastSingleSalesplanDoArr != null && lastSingleSalesplanDoArr.length > 0) {
            //获取最后一期的ID
            DynamicObject periodDo = lastSingleSalesplanDoArr[0].getDynamicObject("periodid");
            if (periodDo != null) {
                periodId = (Long) periodDo.getPkValue();
            }
        }
        return periodId;
    }
}
