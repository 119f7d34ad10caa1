// Stand-in for the platform's catalogs module.
package com.jalmenex.life.catalogs.dto;

import java.io.Serializable;

/**
 * A country of the catalog.
 */
public class Country implements Serializable {
    private String isoCode;

    public String getIsoCode() {
        return isoCode;
    }

    public void setIsoCode(String isoCode) {
        this.isoCode = isoCode;
    }
}
