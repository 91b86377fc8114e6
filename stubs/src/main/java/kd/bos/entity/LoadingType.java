/* Stand-in for the platform: the kind of loading mask. */
package kd.bos.entity;

public enum LoadingType {
    Default("default");

    private final String type;

    LoadingType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
