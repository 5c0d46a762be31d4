/*
 * Holds the student role as an enum constant whose value is the numeric role code 1.
 */
package net.ralrivel.alioth.dictionary;

/**
 * 用户角色（User.getRoleCode()）；1为学生，与直播信息的role一致
 */
public enum RoleTypeEnum {
    Student(1);

    private int value;

    RoleTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
