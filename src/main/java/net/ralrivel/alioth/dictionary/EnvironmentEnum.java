/*
 * Names the three run environments, each with a text code matched against the manifest value and a
 * numeric value from 1 to 3.
 */
package net.ralrivel.alioth.dictionary;

/**
 * 运行环境；manifest 的 current_environment_code 取其 code
 */
public enum EnvironmentEnum {
    TEST("test", 1), DEV("dev", 2), PROD("prod", 3);

    private final String code;
    private final int value;

    EnvironmentEnum(String code, int value) {
        this.code = code;
        this.value = value;
    }

    public String getCode() {
        return code;
    }

    public int getValue() {
        return value;
    }
}
