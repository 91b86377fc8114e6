/*
 * Builds form metadata for a single- or multi-select basedata field wrapped in a flex panel, and
 * returns the panel's control map from createControl. The private builders give the panel, the
 * field and the optional label fixed styling, and each public pair puts them together. The
 * two-argument overload passes a null empty text and a vertical label direction. When the
 * direction is "h", compared ignoring case, the field hides its own title and a separate label
 * control goes into the panel ahead of it; any other value keeps the field's built-in title.
 */
package kd.ai.ids.plugin.tool;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;

/**
 * 控件相关工具
 *
 */
public class ControlTools {

    private ControlTools() {
    }

    /**
     * Both field kinds use this builder. The "h" label direction set here is only a default, which
     * the public builders always overwrite with the caller's value.
     */
    private static FieldAp createFieldAp(String fieldKey, String showText) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey(fieldKey);
        fieldAp.setName(new LocaleString(showText));
        fieldAp.setTextAlign("left");
        fieldAp.setLabelDirection("h");
        fieldAp.setFontSize(13);
        fieldAp.setFireUpdEvt(true);
        fieldAp.setQuickAddNew(false);
        fieldAp.setForeColor("#000000");
        fieldAp.setWidth(new LocaleString("194px"));
        return fieldAp;
    }

    /**
     * The panel key appends "_panel" to the field key, so "org" gives "org_panel" and stays
     * distinct from the field inside it. Zero grow and zero shrink mean the panel neither
     * stretches nor narrows in a flex row.
     */
    private static FlexPanelAp createFlexPanelAp(String fieldKey) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(fieldKey + "_panel");
        flexPanelAp.setLazyLoad(false);
        flexPanelAp.setAlignItems("center");
        flexPanelAp.setJustifyContent("flex-start");
        flexPanelAp.setGrow(0);
        flexPanelAp.setShrink(0);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("20px");
        style.setMargin(margin);
        flexPanelAp.setStyle(style);
        return flexPanelAp;
    }

    /**
     * Used only for the horizontal layout, as a stand-alone caption keyed fieldKey + "_label" that
     * takes the place of the field's hidden title.
     */
    private static LabelAp createLabelAp(String fieldKey, String showText) {
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(fieldKey + "_label");
        labelAp.setClickable(false);
        labelAp.setTextAlign("right");
        labelAp.setFontSize(13);
        labelAp.setName(new LocaleString(showText));
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("24px");
        style.setMargin(margin);
        labelAp.setStyle(style);
        return labelAp;
    }

    public static Map<String, Object> createBaseDataControl(String fieldKey, String showText) {
        return createBaseDataControl(fieldKey, showText, null,"v");
    }

    public static Map<String, Object> createBaseDataControl(String fieldKey, String showText,String emptyText,String labelDirection) {
        FieldAp fieldAp = createFieldAp(fieldKey, showText);
        FlexPanelAp flexPanelAp = createFlexPanelAp(fieldKey);
        BasedataField field = new BasedataField();
        field.setKey(fieldKey);
        field.setMustInput(false);
        field.setEmptyText(new LocaleString(emptyText));
        field.setViewDetail(false);
        fieldAp.setField(field);
        // The label is added before the field, so it comes first in the panel's item list.
        if (StringUtils.equalsIgnoreCase(labelDirection,"h")){
            fieldAp.setShowTitle(false);
            flexPanelAp.getItems().add(createLabelAp(fieldKey,showText));
        }else {
            fieldAp.setShowTitle(true);
        }
        // This overwrites the default from createFieldAp, so the field ends up with whatever
        // direction the caller passed, including null.
        fieldAp.setLabelDirection(labelDirection);
        flexPanelAp.getItems().add(fieldAp);
        return flexPanelAp.createControl();
    }

    public static Map<String, Object> createMulBaseDataControl(String fieldKey, String showText) {
        return createMulBaseDataControl(fieldKey, showText,null,"v");
    }

    public static Map<String, Object> createMulBaseDataControl(String fieldKey, String showText,String emptyText,String labelDirection) {
        FieldAp fieldAp = createFieldAp(fieldKey, showText);
        FlexPanelAp flexPanelAp = createFlexPanelAp(fieldKey);
        MulBasedataField field = new MulBasedataField();
        field.setKey(fieldKey);
        field.setMustInput(false);
        field.setEmptyText(new LocaleString(emptyText));
        fieldAp.setField(field);
        // Same layout choice as the single-select builder; only the field type differs, and
        // view-detail is not set here.
        if (StringUtils.equalsIgnoreCase(labelDirection,"h")){
            fieldAp.setShowTitle(false);
            flexPanelAp.getItems().add(createLabelAp(fieldKey,showText));
        }else {
            fieldAp.setShowTitle(true);
        }
        fieldAp.setLabelDirection(labelDirection);
        flexPanelAp.getItems().add(fieldAp);
        return flexPanelAp.createControl();
    }

}
