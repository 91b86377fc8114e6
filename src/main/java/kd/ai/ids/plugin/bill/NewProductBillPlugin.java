/*
 * List plugin for new-product bills that keeps each listed row's status in line with the
 * ids_new_product_exit table while a page is read, and sets default filter values. The replacement
 * data provider first fetches the page normally, then queries the exit table by product code for
 * each row. If an exit record exists, its status wins; if none exists, a row in status exit is
 * reset to normal. Each change is applied both to the displayed row and to a reloaded copy of the
 * bill, which is saved. The aipriority codes L and U are also replaced by display labels before
 * the page is returned.
 */
package kd.ai.ids.plugin.bill;

import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class NewProductBillPlugin extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(NewProductBillPlugin.class);
    /**
     * 停产
     */
    public static final String QUIT_STATUS_EXIT = "exit";
    /**
     * 正常
     */
    public static final String QUIT_STATUS_NORMAL = "normal";


    private static final String BILL_FORM_ID = "ids_new_product";

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The anonymous provider calls super.getData, so the standard paged query still runs and
        // only the returned rows are adjusted.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                rows.stream().forEach(new Consumer<DynamicObject>() {
                    @Override
                    public void accept(DynamicObject dynamicObject) {
                        String productCode = dynamicObject.getString("newproductcode");
                        // One query is issued per row, plus a load and a save for each row whose
                        // status changes, so a page of 20 rows can trigger up to 60 service calls.
                        DynamicObject productCodeEntity = QueryServiceHelper.queryOne("ids_new_product_exit", "id,status,newproductcode,createtime,modifytime", new QFilter[]{new QFilter("newproductcode", "=", productCode)});
                        if(productCodeEntity != null){
                            String exitStatus = productCodeEntity.getString("status");
                            String mainStatus = dynamicObject.getString("status");
                            // The comparison ignores case, so exit and EXIT count as equal and no
                            // save happens.
                            if(! StringUtils.equalsIgnoreCase(exitStatus, mainStatus)){
                                logger.info("modify exit status.");
                                dynamicObject.set("status", exitStatus);
                                Object pk = dynamicObject.getPkValue();
                                // Loads the stored bill by the row's primary key so the corrected
                                // status is written to storage, not just shown.
                                DynamicObject entity = BusinessDataServiceHelper.loadSingle(pk, BILL_FORM_ID);
                                entity.set("status", exitStatus);
                                SaveServiceHelper.saveOperate(BILL_FORM_ID, new DynamicObject[]{entity}, OperateOption.create());
                            }
                        }else{
                            String mainStatus = dynamicObject.getString("status");
                            //不是正常
                            if(StringUtils.equalsIgnoreCase(mainStatus, QUIT_STATUS_EXIT)){
                                dynamicObject.set("status", QUIT_STATUS_NORMAL);
                                Object pk = dynamicObject.getPkValue();
                                DynamicObject entity = BusinessDataServiceHelper.loadSingle(pk, BILL_FORM_ID);
                                entity.set("status", QUIT_STATUS_NORMAL);
                                SaveServiceHelper.saveOperate(BILL_FORM_ID, new DynamicObject[]{entity}, OperateOption.create());
                            }
                        }
                        // This mapping is for display only and is never saved; the cast requires
                        // the field to hold a String.
                        Object aiproi = dynamicObject.get("aipriority");
                        if(aiproi != null){
                            String value = (String) aiproi;
                            // Values are trimmed and compared ignoring case, for example " u "
                            // becomes 优先; any other code is shown unchanged.
                            if (StringUtils.equalsIgnoreCase("L", StringUtils.trim(value))) {
                                dynamicObject.set("aipriority", "普通");
                            } else if (StringUtils.equalsIgnoreCase("U", StringUtils.trim(value))) {
                                dynamicObject.set("aipriority", "优先");
                            }
                        }
                    }
                });
                return rows;
            }
        });
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FilterColumn createTimeFilter = args.getFilterColumn("createtime");
        // The creation-time filter gets the fixed default "24".
        createTimeFilter.setDefaultValue("24");
        //初始化停产状态筛选值
        FilterColumn exitColumn = args.getFilterColumn("status");
        // The list opens filtered to status normal.
        exitColumn.setDefaultValue(QUIT_STATUS_NORMAL);
        FilterColumn orgFilter = args.getFilterColumn("orgid.number");
        Long userId = UserServiceHelper.getCurrentUserId();
        Long switchOrg = RequestContext.get().getOrgId();
        // The organization filter gets the current organization as its default only when
        // checkOrgFunction accepts it for "05"; otherwise no default is set.
        boolean isInventory = OrgUnitServiceHelper.checkOrgFunction(switchOrg, "05");
        if (isInventory) {
            orgFilter.setDefaultValue(String.valueOf(switchOrg));
        }
    }


}
