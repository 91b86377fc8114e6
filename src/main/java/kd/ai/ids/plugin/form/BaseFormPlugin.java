/*
 * Abstract base for form plugins that gives subclasses on-demand access to the ids core services
 * and keeps one IdsPageCache per page through the form lifecycle. Each service accessor calls
 * Services.get with its interface class every time it runs, so the plugin holds no service
 * references of its own. The cache is built from the page id in loadCustomControlMetas, or in
 * initialize if that hook left it null. Then saveChanges runs in destory and release runs in
 * pageRelease. Subclasses reach the same cache through getCache.
 */
package kd.ai.ids.plugin.form;

import java.util.EventObject;

import kd.ai.ids.core.cache.IdsPageCache;
import kd.ai.ids.core.service.IAgreementService;
import kd.ai.ids.core.service.IAnaResultService;
import kd.ai.ids.core.service.ICommonService;
import kd.ai.ids.core.service.IDashboardService;
import kd.ai.ids.core.service.IDataAnalysisService;
import kd.ai.ids.core.service.IDataMarkService;
import kd.ai.ids.core.service.IDataOutlierAnaService;
import kd.ai.ids.core.service.IDataQualityService;
import kd.ai.ids.core.service.IDataappService;
import kd.ai.ids.core.service.IGPTService;
import kd.ai.ids.core.service.IIdsParameterService;
import kd.ai.ids.core.service.IIdsServerService;
import kd.ai.ids.core.service.ILabelService;
import kd.ai.ids.core.service.IMaterialSaleAnaService;
import kd.ai.ids.core.service.IModelResultService;
import kd.ai.ids.core.service.INewProductService;
import kd.ai.ids.core.service.IPredictObjService;
import kd.ai.ids.core.service.IPredictTargetSchemeService;
import kd.ai.ids.core.service.ISupersetService;
import kd.ai.ids.core.service.ITenantModelService;
import kd.ai.ids.core.service.ITenantService;
import kd.ai.ids.core.service.Services;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class BaseFormPlugin extends AbstractFormPlugin {

    /**
     * Created per instance with getClass(), so log entries carry the concrete subclass name rather
     * than this base class.
     */
    protected Log log = LogFactory.getLog(getClass());

    /**
     * 页面缓存
     */
    private IdsPageCache cache;

    /**
     * The service accessors below all follow one shape: fetch the implementation for the interface
     * from Services at call time and return it. Adding a service means adding one more method of
     * this form.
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

    public IDashboardService dashboardService() {
        return Services.get(IDashboardService.class);
    }

    public IIdsParameterService idsParameterService() {
        return Services.get(IIdsParameterService.class);
    }

    public ISupersetService supersetService() {
        return Services.get(ISupersetService.class);
    }
    
    public IGPTService gptService() {
        return Services.get(IGPTService.class);
    }
    
    /**
     * Returns null if called before loadCustomControlMetas or initialize has set the cache.
     */
    public IdsPageCache getCache() {
        return cache;
    }

    /**
     * Looks up the control by key and sets its text only when the view returns a control, so a key
     * with no matching control is silently ignored.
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
        // The event source is expected to be the FormShowParameter of the page being opened. Its
        // page id keys the cache, so each page gets its own IdsPageCache.
        FormShowParameter formShowParameter = (FormShowParameter)e.getSource();
        cache = new IdsPageCache(formShowParameter.getPageId());
    }

    @Override
    public void initialize() {
        // Fallback for when loadCustomControlMetas did not create the cache. An existing cache is
        // kept rather than replaced, and the page id comes from the view instead of the show
        // parameter.
        if (cache == null) {
            cache = new IdsPageCache(this.getView().getPageId());
        }
    }

    @Override
    public void destory() {
        super.destory();
        // Persists pending cache changes when the plugin is destroyed, after the superclass
        // teardown. The null check covers a plugin destroyed before either creating hook ran.
        if (cache != null) {
            cache.saveChanges();
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Releases the page cache when the platform releases the page. Saving in destory and
        // releasing here are separate steps, and neither one re-creates the cache.
        if (cache != null) {
            cache.release();
        }
    }
}
