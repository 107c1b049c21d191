package com.torrotro.xlrelease.views;

/**
 * A move of a phase or task: from an index of one container to an index of another (or the same).
 */
public class MovementIndexes {

    private String originContainerId;
    private String targetContainerId;
    private Integer originIndex;
    private Integer targetIndex;

    public String getOriginContainerId() { return originContainerId; }
    public void setOriginContainerId(String originContainerId) { this.originContainerId = originContainerId; }
    public String getTargetContainerId() { return targetContainerId; }
    public void setTargetContainerId(String targetContainerId) { this.targetContainerId = targetContainerId; }
    public Integer getOriginIndex() { return originIndex; }
    public void setOriginIndex(Integer originIndex) { this.originIndex = originIndex; }
    public Integer getTargetIndex() { return targetIndex; }
    public void setTargetIndex(Integer targetIndex) { this.targetIndex = targetIndex; }
}
