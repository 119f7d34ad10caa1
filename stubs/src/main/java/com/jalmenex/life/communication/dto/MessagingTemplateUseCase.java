// Stand-in for the platform's communication module.
package com.jalmenex.life.communication.dto;

/**
 * Use cases of messaging templates.
 */
public enum MessagingTemplateUseCase {
    PRO_USER_ACTIVATED, PRO_USER_DEACTIVATED
}
