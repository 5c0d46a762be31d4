/*
 * Settings for the "rdwj" tenant. A single lazily created instance is shared, so parse and direct
 * getInstance calls return the same object. The customer id and code are chosen per environment
 * through the inherited getCurrentEnvironmentCode. The tenant name comes from string resources via
 * the application object, and the splash and desk logos come from tenant-specific mipmaps.
 */
package net.ralrivel.alioth.tenantmanager.tenant;

import net.ralrivel.alioth.R;
import net.ralrivel.alioth.dictionary.EnvironmentEnum;
import net.ralrivel.alioth.global.AliothApplication;
import net.ralrivel.alioth.tenantmanager.Tenant;

public class RdwjTenant extends Tenant {

    /**
     * Null until the first getInstance call; getInstance synchronizes creation so concurrent first
     * calls build one object.
     */
    public static RdwjTenant INSTANCE = null;

    public static synchronized RdwjTenant getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RdwjTenant();
        }
        return INSTANCE;
    }

    /**
     * Private so instances only come from getInstance.
     */
    private RdwjTenant() {
    }

    @Override
    public String getTenantName() {
        return AliothApplication.getInstance().getResources().getString(R.string.main_org_name_rdwj);
    }

    @Override
    public String getCustomerId() {
        // Test and dev share one id and prod uses another; an environment code matching none of
        // the three returns null.
        String customerId = null;

        if (EnvironmentEnum.TEST.getCode().equals(getCurrentEnvironmentCode())) {
            customerId = "32f86169-cd29-4b65-b367-94418ce5b059";
        } else if (EnvironmentEnum.DEV.getCode().equals(getCurrentEnvironmentCode())) {
            customerId = "32f86169-cd29-4b65-b367-94418ce5b059";
        } else if (EnvironmentEnum.PROD.getCode().equals(getCurrentEnvironmentCode())) {
            customerId = "e3275142-f81c-4554-b697-1aed002c1fec";
        }
        return customerId;
    }

    @Override
    public String getCustomerCode() {
        // All three environments give the same code, so only an unmatched environment code returns
        // null.
        String code = null;
        if (EnvironmentEnum.TEST.getCode().equals(getCurrentEnvironmentCode())) {
            code = "fxl1";
        } else if (EnvironmentEnum.DEV.getCode().equals(getCurrentEnvironmentCode())) {
            code = "fxl1";
        } else if (EnvironmentEnum.PROD.getCode().equals(getCurrentEnvironmentCode())) {
            code = "fxl1";
        }
        return code;
    }

    @Override
    public String getTenantCode() {
        // The key that Tenant.parse compares against to select this tenant.
        return "rdwj";
    }

    @Override
    public String getCustomerName() {
        return "示例学院";
    }

    @Override
    public int getLogo() {
        return R.mipmap.rdwj_desk_logo;
    }

    @Override
    public String getLogoUrl() {
        return "https://download-server.example/jsdx/image/user/20190808/8d0be755-396c-43e7-b530-36bc0ca1897d.png";
    }

    @Override
    public int isOwn() {
        return 1;
    }

    @Override
    public int getSplashLogo() {
        return R.mipmap.splash_rdwj;
    }
}
