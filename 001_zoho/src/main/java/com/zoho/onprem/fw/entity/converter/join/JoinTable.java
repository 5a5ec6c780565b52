package com.zoho.onprem.fw.entity.converter.join;

import com.zoho.onprem.fw.entity.Entity;

import java.util.Collection;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Represents a join table entity that stores information related to joining tables.
 * This class contains details such as the entity class, referenced table name,
 * a collection of join column pairs, and a flag indicating whether the deletion
 * should be done recursively.
 *
 * Instances of this class can be created using
 * the {@link #create(Class, String, Collection, boolean)} factory method.
 */
@Getter
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class JoinTable {

    // The entity class this join table represents
    private final Class<? extends Entity<?>> entityClass;

    // The name of the referenced table
    private final String refTableName;

    // Collection of pairs of join columns
    private final Collection<JoinColumnPair> joinColumnPairs;

    // Flag indicating whether the deletion should be done recursively
    private final boolean deleteRecursively;

    /**
     * Factory method to create a new instance of JoinTable.
     *
     * @param entityClass the entity class this join table represents
     * @param refTableName the name of the referenced table
     * @param joinColumnPairs a collection of join column pairs
     * @param deleteRecursively flag indicating whether the deletion should be done recursively
     * @return a new instance of JoinTable
     */
    public static JoinTable create(Class<? extends Entity<?>> entityClass, String refTableName, Collection<JoinColumnPair> joinColumnPairs, boolean deleteRecursively) {
        // Arguments are stored as given, with no validation. The joinColumnPairs collection stays
        // shared with the caller, so later changes to it show through getJoinColumnPairs. Lombok
        // exposes the flag as isDeleteRecursively.
        return new JoinTable(entityClass, refTableName, joinColumnPairs, deleteRecursively);
    }
}
