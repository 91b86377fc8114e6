/* Stand-in for the platform: a menu of an app, as its metadata gives it. */
package kd.bos.entity;

import java.util.Map;

public class AppMenuInfo {

    private String id;
    private String parentId;
    private String name;
    private String formId;
    private String paramType = "FormShowParameter";
    /** The custom parameters the menu hands to the form it opens (none: null). */
    private Map<String, Object> params;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
