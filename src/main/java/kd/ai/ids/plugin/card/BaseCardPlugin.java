package kd.ai.ids.plugin.card;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.ai.ids.plugin.form.BaseFormPlugin;
import kd.bos.form.FormShowParameter;

/**
 * 卡片插件基类。
 * <p>
 * Base of the app-home card plug-ins: the service accessors and page cache of BaseFormPlugin. After
 * the card's data is bound it is refreshed with its settings (the show parameter's custom
 * parameters); a card shown in the portal designer gets the custom parameter
 * {@value #KEY_DESIGN_MODE} = true.
 */
public abstract class BaseCardPlugin extends BaseFormPlugin {

    /** Custom parameter marking a card shown in the portal designer. */
    public static final String KEY_DESIGN_MODE = "isDesignMode";

    /** True when the card is shown in the portal designer, false on a running home page. */
    public boolean isDesignMode() {
        Object flag = this.getView().getFormShowParameter().getCustomParam(KEY_DESIGN_MODE);
        // A missing flag means false. The value is compared as text, so Boolean.TRUE and "true" in
        // any case both count.
        return flag != null && Boolean.parseBoolean(flag.toString());
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs on every data binding, each time with a freshly read copy of the settings.
        refreshCard(cardConfig());
    }

    /**
     * Refreshes the card with its settings. The base does nothing; subclasses call super first,
     * then adjust what the card shows.
     */
    protected void refreshCard(Map<String, String> allConfigMap) {
    }

    /** The card's settings: the show parameter's custom parameters as texts. */
    private Map<String, String> cardConfig() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Map<String, String> config = new LinkedHashMap<>();
        // A show parameter without custom parameters gives an empty map, never null.
        if (fsp.getCustomParams() != null) {
            for (Map.Entry<String, Object> p : fsp.getCustomParams().entrySet()) {
                // A null value stays a null entry rather than the text "null", so the key is still
                // present.
                config.put(p.getKey(), p.getValue() == null ? null : p.getValue().toString());
            }
        }
        return config;
    }
}
