/* Stand-in for the platform: an app's information. */
package kd.bos.entity;

public class AppInfo {

    private String appId;
    private String number;
    private String homeFormId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getHomeFormId() {
        return homeFormId;
    }

    public void setHomeFormId(String homeFormId) {
        this.homeFormId = homeFormId;
    }
}
