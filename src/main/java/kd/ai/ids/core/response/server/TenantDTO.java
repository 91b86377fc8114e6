/*
 * Carries one tenant's record from the IDS server: its id and name, the platform-side customer and
 * data-centre identifiers, and the edition, permission and product version. Version and permission
 * are stored as raw enum keys, a String for IdsVersionEnum and an Integer for IdsPermissionEnum,
 * so an unknown key is kept as is and not rejected here.
 */
package kd.ai.ids.core.response.server;

/**
 * IDS 服务端的租户信息（页面缓存中以 JSON 保存）
 */
public class TenantDTO {

    /**
     * IDS 服务端的租户 id
     */
    private String tenantId;

    private String tenantName;

    /**
     * 客户 id（创建租户时取平台的租户 id）
     */
    private String customerId;

    /**
     * 数据中心 id（平台的账套 id）
     */
    private String dataCenterId;

    private String dataCenter;

    /**
     * IDS 版本，取 IdsVersionEnum 的 key
     */
    private String idsVersion;

    /**
     * IDS 权限，取 IdsPermissionEnum 的 key
     */
    private Integer idsPermission;

    /**
     * 租户最近同步的产品版本
     */
    private String productVersion;

    public TenantDTO() {
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getDataCenterId() {
        return dataCenterId;
    }

    public void setDataCenterId(String dataCenterId) {
        this.dataCenterId = dataCenterId;
    }

    public String getDataCenter() {
        return dataCenter;
    }

    public void setDataCenter(String dataCenter) {
        this.dataCenter = dataCenter;
    }

    public String getIdsVersion() {
        return idsVersion;
    }

    public void setIdsVersion(String idsVersion) {
        this.idsVersion = idsVersion;
    }

    /**
     * Boxed Integer, so an unset permission reads as null rather than 0.
     */
    public Integer getIdsPermission() {
        return idsPermission;
    }

    public void setIdsPermission(Integer idsPermission) {
        this.idsPermission = idsPermission;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }
}
