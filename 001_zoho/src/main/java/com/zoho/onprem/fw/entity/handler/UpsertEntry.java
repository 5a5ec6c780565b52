package com.zoho.onprem.fw.entity.handler;

import javax.annotation.Nonnull;

/**
 * Represents an entry in the result of an {@link UpsertHandler} operation.
 * 
 * <p>This class encapsulates the result of an upsert operation, including the entity's identifier 
 * and a flag indicating whether the entity was newly created or updated.</p>
 * 
 * <p>Instances of this class are immutable and must be created using the {@link #create(Object, boolean)} method. 
 * The {@link #id} must not be null.</p>
 *
 * @param <ID> The type of the entity's identifier.
 */
public final class UpsertEntry<ID> {
	
	/**
	 * The identifier of the entity involved in the upsert operation.
	 */
	private final ID id;
	
	/**
	 * A flag indicating whether the entity was created (true) or updated (false).
	 */
	private final boolean isNew;
	
	/**
	 * Creates a new {@code UpsertEntry} instance.
	 * 
	 * @param id The entity's identifier. Must not be null.
	 * @param isNew A flag indicating whether the entity was created.
	 * @param <ID> The type of the entity's identifier.
	 * @return A new {@code UpsertEntry} instance.
	 */
	public static <ID> UpsertEntry<ID> create(@Nonnull ID id, 
			boolean isNew) {
		
		// This is the only way to build an entry, because the constructor is private.
		return new UpsertEntry<>(id, isNew);
	}
	
	/**
	 * Returns the identifier of the entity involved in the upsert operation.
	 * 
	 * @return The entity's identifier.
	 */
	public ID getId() {
		return id;
	}
	
	/**
	 * Returns an indicator of whether the entity was newly created.
	 * 
	 * @return {@code true} if the entity was created; {@code false} if it was updated.
	 */
	public boolean isNew() {
		return isNew;
	}
	
	/**
	 * Constructs a new {@code UpsertEntry} instance.
	 * 
	 * @param id The entity's identifier.
	 * @param isNew A flag indicating whether the entity was created.
	 */
	private UpsertEntry(
			ID id,
			boolean isNew) {
		
		// Both fields are final and there are no setters, so an entry never changes after
		// creation. The id object is kept as given.
		this.id = id;
		this.isNew = isNew;
	}
}
