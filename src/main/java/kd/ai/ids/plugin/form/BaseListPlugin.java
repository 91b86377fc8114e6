/*
 * Abstract base for list plugins that mirrors the form base: on-demand service accessors plus one
 * IdsPageCache per list page, tied to the page lifecycle. Its accessor set differs from the form
 * base: it adds the task execution and sales plan period services and leaves out the dashboard,
 * parameter, Superset and GPT ones. The cache is created in loadCustomControlMetas from the show
 * parameter's page id, with initialize as a fallback that uses the view's page id. destory then
 * saves the cache's changes and pageRelease releases it.
 */
package kd.ai.ids.plugin.form;

import java.util.EventObject;

import kd.ai.ids.core.cache.IdsPageCache;
import kd.ai.ids.core.service.IAgreementService;
import kd.ai.ids.core.service.IAnaResultService;
import kd.ai.ids.core.service.ICommonService;
import kd.ai.ids.core.service.IDataAnalysisService;
import kd.ai.ids.core.service.IDataMarkService;
import kd.ai.ids.core.service.IDataOutlierAnaService;
import kd.ai.ids.core.service.IDataQualityService;
import kd.ai.ids.core.service.IDataappService;
import kd.ai.ids.core.service.IIdsServerService;
import kd.ai.ids.core.service.ILabelService;
import kd.ai.ids.core.service.IMaterialSaleAnaService;
import kd.ai.ids.core.service.IModelResultService;
import kd.ai.ids.core.service.INewProductService;
import kd.ai.ids.core.service.IPredictObjService;
import kd.ai.ids.core.service.IPredictTargetSchemeService;
import kd.ai.ids.core.service.ISalesPlanPeriodService;
import kd.ai.ids.core.service.ITaskExecuteService;
import kd.ai.ids.core.service.ITenantModelService;
import kd.ai.ids.core.service.ITenantService;
import kd.ai.ids.core.service.Services;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class BaseListPlugin extends AbstractListPlugin {

    /**
     * Logger named after the runtime subclass, because getClass() is evaluated per instance.
     */
    protected Log log = LogFactory.getLog(getClass());

    /**
     * 页面缓存
     */
    private IdsPageCache cache;

    /**
     * Each accessor resolves its service through Services.get at call time instead of keeping it
     * in a field.
     */
    public IIdsServerService idsServer() {
        return Services.get(IIdsServerService.class);
    }

    public IDataappService dataAppService() {
        return Services.get(IDataappService.class);
    }

    public ITenantService tenantService() {
        return Services.get(ITenantService.class);
    }

    public ILabelService labelService() {
        return Services.get(ILabelService.class);
    }

    public IAgreementService agreementService() {
        return Services.get(IAgreementService.class);
    }

    public IPredictTargetSchemeService predictTargetSchemeService() {
        return Services.get(IPredictTargetSchemeService.class);
    }

    public IDataQualityService dataQualityService() {
        return Services.get(IDataQualityService.class);
    }

    public ITenantModelService tenantModelService() {
        return Services.get(ITenantModelService.class);
    }

    public IAnaResultService anaResultService() {
        return Services.get(IAnaResultService.class);
    }

    public IDataAnalysisService dataAnalysisService() {
        return Services.get(IDataAnalysisService.class);
    }

    public IMaterialSaleAnaService materialSaleAnaService() {
        return Services.get(IMaterialSaleAnaService.class);
    }

    public IDataOutlierAnaService dataOutlierAnaService() {
        return Services.get(IDataOutlierAnaService.class);
    }

    public IModelResultService modelResultService() {
        return Services.get(IModelResultService.class);
    }

    public INewProductService newProductService() {
        return Services.get(INewProductService.class);
    }

    public IDataMarkService dataMarkService() {
        return Services.get(IDataMarkService.class);
    }

    public ICommonService commonService() {
        return Services.get(ICommonService.class);
    }

    public IPredictObjService predictObjService() {
        return Services.get(IPredictObjService.class);
    }
    
    public ITaskExecuteService taskExecuteService() {
        return Services.get(ITaskExecuteService.class);
    }
    
    public ISalesPlanPeriodService salesPlanPeriodService() {
        return Services.get(ISalesPlanPeriodService.class);
    }
    
    /**
     * Null until loadCustomControlMetas or initialize has created the cache.
     */
    public IdsPageCache getCache() {
        return cache;
    }

    /**
     * Sets a label's text by control key. When getControl returns null for the key, the call does
     * nothing.
     */
    public void setLabelText(String key, String text) {
        Label label = this.getView().getControl(key);
        if (label != null) {
            label.setText(text);
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // Casts the event source to FormShowParameter. The cache is keyed by that parameter's page
        // id, which keeps the cached values of each opened list page separate.
        FormShowParameter formShowParameter = (FormShowParameter)e.getSource();
        cache = new IdsPageCache(formShowParameter.getPageId());
    }

    @Override
    public void initialize() {
        // Creates the cache from the view's page id only if the metadata hook did not. Keeping an
        // existing instance avoids losing values already put into it.
        if (cache == null) {
            cache = new IdsPageCache(this.getView().getPageId());
        }
    }

    @Override
    public void destory() {
        super.destory();
        // Flushes cache changes after the superclass teardown, and is skipped when no cache was
        // ever created.
        if (cache != null) {
            cache.saveChanges();
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Releases the cache along with the page. The null check covers pages released without a
        // cache.
        if (cache != null) {
            cache.release();
        }
    }
}
