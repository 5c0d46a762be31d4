package net.ralrivel.alioth.entity;

/**
 * 当前登录用户（页面通过JSInterface.saveUser传入的JSON）
 */
public class User {

    private String realName;
    private String userId;
    private int roleCode;

    public String getRealName() {
        return realName;
    }

    public String getUserId() {
        return userId;
    }

    public int getRoleCode() {
        return roleCode;
    }
}
