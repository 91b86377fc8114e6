package kd.ai.ids.plugin.card;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.ai.ids.core.cache.IdsPageCache;
import kd.ai.ids.core.service.IAgreementService;
import kd.ai.ids.core.service.IDataappService;
import kd.ai.ids.core.service.IIdsServerService;
import kd.ai.ids.core.service.ITenantModelService;
import kd.ai.ids.core.service.ITenantService;
import kd.ai.ids.core.service.Services;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 卡片插件基类。
 * <p>
 * Base of the app-home card plug-ins, like BaseFormPlugin for forms: service accessors and one
 * IdsPageCache per page (built on initialize, saved on destory and released with the page). After
 * the card's data is bound it is refreshed with its settings (the show parameter's custom
 * parameters); a card shown in the portal designer gets the custom parameter
 * {@value #KEY_DESIGN_MODE} = true.
 */
public abstract class BaseCardPlugin extends AbstractFormPlugin {

    /** Custom parameter marking a card shown in the portal designer. */
    public static final String KEY_DESIGN_MODE = "isDesignMode";

    /** Page cache key of the card's settings, as JSON. */
    public static final String KEY_CARD_CONFIG = "cardConfig";

    private IdsPageCache cache;

    public IIdsServerService idsServer() {
        return Services.get(IIdsServerService.class);
    }

    public IDataappService dataAppService() {
        return Services.get(IDataappService.class);
    }

    public ITenantService tenantService() {
        return Services.get(ITenantService.class);
    }

    public IAgreementService agreementService() {
        return Services.get(IAgreementService.class);
    }

    public ITenantModelService tenantModelService() {
        return Services.get(ITenantModelService.class);
    }

    /** The page cache; null before initialize. */
    public IdsPageCache getCache() {
        return cache;
    }

    /** True when the card is shown in the portal designer, false on a running home page. */
    public boolean isDesignMode() {
        Object flag = this.getView().getFormShowParameter().getCustomParam(KEY_DESIGN_MODE);
        return flag != null && Boolean.parseBoolean(flag.toString());
    }

    @Override
    public void initialize() {
        if (cache == null) {
            cache = new IdsPageCache(this.getView().getPageId());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        refreshCard(cardConfig());
    }

    /**
     * Refreshes the card with its settings. The base keeps them in the page cache under
     * {@value #KEY_CARD_CONFIG}; subclasses call super first, then adjust what the card shows.
     */
    protected void refreshCard(Map<String, String> allConfigMap) {
        cache.put(KEY_CARD_CONFIG, JSON.toJSONString(allConfigMap));
    }

    @Override
    public void destory() {
        if (cache != null) {
            cache.saveChanges();
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        if (cache != null) {
            cache.release();
        }
    }

    /** The card's settings: the show parameter's custom parameters as texts. */
    private Map<String, String> cardConfig() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Map<String, String> config = new LinkedHashMap<>();
        if (fsp.getCustomParams() != null) {
            for (Map.Entry<String, Object> p : fsp.getCustomParams().entrySet()) {
                config.put(p.getKey(), p.getValue() == null ? null : p.getValue().toString());
            }
        }
        return config;
    }
}
