/*
 * Holds one workflow run: the account data it works with (login name, password, email, pro user
 * id, language, participant id, mail token), an overall StepStatus, a list of steps and string
 * properties. The run and each WorkflowStepInstance use the same StepStatus values, OPEN, STARTED,
 * PAUSED, FINISHED and ABORTED, so the two can be compared directly. Every field starts null until
 * set.
 */
package com.jalmenex.life.security.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A workflow instance.
 */
public class WorkflowInstance implements Serializable {
    private String id;
    /**
     * A free-form string, unlike a step's type, which is the StepType enum.
     */
    private String type;
    private String loginName;
    private String password;
    private String email;
    private String proUserId;
    private String language;
    private String participantId;
    private String mailToken;
    private StepStatus status;
    /**
     * The setter stores the passed list itself, not a copy, so later changes by the caller show
     * through getSteps.
     */
    private List<WorkflowStepInstance> steps;
    /**
     * Likewise stored by reference; keys and values are both plain strings.
     */
    private Map<String, String> properties;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getProUserId() {
        return proUserId;
    }

    public void setProUserId(String proUserId) {
        this.proUserId = proUserId;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getParticipantId() {
        return participantId;
    }

    public void setParticipantId(String participantId) {
        this.participantId = participantId;
    }

    public String getMailToken() {
        return mailToken;
    }

    public void setMailToken(String mailToken) {
        this.mailToken = mailToken;
    }

    public StepStatus getStatus() {
        return status;
    }

    public void setStatus(StepStatus status) {
        this.status = status;
    }

    public List<WorkflowStepInstance> getSteps() {
        return steps;
    }

    public void setSteps(List<WorkflowStepInstance> steps) {
        this.steps = steps;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
