/*
 * Provides the client and server plumbing for a gRPC service named NodeControllerService with
 * three unary operations, startNode, stopNode and restartNode, each taking a NodeControllerRequest
 * and answering with one NodeControllerResponse. Each operation's MethodDescriptor is built lazily
 * and cached in a volatile static field, and the three client stub flavours (async, blocking,
 * future) send calls over a Channel using those descriptors. On the server side, bindService pairs
 * each descriptor with a MethodHandlers instance that routes incoming calls by integer id to an
 * AsyncService implementation. getServiceDescriptor bundles the three descriptors with a schema
 * supplier that resolves the protobuf service from NodeControllerProto.
 */
package com.zoho.onprem.agent.nodecontroller.io;

/**
 * <pre>
 * A service that accepts node operations such as starting, stopping
 * or restarting a node.
 * </pre>
 */
@io.grpc.stub.annotations.GrpcGenerated
public final class NodeControllerServiceGrpc {

  /**
   * The private constructor leaves the outer class as a holder of static members only; it is never
   * instantiated.
   */
  private NodeControllerServiceGrpc() {}

  /**
   * Every full method name is built from this prefix, for example
   * "NodeControllerService/startNode", and gRPC routes calls by that full name. Changing it breaks
   * calls between peers that still use the old name.
   */
  public static final String SERVICE_NAME = "NodeControllerService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest,
          com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse> getStartNodeMethod;

  /**
   * This annotation repeats the full method name and types that the builder below sets, so the two
   * must be kept in step.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "startNode",
      requestType = com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest.class,
      responseType = com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest,
      com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse> getStartNodeMethod() {
    // The local copy means the volatile field is read only once on the fast path, when the
    // descriptor already exists.
    io.grpc.MethodDescriptor<com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest, com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse> getStartNodeMethod;
    // This is the first check of double-checked locking. The field is null only until the first
    // caller has built the descriptor.
    if ((getStartNodeMethod = NodeControllerServiceGrpc.getStartNodeMethod) == null) {
      // This is the same class-wide monitor that the other descriptor getters and
      // getServiceDescriptor use. Java monitors are reentrant, so getServiceDescriptor can call
      // these getters while it already holds the lock.
      synchronized (NodeControllerServiceGrpc.class) {
        // The check is repeated under the lock because another thread may have built and stored
        // the descriptor while this one waited.
        if ((getStartNodeMethod = NodeControllerServiceGrpc.getStartNodeMethod) == null) {
          // Assigning the field and the local together, through a volatile write, lets other
          // threads see only a fully built descriptor. The marshallers use each message's default
          // instance as the parsing prototype. The name given to the schema supplier must match
          // the proto method name, or its lookup yields null.
          NodeControllerServiceGrpc.getStartNodeMethod = getStartNodeMethod =
              io.grpc.MethodDescriptor.<com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest, com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "startNode"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse.getDefaultInstance()))
              .setSchemaDescriptor(new NodeControllerServiceMethodDescriptorSupplier("startNode"))
              .build();
        }
      }
    }
    // The local is returned rather than the field being read again, so the result is the
    // descriptor this thread observed or built.
    return getStartNodeMethod;
  }

  /**
   * This is the cached descriptor for stopNode, filled lazily on first use by the getter below.
   */
  private static volatile io.grpc.MethodDescriptor<com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest,
          com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse> getStopNodeMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "stopNode",
      requestType = com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest.class,
      responseType = com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest,
      com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse> getStopNodeMethod() {
    // This uses the same double-checked lazy build as getStartNodeMethod, with "stopNode" as the
    // method name.
    io.grpc.MethodDescriptor<com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest, com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse> getStopNodeMethod;
    if ((getStopNodeMethod = NodeControllerServiceGrpc.getStopNodeMethod) == null) {
      synchronized (NodeControllerServiceGrpc.class) {
        if ((getStopNodeMethod = NodeControllerServiceGrpc.getStopNodeMethod) == null) {
          // Only the method name differs from the startNode descriptor; the unary type,
          // marshallers and tracing flag are identical.
          NodeControllerServiceGrpc.getStopNodeMethod = getStopNodeMethod =
              io.grpc.MethodDescriptor.<com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest, com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "stopNode"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse.getDefaultInstance()))
              .setSchemaDescriptor(new NodeControllerServiceMethodDescriptorSupplier("stopNode"))
              .build();
        }
      }
    }
    return getStopNodeMethod;
  }

  /**
   * This is the cached descriptor for restartNode, null until the getter below first runs.
   */
  private static volatile io.grpc.MethodDescriptor<com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest,
          com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse> getRestartNodeMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "restartNode",
      requestType = com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest.class,
      responseType = com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest,
      com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse> getRestartNodeMethod() {
    // This uses the same double-checked lazy build as the other two getters, keyed on
    // "restartNode".
    io.grpc.MethodDescriptor<com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest, com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse> getRestartNodeMethod;
    if ((getRestartNodeMethod = NodeControllerServiceGrpc.getRestartNodeMethod) == null) {
      synchronized (NodeControllerServiceGrpc.class) {
        if ((getRestartNodeMethod = NodeControllerServiceGrpc.getRestartNodeMethod) == null) {
          // The message types are the same request and response pair used by the other two
          // operations, so a single proto message pair serves all three operations.
          NodeControllerServiceGrpc.getRestartNodeMethod = getRestartNodeMethod =
              io.grpc.MethodDescriptor.<com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest, com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "restartNode"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse.getDefaultInstance()))
              .setSchemaDescriptor(new NodeControllerServiceMethodDescriptorSupplier("restartNode"))
              .build();
        }
      }
    }
    return getRestartNodeMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static NodeControllerServiceStub newStub(io.grpc.Channel channel) {
    // The anonymous factory lets AbstractStub.newStub reach the stub's private constructor. The
    // resulting stub starts with default CallOptions.
    io.grpc.stub.AbstractStub.StubFactory<NodeControllerServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<NodeControllerServiceStub>() {
        @java.lang.Override
        public NodeControllerServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new NodeControllerServiceStub(channel, callOptions);
        }
      };
    // The stub returned here is immutable. Changing deadlines or other options produces a new stub
    // through build.
    return NodeControllerServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static NodeControllerServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // The factory pattern here matches newStub, but it yields the blocking stub flavour.
    io.grpc.stub.AbstractStub.StubFactory<NodeControllerServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<NodeControllerServiceBlockingStub>() {
        @java.lang.Override
        public NodeControllerServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new NodeControllerServiceBlockingStub(channel, callOptions);
        }
      };
    return NodeControllerServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static NodeControllerServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // The factory pattern matches the other two, producing a stub whose calls return
    // ListenableFuture.
    io.grpc.stub.AbstractStub.StubFactory<NodeControllerServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<NodeControllerServiceFutureStub>() {
        @java.lang.Override
        public NodeControllerServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new NodeControllerServiceFutureStub(channel, callOptions);
        }
      };
    return NodeControllerServiceFutureStub.newStub(factory, channel);
  }

  /**
   * <pre>
   * A service that accepts node operations such as starting, stopping
   * or restarting a node.
   * </pre>
   */
  public interface AsyncService {

    /**
     * <pre>
     * Starts a node.
     * </pre>
     */
    default void startNode(com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest request,
                                io.grpc.stub.StreamObserver<com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse> responseObserver) {
      // The request is ignored, and the caller receives an UNIMPLEMENTED status unless an
      // implementation overrides this method.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getStartNodeMethod(), responseObserver);
    }

    /**
     * <pre>
     * Stops a node.
     * </pre>
     */
    default void stopNode(com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest request,
                               io.grpc.stub.StreamObserver<com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse> responseObserver) {
      // If stopNode is not overridden, the call is answered with UNIMPLEMENTED, just as startNode
      // is.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getStopNodeMethod(), responseObserver);
    }

    /**
     * <pre>
     * Restarts a node.
     * </pre>
     */
    default void restartNode(com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest request,
                                  io.grpc.stub.StreamObserver<com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse> responseObserver) {
      // If restartNode is not overridden, the call is answered with UNIMPLEMENTED as well.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getRestartNodeMethod(), responseObserver);
    }
  }

  /**
   * Base class for the server implementation of the service NodeControllerService.
   * <pre>
   * A service that accepts node operations such as starting, stopping
   * or restarting a node.
   * </pre>
   */
  public static abstract class NodeControllerServiceImplBase
      implements io.grpc.BindableService, AsyncService {

    /**
     * Because this method is final, subclasses cannot change how their methods are registered.
     * Registration always goes through the static bindService with this instance.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return NodeControllerServiceGrpc.bindService(this);
    }
  }

  /**
   * A stub to allow clients to do asynchronous rpc calls to service NodeControllerService.
   * <pre>
   * A service that accepts node operations such as starting, stopping
   * or restarting a node.
   * </pre>
   */
  public static final class NodeControllerServiceStub
      extends io.grpc.stub.AbstractAsyncStub<NodeControllerServiceStub> {
    /**
     * The constructor is private, so instances come only from the newStub factory or from build.
     */
    private NodeControllerServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub's with-methods, such as withDeadline, call build to make a copy that carries
     * altered CallOptions, leaving the original stub untouched.
     */
    @java.lang.Override
    protected NodeControllerServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new NodeControllerServiceStub(channel, callOptions);
    }

    /**
     * <pre>
     * Starts a node.
     * </pre>
     */
    public void startNode(com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest request,
                          io.grpc.stub.StreamObserver<com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse> responseObserver) {
      // Each call opens a new ClientCall with the stub's current options and returns at once. The
      // single response, or the failure status, is delivered later to responseObserver.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getStartNodeMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Stops a node.
     * </pre>
     */
    public void stopNode(com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest request,
                         io.grpc.stub.StreamObserver<com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse> responseObserver) {
      // The flow matches startNode and only the descriptor differs.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getStopNodeMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Restarts a node.
     * </pre>
     */
    public void restartNode(com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest request,
                            io.grpc.stub.StreamObserver<com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse> responseObserver) {
      // The flow matches startNode, using the restartNode descriptor.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getRestartNodeMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to service NodeControllerService.
   * <pre>
   * A service that accepts node operations such as starting, stopping
   * or restarting a node.
   * </pre>
   */
  public static final class NodeControllerServiceBlockingStub
      extends io.grpc.stub.AbstractBlockingStub<NodeControllerServiceBlockingStub> {
    private NodeControllerServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected NodeControllerServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new NodeControllerServiceBlockingStub(channel, callOptions);
    }

    /**
     * <pre>
     * Starts a node.
     * </pre>
     */
    public com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse startNode(com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest request) {
      // The calling thread is held until the response arrives. A failed call surfaces as a thrown
      // StatusRuntimeException rather than a return value.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getStartNodeMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Stops a node.
     * </pre>
     */
    public com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse stopNode(com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest request) {
      // This blocks the caller the same way startNode does, using the stopNode descriptor.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getStopNodeMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Restarts a node.
     * </pre>
     */
    public com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse restartNode(com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest request) {
      // This blocks the caller the same way startNode does, using the restartNode descriptor.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getRestartNodeMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service NodeControllerService.
   * <pre>
   * A service that accepts node operations such as starting, stopping
   * or restarting a node.
   * </pre>
   */
  public static final class NodeControllerServiceFutureStub
      extends io.grpc.stub.AbstractFutureStub<NodeControllerServiceFutureStub> {
    private NodeControllerServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected NodeControllerServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new NodeControllerServiceFutureStub(channel, callOptions);
    }

    /**
     * <pre>
     * Starts a node.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse> startNode(
        com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest request) {
      // The returned future completes with the response or fails with the call's status.
      // Cancelling the future cancels the underlying call.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getStartNodeMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Stops a node.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse> stopNode(
        com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest request) {
      // The behaviour matches the future-based startNode, with the stopNode descriptor.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getStopNodeMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Restarts a node.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse> restartNode(
        com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest request) {
      // The behaviour matches the future-based startNode, with the restartNode descriptor.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getRestartNodeMethod(), getCallOptions()), request);
    }
  }

  /**
   * These ids are the switch keys in MethodHandlers.invoke and the values passed in bindService.
   * They must stay distinct and match on both sides.
   */
  private static final int METHODID_START_NODE = 0;
  private static final int METHODID_STOP_NODE = 1;
  private static final int METHODID_RESTART_NODE = 2;

  /**
   * One handler class implements all four gRPC call shapes, so bindService can construct it the
   * same way for any method. Only the unary path is used by this service.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * This is the user implementation that receives the routed calls. It is shared by all three
     * handlers created in bindService.
     */
    private final AsyncService serviceImpl;
    /**
     * This id is fixed at bind time and selects which operation invoke calls.
     */
    private final int methodId;

    MethodHandlers(AsyncService serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // Each handler was built with one id, so this switch always takes the same branch for a
      // given handler. For example, a handler built with METHODID_STOP_NODE (1) always reaches
      // stopNode.
      switch (methodId) {
        case METHODID_START_NODE:
          // The unchecked casts hold because bindService registers this handler under the
          // startNode descriptor, whose request marshaller parses NodeControllerRequest.
          serviceImpl.startNode((com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest) request,
              (io.grpc.stub.StreamObserver<com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse>) responseObserver);
          break;
        case METHODID_STOP_NODE:
          serviceImpl.stopNode((com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest) request,
              (io.grpc.stub.StreamObserver<com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse>) responseObserver);
          break;
        case METHODID_RESTART_NODE:
          serviceImpl.restartNode((com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest) request,
              (io.grpc.stub.StreamObserver<com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse>) responseObserver);
          break;
        // This branch is reached only for an id outside 0 to 2, which bindService never supplies.
        default:
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // No method of this service is streaming, so this switch has no cases and every id falls
      // through to the AssertionError.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * The server definition is built from the shared service descriptor, and each operation's
   * descriptor is paired with a unary handler carrying its id. Adding an operation requires a new
   * descriptor getter, an id, a switch case here, and an entry in getServiceDescriptor, all kept
   * in step.
   */
  public static final io.grpc.ServerServiceDefinition bindService(AsyncService service) {
    return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
        .addMethod(
          getStartNodeMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest,
              com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse>(
                service, METHODID_START_NODE)))
        .addMethod(
          getStopNodeMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest,
              com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse>(
                service, METHODID_STOP_NODE)))
        .addMethod(
          getRestartNodeMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest,
              com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse>(
                service, METHODID_RESTART_NODE)))
        .build();
  }

  /**
   * This is the common base for the schema suppliers. It lets reflection-style tooling obtain the
   * protobuf file and service descriptors behind the gRPC descriptors.
   */
  private static abstract class NodeControllerServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    NodeControllerServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      // The file descriptor comes from NodeControllerProto, which holds the compiled proto
      // definitions.
      return com.zoho.onprem.agent.nodecontroller.io.NodeControllerProto.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // The lookup is by the literal service name. If the proto file has no service of that name,
      // the result is null.
      return getFileDescriptor().findServiceByName("NodeControllerService");
    }
  }

  /**
   * This supplier carries no method name. It is attached to the service descriptor in
   * getServiceDescriptor.
   */
  private static final class NodeControllerServiceFileDescriptorSupplier
      extends NodeControllerServiceBaseDescriptorSupplier {
    NodeControllerServiceFileDescriptorSupplier() {}
  }

  /**
   * Each method descriptor gets its own instance of this supplier, holding that method's proto
   * name.
   */
  private static final class NodeControllerServiceMethodDescriptorSupplier
      extends NodeControllerServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final String methodName;

    NodeControllerServiceMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // The method descriptor is resolved on every call, and the result is null if methodName is
      // absent from the service.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * The service descriptor is cached here, filled lazily under the class monitor by
   * getServiceDescriptor.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * This uses the same double-checked locking as the descriptor getters. The three getters it
   * calls inside the lock reacquire the same monitor, which is permitted because Java monitors are
   * reentrant.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (NodeControllerServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // The same descriptor instances returned by the getters are registered here, so
          // bindService and this descriptor refer to identical objects.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new NodeControllerServiceFileDescriptorSupplier())
              .addMethod(getStartNodeMethod())
              .addMethod(getStopNodeMethod())
              .addMethod(getRestartNodeMethod())
              .build();
        }
      }
    }
    // The cached or newly built descriptor is returned without a second read of the volatile
    // field.
    return result;
  }
}
