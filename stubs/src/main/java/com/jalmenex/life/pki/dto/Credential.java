// Stand-in for the platform's pki module.
package com.jalmenex.life.pki.dto;

import java.io.Serializable;

/**
 * A credential of the PKI.
 */
public class Credential implements Serializable {
}
