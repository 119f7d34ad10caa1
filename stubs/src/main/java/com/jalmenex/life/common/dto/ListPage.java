// Stand-in for the platform's common module.
package com.jalmenex.life.common.dto;

import java.io.Serializable;

/**
 * A page of a list: start, max and sort order.
 */
public class ListPage implements Serializable {
    private Integer start;
    private Integer max;
    private Boolean ascending;

    public Integer getStart() {
        return start;
    }

    public void setStart(Integer start) {
        this.start = start;
    }

    public Integer getMax() {
        return max;
    }

    public void setMax(Integer max) {
        this.max = max;
    }

    public Boolean getAscending() {
        return ascending;
    }

    public void setAscending(Boolean ascending) {
        this.ascending = ascending;
    }
}
