/*
 * Eager singleton that reads the manifest's "tenant_code" meta-data on every getCurrentTenant call
 * and hands it to Tenant.parse; nothing is cached. The result can therefore only change between
 * builds, never at run time.
 */
package net.ralrivel.alioth.tenantmanager;

import android.content.pm.PackageManager;

import net.ralrivel.alioth.global.AliothApplication;

/**
 * 租户管理：当前租户由 manifest meta-data "tenant_code" 决定
 */
public class TenantManager {

    private static final TenantManager INSTANCE = new TenantManager();

    private TenantManager() {
    }

    public static TenantManager getInstance() {
        return INSTANCE;
    }

    /**
     * Tenant.parse of the manifest's tenant code; null when the code names no tenant.
     */
    public Tenant getCurrentTenant() {
        String tenantCode = null;
        try {
            // If the package lookup fails, tenantCode stays null and Tenant.parse is still called,
            // with null.
            tenantCode = AliothApplication.getInstance().getPackageManager()
                    .getApplicationInfo(AliothApplication.getInstance().getPackageName(),
                            PackageManager.GET_META_DATA).metaData.getString("tenant_code");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return Tenant.parse(tenantCode);
    }
}
