/* Stand-in for the platform: a form's configuration as the metadata gives it. */
package kd.bos.form;

public class FormConfig {

    private final String formId;
    private final String caption;

    public FormConfig(String formId, String caption) {
        this.formId = formId;
        this.caption = caption;
    }

    public String getFormId() {
        return formId;
    }

    public String getCaption() {
        return caption;
    }
}
