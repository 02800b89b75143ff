package com.garletia.tcat.monitoring.tomcat.model;

import java.io.Serializable;

/**
 * A filter of a web application.
 */
public class FilterInfo implements Serializable {

    private String filterName;
    private String filterClass;
    private String filterDesc;

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public String getFilterClass() {
        return filterClass;
    }

    public void setFilterClass(String filterClass) {
        this.filterClass = filterClass;
    }

    public String getFilterDesc() {
        return filterDesc;
    }

    public void setFilterDesc(String filterDesc) {
        this.filterDesc = filterDesc;
    }
}
