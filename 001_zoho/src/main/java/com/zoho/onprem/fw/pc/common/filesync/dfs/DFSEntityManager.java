/*
 * Lazily creates one shared, non-cacheable DFSNode entity manager through PCEntityManagerFactory
 * and hands it out.
 */
package com.zoho.onprem.fw.pc.common.filesync.dfs;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.common.filesync.dfs.config.DFSNode;
import com.zoho.onprem.fw.pc.core.entity.PCEntityManagerFactory;

public class DFSEntityManager
{

    private static EntityManager<Long, DFSNode> dfsNodeEntityManager = null;

    /**
     * Synchronized so that concurrent first callers cannot each create a manager; after the first
     * call, every caller gets the same instance.
     */
    public static synchronized EntityManager<Long, DFSNode> getDFSEntityManager()
    {
        if (dfsNodeEntityManager == null) {
            dfsNodeEntityManager = PCEntityManagerFactory.createNonCacheableEntityManager(DFSNode.class);
        }
        return dfsNodeEntityManager;

    }
}
