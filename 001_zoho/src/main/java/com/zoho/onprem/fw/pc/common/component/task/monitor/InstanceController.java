package com.zoho.onprem.fw.pc.common.component.task.monitor;

import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.pc.common.component.task.AbstractExecutable;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Tries to start instances marked INACTIVE that still do not answer a ping.
 */
public abstract class InstanceController<I extends Controllable> extends AbstractExecutable<I> {

    /**
     * Start the task on each instance.
     *
     * @param instance The instance to start the task on.
     */
    @Override
    protected void start(I instance) {
        // executeSilently keeps one failed start from ending the forEach over the remaining
        // instances.
        CodeBlockExecutor.executeSilently( (ThrowableBlockExecutor ) () -> {
            if (!instance.ping()) {
                instance.start();
            }
        });
    }

    /**
     * Retrieves all instances of the component.
     *
     * @return All instances.
     */
    @Override
    protected final Collection<I> getAllInstances() {
        // Only INACTIVE entries are kept, even if the subclass returns others.
        return getAllInActiveInstances()
                .stream()
                .filter(ins -> ins.getActiveStatus() == ActiveStatus.INACTIVE)
                .collect(Collectors.toList());
    }

    protected abstract Collection<I> getAllInActiveInstances();
}
