package net.sf.saxon;

import net.sf.saxon.event.PipelineConfiguration;

/**
 * Stand-in for the engine class net.sf.saxon.Controller: the run-time owner of one evaluation.
 */
public class Controller {

    private final Configuration config;

    public Controller(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public PipelineConfiguration makePipelineConfiguration() {
        return config.makePipelineConfiguration();
    }
}
