/*
 * Lazy singleton Tenant with fixed answers: tenant code "cjjsdx", the shared splash_alioth logo,
 * isOwn 0, and null for customer id, customer code, customer name, logo URL and tenant name.
 */
package net.ralrivel.alioth.tenantmanager.tenant;

import net.ralrivel.alioth.R;
import net.ralrivel.alioth.tenantmanager.Tenant;

/**
 * Tenant that Tenant.parse selects by the code "cjjsdx". Its customer id, code and names are not
 * known, so they are null.
 */
public class CjjsdxTenant extends Tenant {

    /**
     * Null until the first getInstance call; because getInstance is synchronized, concurrent first
     * calls still create just one instance.
     */
    public static CjjsdxTenant INSTANCE = null;

    public static synchronized CjjsdxTenant getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CjjsdxTenant();
        }
        return INSTANCE;
    }

    private CjjsdxTenant() {
    }

    @Override
    public String getCustomerId() {
        return null;
    }

    @Override
    public String getCustomerCode() {
        return null;
    }

    @Override
    public String getTenantCode() {
        return "cjjsdx";
    }

    @Override
    public String getCustomerName() {
        return null;
    }

    @Override
    public int getLogo() {
        return R.mipmap.splash_alioth;
    }

    @Override
    public String getLogoUrl() {
        return null;
    }

    @Override
    public String getTenantName() {
        return null;
    }

    @Override
    public int isOwn() {
        return 0;
    }
}
