/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.policy;

import java.util.List;

public class ApprovalMessage {

    private final String key;
    private List<String> parameters;

    public ApprovalMessage(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public List<String> getParameters() {
        return parameters;
    }

    public void setParameters(List<String> parameters) {
        this.parameters = parameters;
    }

    public String toString() {
        return key + (parameters == null ? "" : " " + parameters);
    }
}
