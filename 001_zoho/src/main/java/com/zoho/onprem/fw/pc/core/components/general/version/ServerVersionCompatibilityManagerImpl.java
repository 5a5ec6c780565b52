/*
 * Looks up the stored rule for a server type, normalizes both the caller's version and the rule's
 * required version, and compares them numerically part by part. isCompatible,
 * isNewerThanRequiredVersion and isOlderThanRequiredVersion differ only in the predicate they
 * apply to that comparison result. Rules are read and written through one entity manager backed by
 * a centralised persistable cache, created once for the singleton. A comparison throws a runtime
 * error when the rule lookup fails, when either version cannot be parsed, or when the two formats
 * differ.
 */
package com.zoho.onprem.fw.pc.core.components.general.version;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.cache.CacheAdapter;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes;
import com.zoho.onprem.fw.pc.core.cache.PCCache;
import com.zoho.onprem.fw.pc.core.cache.PCCacheFactory;
import com.zoho.onprem.fw.pc.core.entity.PCEntityManagerFactory;
import com.zoho.onprem.fw.pc.core.entity.cache.CacheAdapterFactory;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * Prevalent component compatibility manager for server types and given version data.
 * Performs runtime compatibility checks for the specified server types, using the provided version information.
 * Compatibility rules are stored through a cacheable entity manager.
 */
class ServerVersionCompatibilityManagerImpl implements ServerVersionCompatibilityManager {

    /**
     * Eager singleton, so its constructor builds the cache and entity manager when the class is
     * initialized, and any failure there surfaces on first use.
     */
    private static final ServerVersionCompatibilityManagerImpl INSTANCE = new ServerVersionCompatibilityManagerImpl();
    private final EntityManager<Long, ServerCompatibilityRule> entityManager;

    private ServerVersionCompatibilityManagerImpl() {
        // The cache is fetched or created under this fixed name and then wrapped in an adapter, so
        // that the entity manager can read and write rules through it.
        PCCache<Long, ServerCompatibilityRule> pcCache = PCCacheFactory.getOrCreateCentralisedPersistableCache(
                "ServerVersionCompatibilityManager", Long.class, ServerCompatibilityRule.class);
        CacheAdapter<Long, ServerCompatibilityRule> cacheAdapter = CacheAdapterFactory.createCacheAdapter(pcCache);
        this.entityManager = PCEntityManagerFactory.createCacheableEntityManager(cacheAdapter, ServerCompatibilityRule.class);
    }

    /**
     * Checks if the given version is equal to the required version for a given server type.
     */
    @Override
    public boolean isCompatible(@Nonnull ServerType serverType, @Nonnull String inputVersion) {
        return evaluateVersionCompatibility(serverType, inputVersion, comparisonResult -> 0 == comparisonResult);
    }

    /**
     * Checks if the given version is Newer than the required version for a given server type.
     */
    @Override
    public boolean isNewerThanRequiredVersion(@Nonnull ServerType serverType, @Nonnull String inputVersion) {
        return evaluateVersionCompatibility(serverType, inputVersion, comparisonResult -> 0 < comparisonResult);
    }

    /**
     * Checks if the given version is Older than the required version for a given server type.
     */
    @Override
    public boolean isOlderThanRequiredVersion(@Nonnull ServerType serverType, @Nonnull String inputVersion) {
        return evaluateVersionCompatibility(serverType, inputVersion, comparisonResult -> 0 > comparisonResult);
    }

    private boolean evaluateVersionCompatibility(
            @Nonnull ServerType serverType,
            @Nonnull String inputVersion,
            @Nonnull Function<Integer, Boolean> comparisonLogic) {

        // getRule declares checked exceptions, so the lookup is wrapped to let them escape as
        // unchecked ones from these boolean checks.
        ServerCompatibilityRule rule = CodeBlockExecutor.getWithUncheckedException(() -> this.getRule(serverType));
        NormalizedVersion input = NormalizedVersion.fromVersion(inputVersion);
        NormalizedVersion required = NormalizedVersion.fromVersion(rule.getRequiredVersion());

        // A dotted version is never compared with a single-number one: input "2" against a
        // required "2.0" throws here instead of counting as equal.
        if (input.getFormat() != required.getFormat()) {
            throw PCCommonErrorCodes.VERSION_FORMAT_MISMATCH.getRuntimeError(
                    "Version format mismatch: " + input.getFormat() + " vs " + required.getFormat());
        }

        int comparisonResult = compareVersions(input.getVersion(), required.getVersion());
        return comparisonLogic.apply(comparisonResult);
    }


    /**
     * Compares part by part as integers and pads the shorter version with zeros. For example,
     * "1.10" vs "1.9" compares 10 with 9 and gives a positive result, while "1.2" vs "1.2.0" gives
     * 0. The sign follows Integer.compare.
     */
    private int compareVersions(String v1, String v2) {
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");
        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            int n1 = i < parts1.length ? parsePart(parts1[i]) : 0;
            int n2 = i < parts2.length ? parsePart(parts2[i]) : 0;
            if (n1 != n2) return Integer.compare(n1, n2);
        }
        return 0;
    }

    private int parsePart(String part) {
        // After normalization each part holds only digits, but a part larger than
        // Integer.MAX_VALUE makes parseInt throw NumberFormatException.
        return Integer.parseInt(part);
    }


    @Override
    public ServerCompatibilityRule getRule(@Nonnull ServerType serverType) throws Exception {
        // Matches the NODE_TYPE column against the server type's id, which is the same code the
        // entity stores as serverTypeCode.
        Column column = Column.getColumn("PCServerCompatibilityRule", "NODE_TYPE");
        Criteria criteria = new Criteria(column, serverType.getServerId(), QueryConstants.EQUAL);
        return entityManager.getOrThrowByCriteria(criteria);
    }

    @Override
    public void addRule(@Nonnull ServerCompatibilityRule rule) throws Exception {
        entityManager.save(rule);
    }

    @Override
    public void updateRule(@Nonnull ServerCompatibilityRule rule) throws Exception {
        entityManager.update(rule);
    }

    @Override
    public void removeRule(@Nonnull ServerType serverType) throws Exception {
        // Deletion is by primary key, so the ID comes from the rule fetched by server type, and a
        // failed lookup stops before anything is deleted.
        ServerCompatibilityRule rule = getRule(serverType);
        entityManager.delete(rule.getId());
    }

    public static ServerVersionCompatibilityManagerImpl INSTANCE() {
        return INSTANCE;
    }
}
