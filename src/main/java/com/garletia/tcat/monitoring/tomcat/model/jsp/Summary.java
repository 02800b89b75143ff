package com.garletia.tcat.monitoring.tomcat.model.jsp;

import java.io.Serializable;

/**
 * The JSPs of a web application.
 */
public class Summary implements Serializable {
}
