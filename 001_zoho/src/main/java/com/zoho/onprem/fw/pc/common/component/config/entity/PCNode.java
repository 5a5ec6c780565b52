/*
 * Base persisted node record in table PCNode, with its connection details joined one-to-one from
 * ID to NODE_ID and cascaded. Type, active status, enabled flag and node status are stored as raw
 * Long, Integer or Boolean columns. Converting accessors return them as ServerType, ActiveStatus
 * and NodeStatus. getHost and getPriority return fixed values but are not final, so a subclass
 * that overrides them also changes getKey, HealthCheckableNode.ping and sort order.
 */
package com.zoho.onprem.fw.pc.common.component.config.entity;

import com.zoho.onprem.fw.entity.annotation.Cascade;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Id;
import com.zoho.onprem.fw.entity.annotation.Join;
import com.zoho.onprem.fw.entity.annotation.JoinColumn;
import com.zoho.onprem.fw.entity.annotation.JoinTable;
import com.zoho.onprem.fw.entity.annotation.JoinType;
import com.zoho.onprem.fw.entity.annotation.JsonKey;
import com.zoho.onprem.fw.entity.annotation.Table;
import com.zoho.onprem.fw.entity.base.EntityQuerySpec;
import com.zoho.onprem.fw.pc.common.component.config.CommonJsonKeys;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.common.component.task.monitor.ActiveStatus;
import com.zoho.onprem.fw.pc.common.component.task.monitor.NodeStatus;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Getter
@Setter
@Table(name = "PCNode")
public class PCNode extends EntityQuerySpec<Long> implements Comparable<PCNode> {

	@JsonKey(key = NodeJsonKeys.NODE_ID)
	@Id
	@Column(name = "ID")
	private Long id;

	@JsonKey(key = CommonJsonKeys.MODIFIED_TIME)
	@Column(name = "MODIFIED_TIME")
	private Long modifiedTime;

	@JsonKey(key = CommonJsonKeys.CREATED_TIME)
	@Column(name = "CREATED_TIME")
	private Long createdTime;

	@JsonKey(key =  NodeJsonKeys.NODE_NAME)
	@Column(name = "NODE_NAME")
	private String nodeName;

	/**
	 * The getter is suppressed so that callers get a ServerType from getServerType instead of the
	 * raw id.
	 */
	@Getter(AccessLevel.NONE)
	@JsonKey(key = NodeJsonKeys.SERVER_TYPE)
	@Column(name = "TYPE_ID")
	private Long serverTypeId;

	/**
	 * The getter is suppressed; getActiveStatus converts the raw code.
	 */
	@Getter(AccessLevel.NONE)
	@JsonKey(key =  CommonJsonKeys.ACTIVE_STATUS)
	@Column(name = "ACTIVE_STATUS")
	private Integer activeStatusCode;

	@JsonKey(key =  NodeJsonKeys.VERSION)
	@Column(name = "VERSION")
	@Nullable
	private String version;

	/**
	 * The getter is suppressed; the isEnabled method below unboxes this value directly.
	 */
	@Getter(AccessLevel.NONE)
	@JsonKey(key =  CommonJsonKeys.IS_ENABLED)
	@Column(name = "IS_ENABLED")
	private Boolean isEnabled;

	@JsonKey(key =  CommonJsonKeys.NODE_STATUS)
	@Column(name = "NODE_STATUS")
	private Integer nodeStatus;

	@JsonKey(key = NodeJsonKeys.CONNECTION_DETAILS)
	@Join(joinType = JoinType.ONE_TO_ONE, cascades = Cascade.ALL,
			joinTables = @JoinTable(
					joinColumns = @JoinColumn(localColumn = "ID", refColumn = "NODE_ID"),
					entityClass = NodeConnectionDetails.class
			)
	)
	private NodeConnectionDetails nodeConnDetails;

	@Nonnull
	public final ServerType getServerType() {
		// The lookup goes through the ServerType registry, so an unregistered id below 20 throws a
		// RuntimeException here.
		return ServerType.getServerType(serverTypeId);
	}

	@Nonnull
	public ActiveStatus getActiveStatus() {
		return ActiveStatus.fromStatusCode(activeStatusCode);
	}

	@NonNull
	public NodeStatus getNodeStatus() {
		return NodeStatus.fromStatusCode(nodeStatus);
	}

	@Deprecated
	public boolean isActive() {
		return getActiveStatus() == ActiveStatus.ACTIVE;
	}

	/**
	 * The field must be set before this is called, because unboxing a null Boolean throws a
	 * NullPointerException.
	 */
	public boolean isEnabled() {
		return isEnabled;
	}

	@Nonnull
	public String getHost() {
		// A fixed loopback address; a subclass can override it to supply the node's real host.
		return "127.0.0.1";
	}

	@Nonnull
	public final String getKey() {
		return getNodeKey(getHost(), getNodeConnDetails().getPort());
	}

	public static String getNodeKey(String host, int port) {
		return host + ":" + port;
	}

	@Override
	public int compareTo(PCNode node) {
		// The operands are swapped so that sorting is descending by priority: a node with priority
		// 2 sorts before one with priority 1. With the base value of 1, all base nodes compare
		// equal.
		return node.getPriority().compareTo(this.getPriority());
	}

	@Nonnull
	public Integer getPriority() {
		return 1;
	}

}
