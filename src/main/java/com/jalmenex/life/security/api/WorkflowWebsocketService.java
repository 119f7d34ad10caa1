package com.jalmenex.life.security.api;

import com.jalmenex.life.common.dto.AccessRestriction;
import com.jalmenex.life.common.security.annotations.RequiresAll;
import com.jalmenex.life.common.security.annotations.RequiresNone;
import com.jalmenex.life.serviceinformation.dto.WorkflowPropertiesKeys;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ejb.Remote;

/**
 * Interface for Websocket workflow service.
 */
@Remote
@RequiresAll("account_workflow")
public interface WorkflowWebsocketService {

    /**
     * Initialise the account portal workflow with a remote signup.
     * 
     * @param workflowProperties
     *            workflow properties to take over in the new workflow
     * @return workflow identifier of the newly created workflow
     */
    @RequiresNone
    @Nonnull
    Map<String, String> initRemoteAccountPortalWorkflow(@Nonnull Map<String, String> workflowProperties);

    /**
     * Initialises the workflow for an internal login and returns the workflow's identifier.
     * 
     * @return workflow's identifier as {@link String}.
     *         <P>
     *         <b>For internal use in Hell library only.</b>
     *         </P>
     */
    @AccessRestriction(rest = false)
    @Nonnull
    String initInternalLoginWorkflow();

    /**
     * Resumes a workflow when the Websocket STOMP connection is established.
     * 
     * @param sessionId
     *            workflow ID of the session
     * @param loginName
     *            session stores login name
     * @param encryptedToken
     *            session stores token
     * @return response message
     */
    @RequiresNone
    @Nonnull
    Map<String, String> resumeWorkflowAfterBreak(@Nonnull String sessionId, @Nonnull String loginName, @Nonnull String encryptedToken);

    /**
     * Aborts a workflow.
     * 
     * @param workflowId
     *            The ~id to the workflow to abort
     * @param reason
     *            A reason for the abort. May also be a information / property key
     *            <P>
     *            <b>For internal use by Hell library only.</b>
     *            </P>
     */
    @AccessRestriction(rest = false)
    void abortAccountPortalWorkflow(@Nonnull String workflowId, @Nullable String reason);

    /**
     * Resets a workflow and returns the the associate state data.
     * 
     * @param workflowId
     *            Workflow identifier
     * @return Map containing the new state of the workflow.
     *         <P>
     *         <b>For internal use by Hell library only.</b>
     *         </P>
     */
    @AccessRestriction(rest = false)
    Map<String, String> resetWorkflowProperties(@Nonnull String workflowId);

    /**
     * Gets workflow properties of the given workflow id.
     * 
     * @param workflowId
     *            Id of the workflow
     * @return props
     */
    @Nonnull
    Map<String, String> getWorkflowProperties(@Nonnull String workflowId);

    /**
     * Updates workflow properties for the given workflow.
     * 
     * @param workflowId
     *            Id of the workflow
     * @param props
     *            Properties for workflow
     *            <P>
     *            <b>For internal use by Hell library only.</b>
     *            </P>
     */
    void updateWorkflowProperties(@Nonnull String workflowId, @Nonnull Map<String, String> props);

    /**
     * Removes workflow properties for the given workflow.
     * 
     * @param workflowId
     *            Id of the workflow
     * @param propsKeys
     *            Properties keys to remove for workflow
     */
    void removeWorkflowProperties(@Nonnull String workflowId, @Nonnull Set<WorkflowPropertiesKeys> propsKeys);

    /**
     * Sends a message to clients about an message update. If the message is null, the step instance message is updated otherwise it is redirected to
     * stomp messages to broadcast all subscribed clients.
     * 
     * @param workflowId
     *            workflow id of the chosen workflow
     * @param idOrMessage
     *            identifier of the formal message or the message itself
     *            <P>
     *            <b>For internal use by Hell library only.</b>
     *            </P>
     */
    void sendMessage(@Nonnull String workflowId, @Nonnull String idOrMessage);

    /**
     * Removes the infos about the given session.
     * 
     * @param sessionId
     *            session id
     *            <P>
     *            <b>For internal use by Hell library only.</b>
     *            </P>
     */
    @AccessRestriction(rest = false)
    void removeSession(@Nonnull String sessionId);
}
