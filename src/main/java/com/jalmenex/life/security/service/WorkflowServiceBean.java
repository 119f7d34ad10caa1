/*
 * Keeps workflow instances and websocket sessions in memory for the life of the singleton.
 * createInstance builds an instance with a random id, a random mail token and one OPEN step per
 * StepType. Every update goes through getInstance, which throws for unknown ids. The step helper
 * picks a step by name or, for a null name, the first unfinished one. Several methods return the
 * instance's own property map, so writes to it change the stored workflow.
 * resumeWorkflowAfterBreak records a session only after isLogin accepts the login name and
 * password.
 */
package com.jalmenex.life.security.service;

import com.jalmenex.life.security.api.ProUserService;
import com.jalmenex.life.security.api.WorkflowInstanceService;
import com.jalmenex.life.security.api.WorkflowWebsocketService;
import com.jalmenex.life.security.dto.ProUser;
import com.jalmenex.life.security.dto.StepStatus;
import com.jalmenex.life.security.dto.WorkflowInstance;
import com.jalmenex.life.security.dto.WorkflowStepInstance;
import com.jalmenex.life.serviceinformation.dto.StepType;
import com.jalmenex.life.serviceinformation.dto.WorkflowPropertiesKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ejb.EJB;
import javax.ejb.Singleton;

import static com.jalmenex.life.security.dto.StepStatus.*;
import static com.jalmenex.life.serviceinformation.dto.WorkflowPropertiesKeys.*;

/**
 * Keeps the workflow instances and websocket sessions in memory.
 */
@Singleton
public class WorkflowServiceBean implements WorkflowInstanceService, WorkflowWebsocketService {
    /**
     * Keyed by workflow id and kept in creation order, so stream lookups by mail token return the
     * earliest match.
     */
    private final Map<String, WorkflowInstance> instances = new LinkedHashMap<>();
    /**
     * Maps a session id to a login name. The session id is the workflow id passed to
     * resumeWorkflowAfterBreak.
     */
    private final Map<String, String> sessions = new HashMap<>();

    @EJB
    private ProUserService proUserService;

    @Override
    @Nonnull
    public WorkflowInstance createInstance(@Nonnull String type, @Nonnull String loginName, @Nonnull String password,
            @Nullable String email, @Nullable String proUserId, @Nullable String language) {
        WorkflowInstance instance = new WorkflowInstance();
        instance.setId(UUID.randomUUID().toString());
        instance.setType(type);
        instance.setLoginName(loginName);
        instance.setPassword(password);
        instance.setEmail(email);
        instance.setProUserId(proUserId);
        instance.setLanguage(language);
        // The mail token is a second random UUID, which getWorkflowTokenByMailToken maps back to
        // the id.
        instance.setMailToken(UUID.randomUUID().toString());
        instance.setStatus(STARTED);
        instance.setSteps(new ArrayList<>());
        // Steps follow the declaration order of StepType. The null-name lookup in step depends on
        // that order.
        for (StepType stepType : StepType.values()) {
            WorkflowStepInstance step = new WorkflowStepInstance();
            step.setType(stepType);
            step.setStatus(OPEN);
            step.setValues(new HashMap<>());
            instance.getSteps().add(step);
        }
        instance.setProperties(new HashMap<>());
        instances.put(instance.getId(), instance);
        return instance;
    }

    @Override
    public boolean checkLoginWorkflow(@Nonnull String loginName, @Nonnull String authToken) {
        // True if any instance that is not aborted has this login name and has authToken as its
        // stored password.
        return instances.values().stream().anyMatch(instance -> isLogin(instance, loginName, authToken));
    }

    @Override
    @Nonnull
    public WorkflowInstance refreshInstance(@Nonnull String workflowId) {
        return getInstance(workflowId);
    }

    @Override
    @Nonnull
    public WorkflowInstance getInstance(@Nonnull String workflowId) {
        WorkflowInstance instance = instances.get(workflowId);
        if (instance == null) {
            throw new IllegalArgumentException("No workflow " + workflowId);
        }
        return instance;
    }

    @Override
    public void setParticipantIdOfInstance(@Nonnull String workflowId, @Nonnull String participantId) {
        getInstance(workflowId).setParticipantId(participantId);
    }

    @Override
    @Nonnull
    public Map<String, String> getInvitationProperties(@Nonnull String workflowId, @Nullable String stepName,
            @Nullable Boolean setNewDeviceFlag, @Nullable String language) {
        WorkflowInstance instance = getInstance(workflowId);
        Map<String, String> properties = new HashMap<>();
        properties.put(WORKFLOW_ID.name(), workflowId);
        // A null language falls back to the instance language. A null flag becomes the text
        // "null".
        properties.put(LANGUAGE.name(), language == null ? instance.getLanguage() : language);
        properties.put(STEP.name(), stepName);
        properties.put(NEW_DEVICE.name(), String.valueOf(setNewDeviceFlag));
        return properties;
    }

    @Override
    public void abortWorkflow(@Nonnull String workflowId, @Nullable String additionalInformation) {
        WorkflowInstance instance = getInstance(workflowId);
        instance.setStatus(ABORTED);
        // REASON may be stored as null.
        instance.getProperties().put(REASON.name(), additionalInformation);
    }

    @Override
    public void pauseWorkflow(@Nonnull String workflowId, @Nonnull String step) {
        // Marks the named step PAUSED and then the whole instance. Later step updates do not touch
        // the instance status, so it stays PAUSED.
        updateStep(workflowId, step, PAUSED).setStatus(PAUSED);
    }

    @Override
    @Nonnull
    public WorkflowInstance resetWorkflow(@Nonnull String workflowId) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Nonnull
    public List<WorkflowStepInstance> resetWorkflowToStep(@Nonnull String workflowId) {
        List<WorkflowStepInstance> steps = getInstance(workflowId).getSteps();
        // Every step is reopened whatever its status. The returned list is the instance's own.
        steps.forEach(step -> step.setStatus(OPEN));
        return steps;
    }

    @Override
    @Nonnull
    public WorkflowInstance updateStep(@Nonnull String workflowId, @Nonnull String step, @Nonnull StepStatus status) {
        return updateStepWithValue(workflowId, step, Collections.emptyMap(), status);
    }

    @Override
    public void finishOnboardingStep(@Nonnull String token, @Nonnull String step) {
        updateStep(token, step, FINISHED);
    }

    @Override
    @Nonnull
    public WorkflowInstance updateStepWithValue(@Nonnull String workflowId, @Nullable String step,
            @Nonnull Map<String, String> values, @Nonnull StepStatus status) {
        WorkflowInstance instance = getInstance(workflowId);
        // A null step name selects the first step that is not FINISHED. For example, with the
        // first two steps finished it picks the third. Throws when no step matches.
        WorkflowStepInstance found = step(instance, step);
        // Values are merged, so keys absent from the new map survive.
        found.getValues().putAll(values);
        found.setStatus(status);
        return instance;
    }

    @Override
    public void finishStep(@Nonnull String workflowId, @Nonnull StepType stepId) {
        updateStep(workflowId, stepId.name(), FINISHED);
    }

    @Override
    public void startStep(@Nonnull String workflowId, @Nonnull StepType stepId) {
        updateStep(workflowId, stepId.name(), STARTED);
    }

    @Override
    @Nonnull
    public boolean workflowInstanceExists(@Nullable String workflowInstanceId) {
        // A null id gives false rather than an exception.
        return instances.containsKey(workflowInstanceId);
    }

    @Override
    @Nonnull
    public String getWorkflowTokenByMailToken(String mailToken) {
        // Throws IllegalArgumentException when no instance carries the mail token.
        return instances.values().stream().filter(instance -> instance.getMailToken().equals(mailToken)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No workflow")).getId();
    }

    @Override
    public void deletePatTempDataByToken(@Nonnull String patTempIdAsString) {
        // Removes every instance whose pro user id equals the argument. Instances without a pro
        // user id are kept.
        instances.values().removeIf(instance -> patTempIdAsString.equals(instance.getProUserId()));
    }

    @Override
    @Nonnull
    public Map<String, String> initRemoteAccountPortalWorkflow(@Nonnull Map<String, String> workflowProperties) {
        // Keys missing from the map pass null into createInstance.
        WorkflowInstance instance = createInstance("accountPortal", workflowProperties.get(LOGIN_NAME.name()),
                workflowProperties.get(PASSWORD.name()), workflowProperties.get(EMAIL.name()), null,
                workflowProperties.get(LANGUAGE.name()));
        // All caller entries, PASSWORD included, are copied into the properties. WORKFLOW_ID is
        // put afterwards, so the generated id wins.
        instance.getProperties().putAll(workflowProperties);
        instance.getProperties().put(WORKFLOW_ID.name(), instance.getId());
        return instance.getProperties();
    }

    @Override
    @Nonnull
    public String initInternalLoginWorkflow() {
        ProUser user = proUserService.getProUserById(null, null);
        // The random password is not returned, so no caller holds the password that
        // checkLoginWorkflow would need for this instance.
        return createInstance("internalLogin", user.getUsername(), UUID.randomUUID().toString(), user.getEmail(),
                user.getId(), null).getId();
    }

    @Override
    @Nonnull
    public Map<String, String> resumeWorkflowAfterBreak(@Nonnull String sessionId, @Nonnull String loginName,
            @Nonnull String encryptedToken) {
        WorkflowInstance instance = instances.get(sessionId);
        // On failure the answer holds only a MESSAGE entry, and no session is recorded.
        if (instance == null || !isLogin(instance, loginName, encryptedToken)) {
            return Collections.singletonMap(MESSAGE.name(), "No running workflow for this login");
        }
        sessions.put(sessionId, loginName);
        return instance.getProperties();
    }

    @Override
    public void abortAccountPortalWorkflow(@Nonnull String workflowId, @Nullable String reason) {
        abortWorkflow(workflowId, reason);
    }

    @Override
    public Map<String, String> resetWorkflowProperties(@Nonnull String workflowId) {
        Map<String, String> properties = getWorkflowProperties(workflowId);
        // Clears the stored map in place, keeping only WORKFLOW_ID.
        properties.clear();
        properties.put(WORKFLOW_ID.name(), workflowId);
        return properties;
    }

    @Override
    @Nonnull
    public Map<String, String> getWorkflowProperties(@Nonnull String workflowId) {
        return getInstance(workflowId).getProperties();
    }

    @Override
    public void updateWorkflowProperties(@Nonnull String workflowId, @Nonnull Map<String, String> props) {
        getWorkflowProperties(workflowId).putAll(props);
    }

    @Override
    public void removeWorkflowProperties(@Nonnull String workflowId, @Nonnull Set<WorkflowPropertiesKeys> propsKeys) {
        // Each key looks the instance up again. With an empty key set nothing is looked up, so an
        // unknown id does not throw.
        propsKeys.forEach(key -> getWorkflowProperties(workflowId).remove(key.name()));
    }

    @Override
    public void sendMessage(@Nonnull String workflowId, @Nonnull String idOrMessage) {
        WorkflowInstance instance = getInstance(workflowId);
        // The message goes to the first unfinished step and also into the MESSAGE property. Throws
        // when every step is finished.
        step(instance, null).setMessage(idOrMessage);
        instance.getProperties().put(MESSAGE.name(), idOrMessage);
    }

    @Override
    public void removeSession(@Nonnull String sessionId) {
        sessions.remove(sessionId);
    }

    private static WorkflowStepInstance step(WorkflowInstance instance, String name) {
        // With a name, matches the StepType name; with null, matches any status other than
        // FINISHED.
        return instance.getSteps().stream().filter(step -> name == null ? step.getStatus() != FINISHED
                : step.getType().name().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No step " + name));
    }

    private static boolean isLogin(WorkflowInstance instance, String loginName, String password) {
        // Aborted instances never match, which is why abortWorkflow ends later login checks.
        return instance.getStatus() != ABORTED && instance.getLoginName().equals(loginName)
                && instance.getPassword().equals(password);
    }
}
