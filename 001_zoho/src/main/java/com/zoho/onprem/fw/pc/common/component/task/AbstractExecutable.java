package com.zoho.onprem.fw.pc.common.component.task;

import java.util.Collection;

public abstract class AbstractExecutable<I extends Instance> implements Executable{

    @Override
    public void execute() {
        // Disabled instances are skipped. start runs one instance at a time on the calling thread,
        // in collection order.
        getAllInstances().stream()
                .filter(Instance::isEnabled)
                .forEach(this::start);
    }

    /**
     * Retrieves all instances of the component.
     * @return All instances.
     */
    protected abstract Collection<I> getAllInstances();

    /**
     * Start the task on each instance.
     *
     * @param instance The instance to start the task on.
     */
    protected abstract void start(I instance);
}
