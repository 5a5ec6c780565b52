/*
 * Describes the remote AgentDefaultService, whose only method is the unary onMessage taking an
 * AgentRequest and returning an AgentResponse, and builds both sides of that call on gRPC. Clients
 * get an async, blocking or future stub from a channel, and every stub sends through the one
 * MethodDescriptor returned by getOnMessageMethod. On the server side bindService wraps an
 * AsyncService in MethodHandlers so incoming onMessage calls reach the implementation. The method
 * and service descriptors are built lazily once and cached in volatile fields, and the service
 * descriptor includes the method descriptor, so both sides share one instance.
 */
package com.zoho.onprem.agent.communication.grpc.io;

@io.grpc.stub.annotations.GrpcGenerated
public final class AgentDefaultServiceGrpc {

  private AgentDefaultServiceGrpc() {}

  /**
   * Prefixes the method path and names the service descriptor, so client and server must agree on
   * it.
   */
  public static final String SERVICE_NAME = "com.zoho.onprem.agent.communication.grpc.io.AgentDefaultService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<AgentRequest,
      AgentResponse> getOnMessageMethod;

  /**
   * Returns the shared unary descriptor for onMessage, building it on first use; its full name is
   * SERVICE_NAME followed by '/onMessage', and its marshallers read and write protobuf using the
   * default instances as prototypes.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "onMessage",
      requestType = AgentRequest.class,
      responseType = AgentResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<AgentRequest,
      AgentResponse> getOnMessageMethod() {
    io.grpc.MethodDescriptor<AgentRequest, AgentResponse> getOnMessageMethod;
    // Reading the volatile field once into a local keeps the fast path to one read; the second
    // check under the class lock stops two racing threads from each publishing a different
    // descriptor.
    if ((getOnMessageMethod = AgentDefaultServiceGrpc.getOnMessageMethod) == null) {
      synchronized (AgentDefaultServiceGrpc.class) {
        if ((getOnMessageMethod = AgentDefaultServiceGrpc.getOnMessageMethod) == null) {
          AgentDefaultServiceGrpc.getOnMessageMethod = getOnMessageMethod =
              io.grpc.MethodDescriptor.<AgentRequest, AgentResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "onMessage"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  AgentRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  AgentResponse.getDefaultInstance()))
              .setSchemaDescriptor(new AgentDefaultServiceMethodDescriptorSupplier("onMessage"))
              .build();
        }
      }
    }
    return getOnMessageMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static AgentDefaultServiceStub newStub(io.grpc.Channel channel) {
    // Each factory call yields a fresh stub bound to the given channel with default call options.
    io.grpc.stub.AbstractStub.StubFactory<AgentDefaultServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<AgentDefaultServiceStub>() {
        @java.lang.Override
        public AgentDefaultServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new AgentDefaultServiceStub(channel, callOptions);
        }
      };
    return AgentDefaultServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports all types of calls on the service
   */
  public static AgentDefaultServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Its onMessage waits on the calling thread for the response; this is the stub
    // AgentReqDispatcher uses.
    io.grpc.stub.AbstractStub.StubFactory<AgentDefaultServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<AgentDefaultServiceBlockingStub>() {
        @java.lang.Override
        public AgentDefaultServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new AgentDefaultServiceBlockingStub(channel, callOptions);
        }
      };
    return AgentDefaultServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static AgentDefaultServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<AgentDefaultServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<AgentDefaultServiceFutureStub>() {
        @java.lang.Override
        public AgentDefaultServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new AgentDefaultServiceFutureStub(channel, callOptions);
        }
      };
    return AgentDefaultServiceFutureStub.newStub(factory, channel);
  }

  /**
   * Server-side contract; an implementation overrides onMessage and reports its result through the
   * observer.
   */
  public interface AsyncService {

    default void onMessage(AgentRequest request,
        io.grpc.stub.StreamObserver<AgentResponse> responseObserver) {
      // Without an override the caller receives an UNIMPLEMENTED status instead of a response.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getOnMessageMethod(), responseObserver);
    }
  }

  /**
   * Base class for the server implementation of the service AgentDefaultService.
   */
  public static abstract class AgentDefaultServiceImplBase
      implements io.grpc.BindableService, AsyncService {

    /**
     * Final so every subclass binds through the static bindService, which routes calls to this
     * object's onMessage.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return AgentDefaultServiceGrpc.bindService(this);
    }
  }

  /**
   * A stub to allow clients to do asynchronous rpc calls to service AgentDefaultService.
   */
  public static final class AgentDefaultServiceStub
      extends io.grpc.stub.AbstractAsyncStub<AgentDefaultServiceStub> {
    private AgentDefaultServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls build to make copies with changed call options, such as after
     * withDeadlineAfter, each keeping the same channel.
     */
    @java.lang.Override
    protected AgentDefaultServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new AgentDefaultServiceStub(channel, callOptions);
    }

    public void onMessage(AgentRequest request,
        io.grpc.stub.StreamObserver<AgentResponse> responseObserver) {
      // Returns at once; the response or error is delivered later to responseObserver.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getOnMessageMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to service AgentDefaultService.
   */
  public static final class AgentDefaultServiceBlockingStub
      extends io.grpc.stub.AbstractBlockingStub<AgentDefaultServiceBlockingStub> {
    private AgentDefaultServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected AgentDefaultServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new AgentDefaultServiceBlockingStub(channel, callOptions);
    }

    public AgentResponse onMessage(AgentRequest request) {
      // Blocks until the response arrives; a failed call surfaces as StatusRuntimeException, which
      // AgentReqDispatcherUtil checks for UNAVAILABLE.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getOnMessageMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service AgentDefaultService.
   */
  public static final class AgentDefaultServiceFutureStub
      extends io.grpc.stub.AbstractFutureStub<AgentDefaultServiceFutureStub> {
    private AgentDefaultServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected AgentDefaultServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new AgentDefaultServiceFutureStub(channel, callOptions);
    }

    public com.google.common.util.concurrent.ListenableFuture<AgentResponse> onMessage(
        AgentRequest request) {
      // The returned future completes with the response or fails with the call's status error.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getOnMessageMethod(), getCallOptions()), request);
    }
  }

  /**
   * The id MethodHandlers switches on; onMessage is the only method, so it is the only id.
   */
  private static final int METHODID_ON_MESSAGE = 0;

  /**
   * Lets one class stand in for every kind of gRPC server handler; the method id given at binding
   * selects which service method runs.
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

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_ON_MESSAGE:
          // The casts are unchecked because the handler is generic; bindService pairs this id only
          // with AgentRequest and AgentResponse, so they hold.
          serviceImpl.onMessage((AgentRequest) request,
              (io.grpc.stub.StreamObserver<AgentResponse>) responseObserver);
          break;
        default:
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // No streaming method exists, so any call to this overload ends in AssertionError.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Pairs the onMessage descriptor with a unary server handler for the given implementation; a
   * server must add the returned definition to receive calls.
   */
  public static final io.grpc.ServerServiceDefinition bindService(AsyncService service) {
    return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
        .addMethod(
          getOnMessageMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              AgentRequest,
              AgentResponse>(
                service, METHODID_ON_MESSAGE)))
        .build();
  }

  /**
   * Supplies the proto file and service descriptors attached as schema descriptors; the service is
   * found by its short proto name.
   */
  private static abstract class AgentDefaultServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    AgentDefaultServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return AgentDefaultServiceOuterClass.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      return getFileDescriptor().findServiceByName("AgentDefaultService");
    }
  }

  private static final class AgentDefaultServiceFileDescriptorSupplier
      extends AgentDefaultServiceBaseDescriptorSupplier {
    AgentDefaultServiceFileDescriptorSupplier() {}
  }

  /**
   * Adds the method-level descriptor, looked up by name within the service.
   */
  private static final class AgentDefaultServiceMethodDescriptorSupplier
      extends AgentDefaultServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final String methodName;

    AgentDefaultServiceMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Built lazily with the same double-checked pattern; it calls getOnMessageMethod so the service
   * and stubs share one descriptor.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (AgentDefaultServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new AgentDefaultServiceFileDescriptorSupplier())
              .addMethod(getOnMessageMethod())
              .build();
        }
      }
    }
    return result;
  }
}
