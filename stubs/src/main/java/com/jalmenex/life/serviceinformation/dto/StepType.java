// Stand-in for the platform's serviceinformation module.
package com.jalmenex.life.serviceinformation.dto;

/**
 * Types of workflow steps.
 */
public enum StepType {
    LOGIN, SECOND_FACTOR, CONFIRMATION
}
