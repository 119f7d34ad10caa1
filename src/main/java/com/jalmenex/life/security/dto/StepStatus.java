package com.jalmenex.life.security.dto;

/**
 * Status of a workflow or step.
 */
public enum StepStatus {
    OPEN, STARTED, PAUSED, FINISHED, ABORTED
}
