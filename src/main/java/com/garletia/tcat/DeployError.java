package com.garletia.tcat;

/**
 * Why one application of a deployment failed on a server.
 */
public class DeployError {

    private String applicationId;
    private String error;

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
