package com.garletia.tcat.monitoring.tomcat.model.jsp;

import java.io.Serializable;

/**
 * The text of a source file (JSP, generated servlet, web.xml, context.xml).
 */
public class SourceListing implements Serializable {
}
