package net.ralrivel.alioth.entity;

/**
 * controlExamCameraView request: switchOn "1" shows the camera view, anything else removes it.
 */
public class ExamCameraEntity {

    private String switchOn;

    public String getSwitchOn() {
        return switchOn;
    }
}
