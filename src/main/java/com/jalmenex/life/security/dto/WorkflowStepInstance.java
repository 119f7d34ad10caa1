/*
 * Records one step of a workflow run: its StepType, its own StepStatus, named string values and a
 * message.
 */
package com.jalmenex.life.security.dto;

import com.jalmenex.life.serviceinformation.dto.StepType;

import java.io.Serializable;
import java.util.Map;

/**
 * One step of a workflow instance.
 */
public class WorkflowStepInstance implements Serializable {
    private StepType type;
    private StepStatus status;
    /**
     * The setter keeps the passed map itself, so the caller's later edits to it are visible here.
     */
    private Map<String, String> values;
    private String message;

    public StepType getType() {
        return type;
    }

    public void setType(StepType type) {
        this.type = type;
    }

    public StepStatus getStatus() {
        return status;
    }

    public void setStatus(StepStatus status) {
        this.status = status;
    }

    public Map<String, String> getValues() {
        return values;
    }

    public void setValues(Map<String, String> values) {
        this.values = values;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
