/*
 * Keeps executables in a synchronized hash set, so adding one equal to an existing entry has no
 * effect. getExecutables returns a read-only live view rather than a copy, so later additions and
 * removals show through it.
 */
package com.zoho.onprem.fw.pc.core.components.general.tasks;

import com.zoho.onprem.fw.pc.common.component.task.Executable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * This class defines a manager for managing {@link Executable}s.
 * 
 */
public class ExecutableManager<E extends Executable> {

	private final Set<E> executables = Collections.synchronizedSet(new HashSet<>());

	public void addExecutable(@Nonnull E executable) {
		executables.add(executable);
	}

	public void removeExecutable(@Nonnull E executableTask) {
		executables.remove(executableTask);
	}

	public Set<E> getExecutables() {
		return Collections.unmodifiableSet(executables);
	}

}
