/*
 * Abstract base for per-tenant settings. Subclasses supply identity, names and logos, while this
 * class builds the service URLs. It picks the test, dev or prod variant by comparing the
 * `current_environment_code` value, read from the application's manifest meta-data, with the
 * `EnvironmentEnum` codes. `parse` maps a tenant code string to one of five singleton subclasses.
 */
package net.ralrivel.alioth.tenantmanager;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import net.ralrivel.alioth.R;
import net.ralrivel.alioth.dictionary.EnvironmentEnum;
import net.ralrivel.alioth.global.AliothApplication;
import net.ralrivel.alioth.tenantmanager.tenant.CjjsdxTenant;
import net.ralrivel.alioth.tenantmanager.tenant.LzuTenant;
import net.ralrivel.alioth.tenantmanager.tenant.MegrezPlusTenant;
import net.ralrivel.alioth.tenantmanager.tenant.RdwjTenant;
import net.ralrivel.alioth.tenantmanager.tenant.ZYCJDXRalrivelCufeTenant;

/**
 * 租户抽象类
 *
 * @ClassName: Tenant
 */
public abstract class Tenant {

    /**
     * 客户ID
     */
    public abstract String getCustomerId();

    /**
     * 客户编码
     */
    public abstract String getCustomerCode();

    /**
     * 获取租户编码
     */
    public abstract String getTenantCode();

    /**
     * 客户名称<br>
     * (显示名)
     */
    public abstract String getCustomerName();

    /**
     * logo
     *
     * @return 资源id
     */
    public abstract int getLogo();


    /**
     * 获取logo<br>
     *
     * @return 网络图片的地址（整个地址）
     */
    public abstract String getLogoUrl();

    public abstract String getTenantName();

    /**
     * Default splash image; subclasses may override it, as RdwjTenant does.
     */
    public int getSplashLogo() {
        return R.mipmap.splash_alioth;
    }

    public abstract int isOwn();

    /**
     * Appends a fixed query to the environment base URL: customer code "fxl1" gives
     * "<base>?customerCode=fxl1&clientType=1". A null customer code still writes the parameter,
     * with an empty value.
     */
    public String getWebUrl() {
        StringBuilder url = new StringBuilder();
        url.append(this.getUrl());
        url.append("?customerCode=");
        url.append(getCustomerCode() == null ? "" : getCustomerCode());
        url.append("&clientType=");
        url.append(1);

        return url.toString();
    }

    public String getUrl() {
        StringBuilder url = new StringBuilder();

        // Each branch re-reads the meta-data through getCurrentEnvironmentCode. A code matching
        // none of the three leaves the builder empty, so the result is "".
        if (EnvironmentEnum.TEST.getCode().equals(getCurrentEnvironmentCode())) {
            url.append(getTestUrl());
        } else if (EnvironmentEnum.DEV.getCode().equals(getCurrentEnvironmentCode())) {
            url.append(getDevUrl());
        } else if (EnvironmentEnum.PROD.getCode().equals(getCurrentEnvironmentCode())) {
            url.append(getProdUrl());
        }
        return url.toString();
    }

    /**
     * Test and dev share one router address and prod has its own; an unmatched environment code
     * returns null.
     */
    public String getMarsproviderUrl() {
        if (EnvironmentEnum.TEST.getCode().equals(getCurrentEnvironmentCode())) {
            return "http://test-server.example/marsprovider/router";
        } else if (EnvironmentEnum.DEV.getCode().equals(getCurrentEnvironmentCode())) {
            return "http://test-server.example/marsprovider/router";
        } else if (EnvironmentEnum.PROD.getCode().equals(getCurrentEnvironmentCode())) {
            return "https://secure-server.example/marsprovider/router";
        }
        return null;
    }

    public static Tenant parse(String tenantCode) {
        // Checks tenants in a fixed order and stops at the first match. Calling each getInstance
        // creates that singleton if it does not exist yet. Because equals is called on the
        // tenant's own code, a null or unknown argument matches nothing and yields null.
        return MegrezPlusTenant.getInstance().getTenantCode().equals(tenantCode)
                ? MegrezPlusTenant.getInstance()
                : CjjsdxTenant.getInstance().getTenantCode().equals(tenantCode)
                ? CjjsdxTenant.getInstance()
                : ZYCJDXRalrivelCufeTenant.getInstance().getTenantCode().equals(tenantCode)
                ? ZYCJDXRalrivelCufeTenant.getInstance()
                : LzuTenant.getInstance().getTenantCode().equals(tenantCode)
                ? LzuTenant.getInstance()
                : RdwjTenant.getInstance().getTenantCode().equals(tenantCode)
                ? RdwjTenant.getInstance()
                : null;
    }

    /**
     * Queried from the PackageManager on every call rather than cached, so each URL or customer
     * lookup repeats this read.
     */
    protected String getCurrentEnvironmentCode() {
        ApplicationInfo appInfo = null;
        try {
            appInfo = AliothApplication.getInstance().getPackageManager()
                    .getApplicationInfo(AliothApplication.getInstance().getPackageName(),
                            PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appInfo.metaData.getString("current_environment_code");
    }

    /**
     * Test and dev default to the same address; subclasses may override any of the three.
     */
    public String getTestUrl() {
        return "http://test-server.example/aliothprovider/app/index.do";
    }

    /**
     * 获取开发环境URL
     */
    public String getDevUrl() {
        return "http://test-server.example/aliothprovider/app/index.do";
    }

    /**
     * 获取生产环境URL
     */
    public String getProdUrl() {
        return "https://prod-server.example/aliothprovider/app/index.do";
    }
}
