package com.garletia.tcat.monitoring.tomcat.model;

import java.io.Serializable;

/**
 * An init parameter of a web application.
 */
public class ApplicationParam implements Serializable {
}
