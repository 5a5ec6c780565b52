/*
 * Base for application nodes that adds a one-to-one gRPC entity and access to the reachability
 * records this node has written about other nodes. Construction goes through the self-typed
 * builder: subclass builders set fields by chaining, and build() calls a constructor that copies
 * them after PCDefaultNode's constructor has copied the inherited ones.
 */
package com.zoho.onprem.fw.pc.core.components.general.config;

import com.zoho.onprem.fw.entity.annotation.Cascade;
import com.zoho.onprem.fw.entity.annotation.Join;
import com.zoho.onprem.fw.entity.annotation.JoinColumn;
import com.zoho.onprem.fw.entity.annotation.JoinTable;
import com.zoho.onprem.fw.entity.annotation.JoinType;
import com.zoho.onprem.fw.pc.core.components.general.config.entity.GrpcEntity;
import com.zoho.onprem.fw.pc.core.components.general.config.entity.NodeReachabilityStatus;

import java.util.Collection;

/**
 * Base class of {@link PCDefaultNode} for application nodes.
 *
 * <p>This class adds the {@link GrpcEntity} relationship.</p>
 *
 * @see PCDefaultNode
 * @see GrpcEntity
 */
public abstract class PCDefaultAppNode extends PCDefaultNode {

    /**
     * The gRPC row is matched by its NODE_ID column against this node's ID, and Cascade.ALL
     * applies operations on the node to it as well.
     */
    @Join(joinType = JoinType.ONE_TO_ONE, cascades = { Cascade.ALL }, joinTables = {
            @JoinTable(joinColumns = {@JoinColumn(localColumn = "ID", refColumn = "NODE_ID")}, entityClass = GrpcEntity.class) })
    private GrpcEntity grpcEntity;

    public Collection<NodeReachabilityStatus> getReachabilityStatusOfAllNodes() throws Exception {
        // Uses this node's ID as the APP_ID filter, which returns the status records this app node
        // wrote for every node it checked, not records about this node.
        return NodeReachabilityChecker.getReachabilityStatusOfAllNodesByAppNode(this);
    }

    protected PCDefaultAppNode(PCDefaultAppNodeBuilder<?, ?> b) {
        super(b);
        this.grpcEntity = b.grpcEntity;
    }

    public GrpcEntity getGrpcEntity() {
        return grpcEntity;
    }

    protected void setGrpcEntity(GrpcEntity grpcEntity) {
        this.grpcEntity = grpcEntity;
    }


    /**
     * Self-typed generics let grpcEntity(...) return the concrete builder, so subclass setters can
     * follow in the same chain.
     */
    public static abstract class PCDefaultAppNodeBuilder<C extends PCDefaultAppNode, B extends PCDefaultAppNodeBuilder<C, B>> extends PCDefaultNodeBuilder<C, B> {

        private GrpcEntity grpcEntity;

        @Override
        protected abstract B self();

        @Override
        public abstract C build();

        public B grpcEntity(GrpcEntity grpcEntity) {
            this.grpcEntity = grpcEntity;
            return self();
        }

        @Override
        public String toString() {
            return "PCDefaultAppNode.PCDefaultAppNodeBuilder(super=" + super.toString() + ", grpcEntity=" + grpcEntity
                    + ")";
        }
    }
}
