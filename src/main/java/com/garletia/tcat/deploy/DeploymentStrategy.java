package com.garletia.tcat.deploy;

import java.util.List;

/**
 * How the per-server deployers of a deployment are run. Each one must be run exactly once.
 */
public interface DeploymentStrategy {

    void deploy(List<Runnable> deployers);
}
