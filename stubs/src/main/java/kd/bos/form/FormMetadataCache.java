/* Stand-in for the platform: form configurations, read from the metadata. */
package kd.bos.form;

public class FormMetadataCache {

    public static FormConfig getFormConfig(String formId) {
        standin.Meta.Form form = standin.Meta.form(formId);
        return form == null ? null : new FormConfig(formId, form.name);
    }
}
