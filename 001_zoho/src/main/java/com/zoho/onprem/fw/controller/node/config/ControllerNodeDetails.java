/*
 * Maps per-node controller settings to the ControllerNodeDetails table: database type, build path
 * and label, role and a bundling flag. The database connection details are joined one-to-one on
 * NODE_ID and cascade with it.
 */
package com.zoho.onprem.fw.controller.node.config;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Cascade;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Id;
import com.zoho.onprem.fw.entity.annotation.Join;
import com.zoho.onprem.fw.entity.annotation.JoinColumn;
import com.zoho.onprem.fw.entity.annotation.JoinTable;
import com.zoho.onprem.fw.entity.annotation.JoinType;
import com.zoho.onprem.fw.entity.annotation.Table;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Table(name = "ControllerNodeDetails")
@SuppressWarnings({"unused", "java:S3599"})
@Getter
@Setter
@Builder
public class ControllerNodeDetails implements Entity<Long> {

	@Id
	@Column(name = "NODE_ID")
	@Getter(AccessLevel.NONE)
	private Long nodeId;

	@Column(name = "COLDB_TYPE")
	private String colDBType;

	@Column(name = "BUILD_PATH")
	private String buildPath;

	@Column(name = "BUILD_LABEL")
	private String buildLabel;

	// Holds the raw column value; getControllerType converts it to the enum.
	@Column(name = "CONTROLLER_TYPE")
	private Integer controllerType;

	// Lombok accessors are turned off; isBundled() reads the flag and isBundled(Boolean) sets it.
	@Column(name = "IS_BUNDLED")
	@Getter(AccessLevel.NONE)
	@Setter(AccessLevel.NONE)
	private Boolean isBundled;

	@Join(joinType = JoinType.ONE_TO_ONE,
			cascades = Cascade.ALL,
			joinTables = { @JoinTable(joinColumns = @JoinColumn(localColumn = "NODE_ID", refColumn = "NODE_ID") , entityClass = ColDBConnectionDetails.class)})
	private ColDBConnectionDetails colDBConnectionDetails;

	// Any value other than 1 yields SECONDARY_NODE, for example 2 or 5.
	public ControllerType getControllerType() {
		return ControllerType.getControllerType(this.controllerType);
	}

	@Override
	public Long getId() {
		return this.nodeId;
	}

	public Boolean isBundled() {
		return this.isBundled;
	}

	// Returns this so the setter can be chained.
	public ControllerNodeDetails isBundled(Boolean isBundled) {
		this.isBundled = isBundled;
		return this;
	}
}
