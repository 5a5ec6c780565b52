/*
 * Stored row of PCGrpcEntityTable that links a server ID to a gRPC port, made through Lombok's
 * builder.
 */
package com.zoho.onprem.fw.pc.core.components.server.grpc;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Table;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

@Table(name = "PCGrpcEntityTable")
@NonNull
@Builder
public class GRPCEntity implements Entity<Long> {

	/**
	 * The ID and server ID are both marked nullable; only grpcPort has no such mark.
	 */
	@Column(name = "ID", isIdentifier = true)
	@Nullable
	@Getter
	private Long id;
	
	@Column(name = "SERVER_ID")
	@Nullable
	@Getter
	private Long serverId;
	
	@Column(name = "GRPC_PORT")
	@Getter
	private Integer grpcPort;
	
}
