package net.ralrivel.alioth.entity;

/**
 * 直播间信息（页面通过JSInterface.openV2Live传入的JSON），role为1时是学生
 */
public class V2LiveInfo {

    /**
     * 1 means a student, the same value as RoleTypeEnum.Student.
     */
    private int role;
    private String directUrl;
    private String portNumber;
    private String conferenceNumber;
    private String directHomeName;
    private String directTeacher;
    private String introduce;
    private String directHomePassword;
    private String userName;
    private String password;

    public int getRole() {
        return role;
    }

    public String getDirectUrl() {
        return directUrl;
    }

    public String getPortNumber() {
        return portNumber;
    }

    public String getConferenceNumber() {
        return conferenceNumber;
    }

    public String getDirectHomeName() {
        return directHomeName;
    }

    public String getDirectTeacher() {
        return directTeacher;
    }

    public String getIntroduce() {
        return introduce;
    }

    public String getDirectHomePassword() {
        return directHomePassword;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        // Only role, URL, port, conference number and room name are printed; the passwords, user
        // name, teacher and introduction are left out.
        return "V2LiveInfo{role=" + role + ", directUrl=" + directUrl + ", portNumber=" + portNumber
                + ", conferenceNumber=" + conferenceNumber + ", directHomeName=" + directHomeName + "}";
    }
}
