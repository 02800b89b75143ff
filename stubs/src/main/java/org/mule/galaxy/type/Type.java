/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.type;

import java.util.List;

public class Type {

    private String id;
    private String name;
    private boolean systemType;
    private List<PropertyDescriptor> properties;
    private List<Type> allowedChildren;

    public boolean inheritsFrom(String typeName) {
        return typeName.equals(name);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSystemType() {
        return systemType;
    }

    public void setSystemType(boolean systemType) {
        this.systemType = systemType;
    }

    public List<PropertyDescriptor> getProperties() {
        return properties;
    }

    public void setProperties(List<PropertyDescriptor> properties) {
        this.properties = properties;
    }

    public List<Type> getAllowedChildren() {
        return allowedChildren;
    }

    public void setAllowedChildren(List<Type> allowedChildren) {
        this.allowedChildren = allowedChildren;
    }
}
