// Stand-in for the platform's serviceinformation module.
package com.jalmenex.life.serviceinformation.dto;

/**
 * Keys of workflow properties.
 */
public enum WorkflowPropertiesKeys {
    WORKFLOW_ID, LOGIN_NAME, PASSWORD, EMAIL, LANGUAGE, STEP, NEW_DEVICE, MESSAGE, REASON
}
