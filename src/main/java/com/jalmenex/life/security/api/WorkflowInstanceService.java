package com.jalmenex.life.security.api;

import com.jalmenex.life.common.dto.AccessRestriction;
import com.jalmenex.life.common.security.annotations.RequiresAll;
import com.jalmenex.life.security.dto.StepStatus;
import com.jalmenex.life.security.dto.WorkflowInstance;
import com.jalmenex.life.security.dto.WorkflowStepInstance;
import com.jalmenex.life.serviceinformation.dto.StepType;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ejb.Remote;

/**
 * Interface for the workflow service.
 */
@RequiresAll("account_workflow")
@Remote
public interface WorkflowInstanceService {

    /**
     * Create workflow instance.
     * 
     * @param type
     *            type of the new instance
     * @param loginName
     *            login name of the new instance
     * @param password
     *            password of the new instance
     * @param email
     *            email of the new instance
     * @param proUserId
     *            if exists proUserId of the new instance
     * @param language
     *            of the given instance
     * @return the created workflow instance
     */
    @Nonnull
    WorkflowInstance createInstance(
            @Nonnull String type, @Nonnull String loginName, @Nonnull String password,
            @Nullable String email, @Nullable String proUserId, @Nullable String language);

    /**
     * Checks if login with a token in a valid workflow instance or not.
     * 
     * @param loginName
     *            login name of the instance
     * @param authToken
     *            the given authToken of the task
     * @return true if the instance is valid, otherwise false
     */
    boolean checkLoginWorkflow(@Nonnull String loginName, @Nonnull String authToken);

    /**
     * Updates details of the instance to its current state - does not load it from the database but just calls
     * the API to fetch the current data.
     * 
     * @param workflowId
     *            The workflow identifier to refresh
     * @return refreshed workflow instance
     */
    @Nonnull
    WorkflowInstance refreshInstance(@Nonnull String workflowId);

    /**
     * Get the workflow instance with the given ID.
     * This is different from {@link #refreshInstance(String)} in particular as this does *not* update the local instance with communication with
     * external libraries. The instance returned is updated only for local data.
     * 
     * @param workflowId
     *            The to requested workflow identifier
     * @return The workflow instance with the given identifier
     */
    @Nonnull
    WorkflowInstance getInstance(@Nonnull String workflowId);

    /**
     * Set the participant id of the workflow.
     * 
     * @param workflowId
     *            ID of the workflow
     * @param participantId
     *            participantId of the workflow
     *            <P>
     *            <b>For internal use in workflow library only.</b>
     *            </P>
     */
    @AccessRestriction(rest = false)
    void setParticipantIdOfInstance(@Nonnull String workflowId, @Nonnull String participantId);

    /**
     * Get invitation properties.
     * 
     * @param workflowId
     *            Id of the workflow
     * @param stepName
     *            name of the current step
     * @param setNewDeviceFlag
     *            flag --> new device
     * @param language
     *            the given language of the properties.
     * @return map containing the properties
     *         <P>
     *         <b>For RestFull-API only.</b>
     *         </P>
     */
    @Nonnull
    Map<String, String> getInvitationProperties(
            @Nonnull String workflowId, @Nullable String stepName, @Nullable Boolean setNewDeviceFlag, @Nullable String language);

    /**
     * Abort workflow.
     * 
     * @param workflowId
     *            Id of the workflow
     * @param additionalInformation
     *            additional information about the abort
     */
    void abortWorkflow(@Nonnull String workflowId, @Nullable String additionalInformation);

    /**
     * Pause workflow.
     * 
     * @param workflowId
     *            Id of the workflow
     * @param step
     *            name of the step
     */
    void pauseWorkflow(@Nonnull String workflowId, @Nonnull String step);

    /**
     * Reset workflow.
     * 
     * @param workflowId
     *            Id of the workflow
     * @return the reset instance
     * @deprecated Do not use! Use PAT's resetWorkflow for now!
     *             May throw UnsupportedOperationException.
     */
    @Nonnull
    @Deprecated
    WorkflowInstance resetWorkflow(@Nonnull String workflowId);

    /**
     * Reset workflow.
     * 
     * @param workflowId
     *            Id of the workflow
     * @return the reset queue
     */
    @Nonnull
    List<WorkflowStepInstance> resetWorkflowToStep(@Nonnull String workflowId);

    /**
     * Update the current step with workflow status.
     * 
     * @param workflowId
     *            Id of the workflow
     * @param status
     *            status of the step
     * @param step
     *            name of the step to update
     * @return updated workflow step
     */
    @Nonnull
    WorkflowInstance updateStep(@Nonnull String workflowId, @Nonnull String step, @Nonnull StepStatus status);

    /**
     * Finish the necessary onboarding steps needed before registering a user.
     * 
     * @param token
     *            the workflowId
     * @param step
     *            the current step name
     */
    void finishOnboardingStep(@Nonnull String token, @Nonnull String step);

    /**
     * Update the current step with workflow status.
     *
     * @param workflowId
     *            Id of the workflow
     * @param step
     *            name of the step to update
     * @param values
     *            step values to update
     * @param status
     *            status to set for the step
     * @return updated workflow instance
     */
    @Nonnull
    WorkflowInstance updateStepWithValue(
            @Nonnull String workflowId, @Nullable String step, @Nonnull Map<String, String> values, @Nonnull StepStatus status);

    /**
     * Does finish a step in a given workflow.
     * 
     * @param workflowId
     *            {@link String} identifier of the {link WorkflowInstance} containing the {@link WorkflowStepInstance}
     * @param stepId
     *            {@link String} identifier of the {link WorkflowStepInstance}
     *            <P>
     *            <b>For internal use in workflow library only.</b>
     *            </P>
     */
    @AccessRestriction(rest = false)
    void finishStep(@Nonnull String workflowId, @Nonnull StepType stepId);

    /**
     * Does start a workflow step.
     * 
     * @param workflowId
     *            A {@link String} identifier of the {@link WorkflowInstance}
     * @param stepId
     *            A {@link String} identifier of the {@link WorkflowInstance}
     *            <P>
     *            <b>For internal use in workflow library only.</b>
     *            </P>
     */
    @AccessRestriction(rest = false)
    void startStep(@Nonnull String workflowId, @Nonnull StepType stepId);

    /**
     * Checks if a given workflowInstanceId belongs to an existing workflow.
     * 
     * @param workflowInstanceId
     *            The to verified {@link String} identifier of the {@link WorkflowInstance}.
     * 
     * @return {@code true} if the given instance id exists, otherwise {@code false}
     *         <P>
     *         <b>For RestFull-API only.</b>
     *         </P>
     */
    @Nonnull
    @AccessRestriction(rest = false)
    boolean workflowInstanceExists(@Nullable String workflowInstanceId);

    /**
     * Searches the workflow via the mail token and returns the token (instance id).
     * 
     * @param mailToken
     *            The given mail token
     * @return the (instance id) token
     */
    @Nonnull
    @AccessRestriction(rest = false)
    String getWorkflowTokenByMailToken(String mailToken);

    /**
     * Deletes the data associated with a pat temp previously activated.
     * 
     * @param patTempIdAsString
     *            The pat temp pro user ID
     *            <P>
     *            <b>For internal use in Hell library only.</b>
     *            </P>
     */
    void deletePatTempDataByToken(@Nonnull String patTempIdAsString);

}
