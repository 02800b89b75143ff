package com.garletia.tcat.monitoring.tomcat.model;

import java.io.Serializable;

/**
 * A filter mapping of a web application.
 */
public class FilterMapping implements Serializable {

    private String dispatcherMap;
    private String filterClass;
    private String filterName;
    private String servletName;
    private String url;

    public String getDispatcherMap() {
        return dispatcherMap;
    }

    public void setDispatcherMap(String dispatcherMap) {
        this.dispatcherMap = dispatcherMap;
    }

    public String getFilterClass() {
        return filterClass;
    }

    public void setFilterClass(String filterClass) {
        this.filterClass = filterClass;
    }

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public String getServletName() {
        return servletName;
    }

    public void setServletName(String servletName) {
        this.servletName = servletName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
