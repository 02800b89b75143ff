package com.garletia.tcat.monitoring.tomcat.model;

import java.io.Serializable;

/**
 * What sessions to look for (all, when nothing is set).
 */
public class SessionSearchInfo implements Serializable {
}
