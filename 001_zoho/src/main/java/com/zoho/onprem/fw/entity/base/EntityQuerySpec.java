/*
 * Root of the entity base classes. It supplies no default query Criteria, and subclasses may
 * override getDefaultCriteria to provide one.
 */
package com.zoho.onprem.fw.entity.base;

import com.adventnet.ds.query.Criteria;
import com.zoho.onprem.fw.entity.Entity;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.experimental.SuperBuilder;

@SuperBuilder
public abstract class EntityQuerySpec<ID> implements Entity<ID> {
	@Nonnull
	protected Optional<Criteria> getDefaultCriteria() {
		return Optional.empty();
	}
}
