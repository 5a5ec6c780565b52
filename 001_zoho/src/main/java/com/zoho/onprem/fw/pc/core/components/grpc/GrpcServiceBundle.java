package com.zoho.onprem.fw.pc.core.components.grpc;

import io.grpc.BindableService;

import java.util.List;

/**
 * This interface represents a bundle of gRPC services.
 *
 * <p>It provides a way to group multiple gRPC services together.
 *
 * <p>To use it, implement the {@link #getServices()} method to provide a list of {@link BindableService}.
 *
 * <p>For example,
 *
 * <pre>{@code
 * @Service
 * public class MyServiceBundle implements GrpcServiceBundle {
 *
 *     @Override
 *     public List<BindableService> getServices() {
 *         // create grpc service and return
 *         return List.of(MyServiceGrpcImpl);
 *     }
 * }
 * }</pre>
 */
public interface GrpcServiceBundle {
    /**
     * Returns the gRPC service implementations this bundle groups together, as in the example
     * above.
     */
    List<BindableService> getServices();
}
