/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.type;

import java.util.Map;

import org.mule.galaxy.extension.Extension;

/** A property of a type, and how its values are kept. */
public class PropertyDescriptor {

    private String property;
    private String description;
    private Extension extension;
    private Type type;
    private boolean multivalued;
    private Map<String, String> configuration;

    public PropertyDescriptor() {
    }

    public PropertyDescriptor(String property, String description) {
        this(property, description, null);
    }

    public PropertyDescriptor(String property, String description, Extension extension) {
        this.property = property;
        this.description = description;
        this.extension = extension;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Extension getExtension() {
        return extension;
    }

    public void setExtension(Extension extension) {
        this.extension = extension;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public boolean isMultivalued() {
        return multivalued;
    }

    public void setMultivalued(boolean multivalued) {
        this.multivalued = multivalued;
    }

    public Map<String, String> getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Map<String, String> configuration) {
        this.configuration = configuration;
    }
}
