package com.jalmenex.life.security.dto;

/**
 * Status of a workflow or of one of its steps.
 */
public enum StepStatus {
    OPEN, STARTED, PAUSED, FINISHED, ABORTED
}
