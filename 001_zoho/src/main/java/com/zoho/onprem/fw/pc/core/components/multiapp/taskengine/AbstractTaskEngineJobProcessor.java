package com.zoho.onprem.fw.pc.core.components.multiapp.taskengine;

import com.zoho.onprem.fw.pc.core.communication.clientserver.RequestProcessor;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCRequest;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCResponse;
import com.zoho.onprem.fw.pc.core.components.grpc.util.GrpcUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns a PCRequest carrying a packed job into a PCResponse. Subclasses supply the job classes and
 * executeJob. Extraction and execution exceptions become failure responses instead of propagating.
 */
public abstract class AbstractTaskEngineJobProcessor<TASK_JOB, TASK_RESPONSE, E extends Exception>
        implements RequestProcessor<PCRequest, PCResponse> {

    private static final Logger LOGGER = Logger.getLogger(AbstractTaskEngineJobProcessor.class.getName());

    private static final String JOB_REQUEST_KEY = "jobRequest";
    private static final String JOB_RESPONSE_KEY = "jobResponse";
    private static final String STATUS_KEY = "status";
    private static final String EXCEPTION_KEY = "exception";
    private static final String EXCEPTION_MESSAGE_KEY = "exceptionMessage";
    private static final String EXCEPTION_STACK_TRACE_KEY = "exceptionStackTrace";
    private static final String EXECUTION_TIME_KEY = "executionTime";
    private static final String JOB_ID_KEY = "jobId";

    /**
     * These counters are shared by every subclass and instance, not kept per service.
     */
    private static Long totalJobsProcessed = 0L;
    private static Long totalJobsFailed = 0L;

    @Override
    public PCResponse processRequest(PCRequest request) throws Exception {
        long startTime = System.currentTimeMillis();
        // This stays null if request extraction fails first, so the failure log and response then
        // carry no job ID.
        String taskId = null;
        
        try {
            LOGGER.log(Level.INFO, "[PC][TASKENGINE] Received job request");
            
            // The body is extracted before the ID. A bad body fails the job even when a valid
            // jobId is present, and that ID is then left out of the response.
            TASK_JOB taskRequest = extractTaskRequest(request);
            // Never throws; a missing or unreadable ID comes back as null.
            taskId = extractTaskId(request);
            
            LOGGER.log(Level.INFO, "[PC][TASKENGINE] Processing job with ID: {0}, Type: {1}",
                    new Object[] { taskId, taskRequest.getClass().getSimpleName() });
            
            validateJobRequest(taskRequest);
            preExecute(taskRequest);
            TASK_RESPONSE jobResponse = executeJob(taskRequest);
            postExecute(taskRequest, jobResponse);
            
            // Wall-clock milliseconds; a start of 1000 and an end of 1250 give 250.
            long executionTime = System.currentTimeMillis() - startTime;
            // Counted only after executeJob returns. A failed job increments totalJobsFailed
            // instead, never both.
            incrementTotalJobsProcessed();
            LOGGER.log(Level.INFO, "[PC][TASKENGINE] Job completed successfully. ID: {0}, Execution Time: {1}ms",
                    new Object[] { taskId, executionTime });
            
            return buildSuccessResponse(jobResponse, executionTime, taskId);
            
        } catch (Exception generalException) {
            long executionTime = System.currentTimeMillis() - startTime;
            incrementTotalJobsFailed();
            LOGGER.log(Level.SEVERE, "[PC][TASKENGINE] Unexpected error during job processing. ID: {0}, Exception: {1}",
                    new Object[] { taskId, generalException.getMessage() });

            return buildFailureResponse(generalException, executionTime, taskId);
        }
    }

    /**
     * Extract the TASK_JOB request object from the GRPC request
     */
    protected TASK_JOB extractTaskRequest(PCRequest request) throws Exception {
        try {
            return GrpcUtil.unpackAny(request.getReqBodyOrThrow(JOB_REQUEST_KEY), getJobRequestClass());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[PC][TASKENGINE] Failed to extract job request from GRPC request", e);
            throw new RuntimeException("Failed to extract job request: " + e.getMessage(), e);
        }
    }

    /**
     * Extract the task ID from the GRPC request
     */
    protected String extractTaskId(PCRequest request) {
        try {
            return GrpcUtil.unpackAny(request.getReqBodyOrThrow(JOB_ID_KEY), String.class);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[PC][TASKENGINE] Job ID not found in request, using null");
            return null;
        }
    }

    /**
     * Build a success response with the job response
     */
    protected PCResponse buildSuccessResponse(TASK_RESPONSE jobResponse, long executionTime, String jobId) {
        PCResponse.Builder responseBuilder = PCResponse.newBuilder()
                .putRespBody(STATUS_KEY, GrpcUtil.packAsAny(true))
                .putRespBody(EXECUTION_TIME_KEY, GrpcUtil.packAsAny(executionTime));

        // Null results and null IDs are left out rather than packed, so clients must treat these
        // keys as optional.
        if (jobResponse != null) {
            responseBuilder.putRespBody(JOB_RESPONSE_KEY, GrpcUtil.packAsAny(jobResponse));
        }
        
        if (jobId != null) {
            responseBuilder.putRespBody(JOB_ID_KEY, GrpcUtil.packAsAny(jobId));
        }

        return responseBuilder.build();
    }

    /**
     * Build a failure response with exception details
     */
    protected PCResponse buildFailureResponse(Exception generalException, long executionTime, String jobId) {
        PCResponse.Builder responseBuilder = PCResponse.newBuilder()
                .putRespBody(STATUS_KEY, GrpcUtil.packAsAny(false))
                .putRespBody(EXCEPTION_KEY, GrpcUtil.packAsAny(generalException.getClass().getName()))
                .putRespBody(EXCEPTION_MESSAGE_KEY, GrpcUtil.packAsAny(generalException.getMessage()))
                .putRespBody(EXECUTION_TIME_KEY, GrpcUtil.packAsAny(executionTime));

        if (jobId != null) {
            responseBuilder.putRespBody(JOB_ID_KEY, GrpcUtil.packAsAny(jobId));
        }

        return responseBuilder.build();
    }

    private void incrementTotalJobsProcessed() {
        synchronized (AbstractTaskEngineJobProcessor.class) {
            totalJobsProcessed++;
        }
    }

    private void incrementTotalJobsFailed() {
        synchronized (AbstractTaskEngineJobProcessor.class) {
            totalJobsFailed++;
        }
    }

    /**
     * Execute the actual job logic. This method should be implemented by concrete
     * classes.
     * 
     * @param jobRequest the job request object
     * @return the job response object
     * @throws E any exception during job execution
     */
    protected abstract TASK_RESPONSE executeJob(TASK_JOB jobRequest) throws E;

    /**
     * Get the class type of the job request, used to unpack the request body.
     * 
     * @return the job request class
     */
    protected abstract Class<TASK_JOB> getJobRequestClass();

    /**
     * Get the class type of the job response.
     * 
     * @return the job response class
     */
    protected abstract Class<TASK_RESPONSE> getJobResponseClass();

    /**
     * Get the service name for job tracking and logging
     * 
     * @return the service name
     */
    public abstract String getServiceName();

    /**
     * Validation hook for the job request; does nothing by default.
     * 
     * @param jobRequest the job request to validate
     * @throws E if validation fails
     */
    protected void validateJobRequest(TASK_JOB jobRequest) throws E {

    }

    /**
     * Pre-execution hook for subclasses; does nothing by default.
     * 
     * @param jobRequest the job request
     * @throws E if pre-execution fails
     */
    protected void preExecute(TASK_JOB jobRequest) throws E {

    }

    /**
     * Post-execution hook for subclasses; does nothing by default.
     * 
     * @param jobRequest  the job request
     * @param jobResponse the job response
     * @throws E if post-execution fails
     */
    protected void postExecute(TASK_JOB jobRequest, TASK_RESPONSE jobResponse) throws E {

    }

    /**
     * Get the success rate of job execution.
     * 
     * @return the success rate as a percentage
     */
    public static double getSuccessRate() {
        // Guards against dividing by zero before anything has been counted.
        long totalJobs = totalJobsProcessed + totalJobsFailed;
        if (totalJobs == 0) {
            return 0.0;
        }
        // With 8 processed and 2 failed, this gives 8 / (8 + 2) * 100 = 80.0.
        return ((double) totalJobsProcessed / totalJobs) * 100.0;
    }

    /**
     * Get the total number of jobs processed.
     * 
     * @return the total number of jobs processed
     */
    public static Long getTotalJobsProcessed() {
        return totalJobsProcessed;
    }

    /**
     * Set the total number of jobs processed.
     * 
     * @param totalJobsProcessed
     */
    public static void setTotalJobsProcessed(Long totalJobsProcessed) {
        // Replaces the shared counter without taking the class lock used by the increments.
        AbstractTaskEngineJobProcessor.totalJobsProcessed = totalJobsProcessed;
    }

    /**
     * Get the total number of jobs failed.
     * 
     * @return the total number of jobs failed
     */
    public static Long getTotalJobsFailed() {
        return totalJobsFailed;
    }

    /**
     * Set the total number of jobs failed.
     * 
     * @param totalJobsFailed
     */
    public static void setTotalJobsFailed(Long totalJobsFailed) {
        // Replaces the shared counter without taking the class lock used by the increments.
        AbstractTaskEngineJobProcessor.totalJobsFailed = totalJobsFailed;
    }
}
