/*
 * Declares a gRPC service with one unary method, onMessage, which takes an UpgradeRequest and
 * returns an UpgradeResponse. Clients wrap a Channel in an async, blocking or future stub, and
 * each call looks up the shared method descriptor. Servers extend UpgradeServiceImplBase or
 * implement AsyncService; bindService then routes incoming calls through MethodHandlers, which
 * picks the service method by a numeric id. The method and service descriptors are built lazily,
 * at most once, under the class lock, and the service descriptor is resolved from the
 * PcUpgradeService proto file.
 */
package com.zoho.onprem.fw.update.installer.grpc.io;

@io.grpc.stub.annotations.GrpcGenerated
public final class UpgradeServiceGrpc {

  private UpgradeServiceGrpc() {}

  /**
   * Full proto service name; joined with "onMessage" it forms the call path "<service>/onMessage".
   */
  public static final String SERVICE_NAME = "com.zoho.onprem.fw.update.installer.grpc.io.UpgradeService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<UpgradeRequest,
      UpgradeResponse> getOnMessageMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "onMessage",
      requestType = UpgradeRequest.class,
      responseType = UpgradeResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<UpgradeRequest,
      UpgradeResponse> getOnMessageMethod() {
    // Double-checked lazy initialisation. The volatile field is read once into a local, then
    // checked again under the class lock, so concurrent first callers build only one descriptor
    // and all of them see it fully built.
    io.grpc.MethodDescriptor<UpgradeRequest, UpgradeResponse> getOnMessageMethod;
    if ((getOnMessageMethod = UpgradeServiceGrpc.getOnMessageMethod) == null) {
      synchronized (UpgradeServiceGrpc.class) {
        if ((getOnMessageMethod = UpgradeServiceGrpc.getOnMessageMethod) == null) {
          UpgradeServiceGrpc.getOnMessageMethod = getOnMessageMethod =
              io.grpc.MethodDescriptor.<UpgradeRequest, UpgradeResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "onMessage"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  UpgradeRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  UpgradeResponse.getDefaultInstance()))
              .setSchemaDescriptor(new UpgradeServiceMethodDescriptorSupplier("onMessage"))
              .build();
        }
      }
    }
    return getOnMessageMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static UpgradeServiceStub newStub(io.grpc.Channel channel) {
    // The factory lets AbstractStub.newStub create the stub with default CallOptions; later copies
    // with other options come from the stub's build override.
    io.grpc.stub.AbstractStub.StubFactory<UpgradeServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<UpgradeServiceStub>() {
        @Override
        public UpgradeServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new UpgradeServiceStub(channel, callOptions);
        }
      };
    return UpgradeServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static UpgradeServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<UpgradeServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<UpgradeServiceBlockingStub>() {
        @Override
        public UpgradeServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new UpgradeServiceBlockingStub(channel, callOptions);
        }
      };
    return UpgradeServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static UpgradeServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<UpgradeServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<UpgradeServiceFutureStub>() {
        @Override
        public UpgradeServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new UpgradeServiceFutureStub(channel, callOptions);
        }
      };
    return UpgradeServiceFutureStub.newStub(factory, channel);
  }

  public interface AsyncService {

    default void onMessage(UpgradeRequest request,
        io.grpc.stub.StreamObserver<UpgradeResponse> responseObserver) {
      // Unless overridden, the call is answered with an UNIMPLEMENTED status, so a server only
      // needs to override the methods it supports.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getOnMessageMethod(), responseObserver);
    }
  }

  /**
   * Base class for the server implementation of the service UpgradeService.
   */
  public static abstract class UpgradeServiceImplBase
      implements io.grpc.BindableService, AsyncService {

    /**
     * Declared final, so every subclass is registered through the static bindService with the same
     * method table.
     */
    @Override public final io.grpc.ServerServiceDefinition bindService() {
      return UpgradeServiceGrpc.bindService(this);
    }
  }

  /**
   * A stub to allow clients to do asynchronous rpc calls to service UpgradeService.
   */
  public static final class UpgradeServiceStub
      extends io.grpc.stub.AbstractAsyncStub<UpgradeServiceStub> {
    private UpgradeServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls this when deriving a copy with changed options, for example a deadline,
     * so that the original stub stays unchanged.
     */
    @Override
    protected UpgradeServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new UpgradeServiceStub(channel, callOptions);
    }

    public void onMessage(UpgradeRequest request,
        io.grpc.stub.StreamObserver<UpgradeResponse> responseObserver) {
      // Returns at once; the response or the error is later delivered to responseObserver.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getOnMessageMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to service UpgradeService.
   */
  public static final class UpgradeServiceBlockingStub
      extends io.grpc.stub.AbstractBlockingStub<UpgradeServiceBlockingStub> {
    private UpgradeServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    protected UpgradeServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new UpgradeServiceBlockingStub(channel, callOptions);
    }

    public UpgradeResponse onMessage(UpgradeRequest request) {
      // Blocks the calling thread until the server replies; a failed call is raised as a
      // StatusRuntimeException instead of being returned.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getOnMessageMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service UpgradeService.
   */
  public static final class UpgradeServiceFutureStub
      extends io.grpc.stub.AbstractFutureStub<UpgradeServiceFutureStub> {
    private UpgradeServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    protected UpgradeServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new UpgradeServiceFutureStub(channel, callOptions);
    }

    public com.google.common.util.concurrent.ListenableFuture<UpgradeResponse> onMessage(
        UpgradeRequest request) {
      // The returned future completes with the response, or fails with the call's status.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getOnMessageMethod(), getCallOptions()), request);
    }
  }

  /**
   * Id passed to MethodHandlers in bindService and matched in its switch; the two must agree or
   * invoke throws AssertionError.
   */
  private static final int METHODID_ON_MESSAGE = 0;

  /**
   * Implements all four gRPC handler kinds so that one class could serve any method shape; only
   * the unary path is wired up in bindService.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final AsyncService serviceImpl;
    private final int methodId;

    MethodHandlers(AsyncService serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // Dispatches by the id captured at bind time and casts the generic request and observer back
      // to the concrete proto types.
      switch (methodId) {
        case METHODID_ON_MESSAGE:
          serviceImpl.onMessage((UpgradeRequest) request,
              (io.grpc.stub.StreamObserver<UpgradeResponse>) responseObserver);
          break;
        default:
          throw new AssertionError();
      }
    }

    @Override
    @SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // There are no streaming methods, so this path throws AssertionError for any id.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Pairs the onMessage descriptor with a unary handler; the method added has to belong to the
   * service descriptor passed to the builder.
   */
  public static final io.grpc.ServerServiceDefinition bindService(AsyncService service) {
    return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
        .addMethod(
          getOnMessageMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              UpgradeRequest,
              UpgradeResponse>(
                service, METHODID_ON_MESSAGE)))
        .build();
  }

  private static abstract class UpgradeServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    UpgradeServiceBaseDescriptorSupplier() {}

    @Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      // The file descriptor comes from the generated PcUpgradeService class, which holds the
      // compiled .proto schema.
      return PcUpgradeService.getDescriptor();
    }

    @Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // Returns null if the file has no service named "UpgradeService", so this name must match
      // the proto.
      return getFileDescriptor().findServiceByName("UpgradeService");
    }
  }

  private static final class UpgradeServiceFileDescriptorSupplier
      extends UpgradeServiceBaseDescriptorSupplier {
    UpgradeServiceFileDescriptorSupplier() {}
  }

  private static final class UpgradeServiceMethodDescriptorSupplier
      extends UpgradeServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    /**
     * Proto method name that getMethodDescriptor looks up within the service.
     */
    private final String methodName;

    UpgradeServiceMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Lazily built cache of the service descriptor, guarded by the same class lock as the method
   * descriptor.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    // Same double-checked pattern as getOnMessageMethod. The inner call to getOnMessageMethod
    // takes the class monitor again while this thread already holds it, which Java's reentrant
    // monitors allow without deadlock.
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (UpgradeServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new UpgradeServiceFileDescriptorSupplier())
              .addMethod(getOnMessageMethod())
              .build();
        }
      }
    }
    return result;
  }
}
