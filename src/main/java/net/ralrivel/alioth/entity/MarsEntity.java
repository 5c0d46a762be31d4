/*
 * Holds the state, out URL and halt URL of the service setting answer; with getters only, its
 * values come from parsing.
 */
package net.ralrivel.alioth.entity;

/**
 * 服务设置查询（mars.servicesetting.serviceSettingQuery）的结果
 */
public class MarsEntity {

    private String state;
    private String outUrl;
    private String haltUrl;

    public String getState() {
        return state;
    }

    public String getOutUrl() {
        return outUrl;
    }

    public String getHaltUrl() {
        return haltUrl;
    }
}
