/*
 * Drives a bill form that sets up a sales prediction for a new product. When the material or
 * warehouse changes, it fills the first distribution date, first-week quantity and price from the
 * realtime predict service, then derives the price position. A change to the date or price only
 * recomputes the price position. The start-predict toolbar item validates the form and checks that
 * the material is a new product. It then submits a prediction, saves a scheme record carrying the
 * returned request id, opens the result page and closes this form. Small getters unpack the org,
 * warehouse and material reference objects held in the model.
 */
package kd.ai.ids.plugin.bill;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.ai.ids.core.service.IRealtimePredictService;
import kd.ai.ids.core.service.Services;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang3.StringUtils;

public class NewProductPredictBillViewPlugin extends AbstractBillPlugIn {

    private final static Log logger = LogFactory.getLog(NewProductPredictBillViewPlugin.class);

    /**
     * Obtained once per plugin instance from the service registry; it is shared by the
     * field-filling handlers, the validation checks and the scheme saving, while startPredict
     * looks up its own instance.
     */
    IRealtimePredictService service = (IRealtimePredictService) Services.get(IRealtimePredictService.class);

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Field names are compared ignoring case. Material and warehouse changes refill all
        // derived fields, while date and price changes refresh only the price position.
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        if (StringUtils.equalsIgnoreCase(name, "materialid")) {
            // 物料变更
            relationHandle();
        } else if (StringUtils.equalsIgnoreCase(name, "firstdistributiondate")) {
            // 首次铺货日期变更
            loadPricePosition();
        } else if (StringUtils.equalsIgnoreCase(name, "price")) {
            // 参考价格变更
            loadPricePosition();
        } else if (StringUtils.equalsIgnoreCase(name, "warehouseid")) {
            // 仓库变更
            relationHandle();
        }
    }

    /**
     * Needs both date and price, and a non-zero price; otherwise it returns and leaves the current
     * price position untouched. Org, warehouse and material values are passed on even when null. A
     * negative price passes the signum check and is still sent to the service.
     */
    private void loadPricePosition() {
        Long materialMaseterId = this.getMaterialMasterId();
        String orgNumber = this.getOrgNumber();
        String warehouseNumber = this.getWarehouseNumber();
        Object dateValue = getModel().getValue("firstdistributiondate");
        Object priceValue = getModel().getValue("price");
        if (dateValue == null || priceValue == null) {
            return;
        }
        java.util.Date firstdistributiondate = (java.util.Date) dateValue;
        BigDecimal price = (BigDecimal) priceValue;
        if (price.signum() == 0) {
            return;
        }
        this.initPricePosition(orgNumber, warehouseNumber, materialMaseterId, firstdistributiondate, price);
    }

    /**
     * Only org, warehouse and material ids are required. The material master id and the org and
     * warehouse numbers are not checked and may reach the service as null.
     */
    private void relationHandle() {
        Long orgId = this.getOrgId();
        Long materialId = this.getMaterialId();
        Long materialMasterId = this.getMaterialMasterId();
        Long warehouseId = this.getWarehouseId();
        String orgNumber = this.getOrgNumber();
        String warehouseNumber = this.getWarehouseNumber();
        if (orgId == null || warehouseId == null || materialId == null) {
            return;
        }
        this.initRelationFiled(orgId, materialMasterId,materialId, warehouseId, orgNumber, warehouseNumber);
    }

    /**
     * The date is fetched and set first because the first-week quantity lookup takes it as input.
     * The date, quantity and price are always written, even as null, which replaces any earlier
     * values. The price position is only recomputed when a date exists and the price is non-zero.
     */
    private void initRelationFiled(Long orgId, Long materialMasterId,Long materialId, Long warehouseId, String orgNumber, String warehouseNumber) {
        IDataModel model = this.getModel();
        java.util.Date firstdistributiondate = this.service.getFirstDistributiondate(orgId,materialId, warehouseId);
        model.setValue("firstdistributiondate", firstdistributiondate);
        //初始化首次铺货数量
        BigDecimal firstweekdistributionqty=this.service.getFirstweekdistributionqty(firstdistributiondate,orgId,materialId,warehouseId);
        model.setValue("firstweekdistributionqty", firstweekdistributionqty);

        BigDecimal price = this.service.getPrice(orgId, materialId, warehouseId);
        model.setValue("price", price);
        // On these early returns the previous priceposition value is left as it was.
        if (firstdistributiondate == null) {
            return;
        }
        if (price == null || price.signum() == 0) {
            return;
        }
        this.initPricePosition(orgNumber, warehouseNumber, materialMasterId, firstdistributiondate, price);
    }

    private void initPricePosition(String orgNumber, String warehouseNumber, Long materialMasterId, Date firstdistributiondate, BigDecimal price) {
        IDataModel model = this.getModel();

        // The date is sent as eight digits in year, month, day order. Both callers already
        // guarantee a non-null date, so the null branch of the conditional is not reached from
        // this class.
        JSONObject pricePosition = this.service.getPricePosition(
                orgNumber, warehouseNumber, materialMasterId, (firstdistributiondate != null) ?
                        DateFormatUtils.format(firstdistributiondate,"yyyyMMdd") : null, price);
        // Only the fpriceposition string of the service's JSON reply is copied into the form.
        model.setValue("priceposition", pricePosition.getString("fpriceposition"));
    }

    /**
     * 获取组织Id
     *
     * @return 组织Id
     */
    private Long getOrgId() {
        IBillModel model = (IBillModel) this.getModel();
        Object value = model.getValue("orgid");
        if (value != null) {
            DynamicObject org = (DynamicObject)value;
            Long orgId = org.getLong("id");
            return orgId;
        }
        return null;
    }

    /**
     * Same lookup as getOrgId but returns the org's number, which the price and prediction
     * services take instead of the id.
     */
    private String getOrgNumber() {
        IBillModel model = (IBillModel) this.getModel();
        Object value = model.getValue("orgid");
        if (value != null) {
            DynamicObject org = (DynamicObject)value;
            String orgNumber = org.getString("number");
            return orgNumber;
        }
        return null;
    }

    /**
     * 获取仓库Id
     *
     * @return 仓库Id
     */
    private Long getWarehouseId() {
        IBillModel model = (IBillModel) this.getModel();
        Object value = model.getValue("warehouseid");
        if (value != null) {
            DynamicObject house = (DynamicObject)value;
            Long houseId = house.getLong("id");
            return houseId;
        }
        return null;
    }
    /**
     * 获取仓库编码
     *
     * @return 仓库编码
     */
    private String getWarehouseNumber() {
        IBillModel model = (IBillModel) this.getModel();
        Object value = model.getValue("warehouseid");
        if (value != null) {
            DynamicObject house = (DynamicObject)value;
            String houseNumber = house.getString("number");
            return houseNumber;
        }
        return null;
    }

    /**
     * Id of the material row itself, as opposed to its master record read by getMaterialMasterId.
     */
    private Long getMaterialId() {
        IBillModel model = (IBillModel) this.getModel();
        Object value = model.getValue("materialid");
        if (value != null) {
            DynamicObject material = (DynamicObject)value;
            Long materialId = material.getLong("id");
            return materialId;
        }
        return null;
    }

    /**
     * The dotted path reads the id of the material's master reference, which the price position
     * and seasonal lookups use.
     */
    private Long getMaterialMasterId() {
        IBillModel model = (IBillModel) this.getModel();
        Object value = model.getValue("materialid");
        if (value != null) {
            DynamicObject material = (DynamicObject)value;
            Long materialMasterId = material.getLong("masterid.id");
            return materialMasterId;
        }
        return null;
    }

    /**
     * Number of the material's master record, sent with the prediction request.
     */
    private String getMaterialNumber() {
        IBillModel model = (IBillModel) this.getModel();
        Object value = model.getValue("materialid");
        if (value != null) {
            DynamicObject material = (DynamicObject)value;
            String materialNumber = material.getString("masterid.number");
            return materialNumber;
        }
        return null;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();

        if (StringUtils.equalsIgnoreCase(key, "bar_start_predict")) {
            boolean validate = this.validateForm();
            if (!validate){
                return;
            }
            boolean materialIsNewProduct = this.materialIsNewProduct();
            if (!materialIsNewProduct) {
                super.getView().showErrorNotification("录入物料不是新品，请重新设置。");
                return;
            }

            // An empty request id is only logged. The scheme is still saved, with status fail, and
            // the form still closes.
            String requestId=this.startPredict();
            if (StringUtils.isEmpty(requestId)){
                logger.info("predict fail...");
            }

            // 保存预测方案
            savePredictRecord(requestId);

            // 关闭表单
            super.getView().close();

        }
    }

    // 关闭时不检查数据变更
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turning off the data-change check lets the view close without a confirmation prompt,
        // even though the model was edited, for example by the number written in
        // savePredictRecord.
        e.setCheckDataChange(false);
    }

    /**
     * Asks the service whether the selected material counts as a new product for this org and
     * warehouse.
     */
    private boolean materialIsNewProduct() {
        return service.materialIsNewProduct(this.getOrgId(), this.getWarehouseId(), this.getMaterialId());
    }

    /**
     * Decides in validateForm whether the first distribution date must be checked.
     */
    private boolean materialHasSale() {
        return service.materialHasSale(this.getOrgId(), this.getWarehouseId(), this.getMaterialId());
    }

    /**
     * Opens the result form in a new main tab and passes the saved scheme's primary key as the
     * custom parameter id.
     */
    private void openPredictAnalystPage(Long pk) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("ids_ns_predict_result");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        Map<String,Object> customParams=new HashMap<>();
        customParams.put("id",pk);
        formShowParameter.setCustomParams(customParams);
        super.getView().showForm(formShowParameter);
    }

    // 校验表单
    private boolean validateForm(){
        boolean result = true;
        IBillModel model = (IBillModel) this.getModel();

        Object price = model.getValue("price");
        if (price==null){
            super.getView().showErrorNotification("\"参考价格\"必须大于0。");
            return false;
        }
        BigDecimal value = (BigDecimal)price;
        if (value.compareTo(BigDecimal.ZERO)<=0){
            super.getView().showErrorNotification("\"参考价格\"必须大于0。");
            return false;
        }

        //首次铺货数量不能为空  首次铺货日期不能为空
        Object firstweekdistributionqty = model.getValue("firstweekdistributionqty");
        if (firstweekdistributionqty==null){
            super.getView().showErrorNotification("初始周铺货量不能为空。");
            return false;
        }
        BigDecimal qty = (BigDecimal)firstweekdistributionqty;
        // Zero or negative quantities get the same "cannot be empty" message as null.
        if(qty.compareTo(BigDecimal.ZERO)<=0){
            super.getView().showErrorNotification("初始周铺货量不能为空。");
            return false;
        }

        if (!this.materialHasSale()) {
            Object datevalue = model.getValue("firstdistributiondate");
            if (datevalue==null){
                super.getView().showErrorNotification("首次铺货日期不能为空。");
                return false;
            }
            java.util.Date firstdistributiondate = (java.util.Date)datevalue;
            Date nowDate=new Date();
            SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd");
            String firstDayStr=sdf.format(firstdistributiondate);
            String nowDayStr=sdf.format(nowDate);
            // Both days are formatted as eight-digit numbers, so the time of day is ignored. A
            // first distribution date earlier today still passes, and any earlier calendar day
            // fails.
            if (Long.parseLong(firstDayStr)<Long.parseLong(nowDayStr)){
                super.getView().showErrorNotification("新品无销售时，首次铺货日期必须大于等于当前日期。");
                return false;
            }
        }
        return result;
    }

    /**
     * 保存预测信息，并打开预测结果页面，返回请求Id
     *
     * @param requestId
     */
    private String savePredictRecord(String requestId) {
        IDataModel model = this.getModel();
        DynamicObject material = (DynamicObject)model.getValue("materialid");
        Object materialId = material.get("id");
        Object caseName = model.getValue("name");
        Object remark = model.getValue("remark");
        DynamicObject org = (DynamicObject)model.getValue("orgid");
        DynamicObject warehouse= (DynamicObject)model.getValue("warehouseid");
        Object orgid = org.get("id");
        Object warehouseId = warehouse.get("id");

        //生成方案保存数据
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("ids_ns_predict_scheme");
        entity.set("materialid",materialId);
        entity.set("name",caseName);
        String materialNumber=material.getString("masterid.number");
        //计算预测编号
        String predictNumber=this.service.genPredictNumber(this.getMaterialId(),materialNumber);
        model.setValue("number",predictNumber);
        entity.set("number",predictNumber);
        entity.set("orgid",orgid);
        entity.set("warehouseid",warehouseId);

        entity.set("remark",remark);
        entity.set("firstweekdistributionqty",model.getValue("firstweekdistributionqty"));
        entity.set("firstdistributiondate",model.getValue("firstdistributiondate"));
        entity.set("price",model.getValue("price"));
        entity.set("priceposition",model.getValue("priceposition"));
        entity.set("creatorid",model.getValue("creatorid"));
        entity.set("createtime",model.getValue("createtime"));
        entity.set("requestid",requestId);
        entity.set("caltime",new Date());
        // An empty or null request id marks the scheme as fail; otherwise it starts as processing.
        if (StringUtils.isEmpty(requestId)) {
            entity.set("predictstatus", "fail");
        }else {
            entity.set("predictstatus", "processing");
        }
        SaveServiceHelper.save(new DynamicObject[] {entity});
        // The primary key is read from the entity after the save call and passed to the result
        // page.
        Long pk = (Long)entity.getPkValue();
        openPredictAnalystPage(pk);
        return requestId;
    }


    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
    }


    // 请求算法模型
    private String startPredict(){
        IRealtimePredictService realtimePredictService = (IRealtimePredictService) Services.get(IRealtimePredictService.class);
        String orgNumber = this.getOrgNumber();
        String warehouseNumber = this.getWarehouseNumber();
        String materialNumber = this.getMaterialNumber();
        this.getMaterialId();
        Long materialMasterId = this.getMaterialMasterId();
        Object dateValue = getModel().getValue("firstdistributiondate");
        String firstdistributiondate ="";
        if (dateValue != null) {
            firstdistributiondate=DateFormatUtils.format((java.util.Date)dateValue,"yyyy-MM-dd");
        }
        logger.info("firstdistributiondate:{}",firstdistributiondate);
        BigDecimal price=(getModel().getValue("price")!=null)?(BigDecimal) getModel().getValue("price"):null;

        String fpriceposition="";
        if (getModel().getValue("priceposition")!=null){
            fpriceposition = (String)getModel().getValue("priceposition");
        }
        logger.info("fpriceposition:{}",fpriceposition);
        BigDecimal ffirstweekdistributionqty=null;
        if (getModel().getValue("firstweekdistributionqty")!=null){
            ffirstweekdistributionqty=(BigDecimal)getModel().getValue("firstweekdistributionqty");
        }
        logger.info("ffirstweekdistributionqty:{}",ffirstweekdistributionqty);
        // The seasonal-product flag is looked up first because submitPredict takes it as an
        // argument.
        String fseasonalproducts= realtimePredictService.getSeasonProductFlag(orgNumber,warehouseNumber,materialMasterId,firstdistributiondate);
        logger.info("fseasonalproducts:{}",fseasonalproducts);
        //发起预测请求
        JSONObject result=realtimePredictService.submitPredict(orgNumber,warehouseNumber,materialNumber,materialMasterId,firstdistributiondate,price,
                fpriceposition,ffirstweekdistributionqty,fseasonalproducts);
        // The request id is read from the requestId key of the reply; an empty value means the
        // submission failed, and the caller still records the scheme.
        String requestId=result.getString("requestId");
        if (StringUtils.isEmpty(requestId)){
            logger.info("predict fail");
        }
        logger.info("requestId:{}",requestId);
        return requestId;
    }

}
