package com.garletia.tcat.deploy;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Runs all deployers at once, each on the executor (in the calling thread when there is no executor).
 */
public class ParallelDeploymentStrategy implements DeploymentStrategy {

    private final Executor executor;

    public ParallelDeploymentStrategy(Executor executor) {
        this.executor = executor;
    }

    public void deploy(List<Runnable> deployers) {
        for (Runnable deployer : deployers) {
            if (executor != null) {
                executor.execute(deployer);
            } else {
                deployer.run();
            }
        }
    }
}
