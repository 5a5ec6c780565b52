/*
 * Adds a one-to-one grace period tracker to application nodes, on top of the gRPC relation
 * inherited from PCDefaultAppNode. Instances are built through the self-typed builder chain, where
 * each level's constructor copies its own fields from the builder after the parent constructor has
 * copied the parent's.
 */
package com.zoho.onprem.fw.pc.core.components.general.config;

import com.zoho.onprem.fw.entity.annotation.Cascade;
import com.zoho.onprem.fw.entity.annotation.Join;
import com.zoho.onprem.fw.entity.annotation.JoinColumn;
import com.zoho.onprem.fw.entity.annotation.JoinTable;
import com.zoho.onprem.fw.entity.annotation.JoinType;
import com.zoho.onprem.fw.pc.core.components.license.PCNodeGracePeriodTracker;

/**
 * Extension of {@link PCDefaultAppNode} that adds a {@link PCNodeGracePeriodTracker}.
 *
 * @see PCDefaultAppNode
 * @see PCNodeGracePeriodTracker
 */
public abstract class LicensedAppNode extends PCDefaultAppNode {

	/**
	 * The tracker row is matched by its NODE_ID column against this node's ID, and Cascade.ALL
	 * lets operations on the node also apply to the tracker.
	 */
	@Join(joinType = JoinType.ONE_TO_ONE, cascades = { Cascade.ALL }, joinTables = {
			@JoinTable(joinColumns = {@JoinColumn(localColumn = "ID", refColumn = "NODE_ID")}, entityClass = PCNodeGracePeriodTracker.class)
	})
	private PCNodeGracePeriodTracker gracePeriodTracker;

	public PCNodeGracePeriodTracker getGracePeriodTracker() {
		return gracePeriodTracker;
	}

	protected void setGracePeriodTracker(PCNodeGracePeriodTracker gracePeriodTracker) {
		this.gracePeriodTracker = gracePeriodTracker;
	}

	/**
	 * The tracker stays null unless gracePeriodTracker(...) was called on the builder before
	 * build().
	 */
	protected LicensedAppNode(LicensedAppNodeBuilder<?, ?> b) {
		super(b);
		this.gracePeriodTracker = b.gracePeriodTracker;
	}

	/**
	 * C is the concrete node and B the concrete builder, so self() lets chained setters return the
	 * subclass builder type without casts.
	 */
	public static abstract class LicensedAppNodeBuilder<C extends LicensedAppNode, B extends LicensedAppNodeBuilder<C, B>> extends PCDefaultAppNodeBuilder<C, B> {

		private PCNodeGracePeriodTracker gracePeriodTracker;

		@Override
		protected abstract B self();

		@Override
		public abstract C build();

		public B gracePeriodTracker(PCNodeGracePeriodTracker gracePeriodTracker) {
			this.gracePeriodTracker = gracePeriodTracker;
			return self();
		}

		@Override
		public String toString() {
			return "LicensedAppNode.LicensedAppNodeBuilder(super=" + super.toString() + ", gracePeriodTracker="
					+ gracePeriodTracker + ")";
		}
	}

}
