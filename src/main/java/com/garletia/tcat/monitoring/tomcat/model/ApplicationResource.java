package com.garletia.tcat.monitoring.tomcat.model;

import java.io.Serializable;

/**
 * A resource of a web application.
 */
public class ApplicationResource implements Serializable {
}
