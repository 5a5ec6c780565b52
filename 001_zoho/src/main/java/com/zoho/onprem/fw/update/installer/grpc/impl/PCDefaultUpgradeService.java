/*
 * Serves the upgrade RPC. Each request runs an empty pre-processing step, then an upgrade step,
 * then an empty post-processing step. The upgrade step loads a fixed set of jars from the server's
 * lib folder in a fresh class loader, constructs the upgrade strategy class with the server home
 * and the requested version, and calls its upgrade method. A success response is sent only if all
 * three steps return normally; otherwise the exception goes to the caller through onError. The
 * loader is closed after each attempt, so no loaded classes are shared between requests.
 */
package com.zoho.onprem.fw.update.installer.grpc.impl;

import com.zoho.onprem.fw.pc.core.components.grpc.util.GrpcUtil;
import com.zoho.onprem.fw.update.installer.commons.PCClassLoader;
import com.zoho.onprem.fw.update.installer.grpc.io.UpgradeRequest;
import com.zoho.onprem.fw.update.installer.grpc.io.UpgradeResponse;
import com.zoho.onprem.fw.update.installer.grpc.io.UpgradeServiceGrpc;

import io.grpc.stub.StreamObserver;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PCDefaultUpgradeService extends UpgradeServiceGrpc.UpgradeServiceImplBase {

    private static final Logger LOGGER = Logger.getLogger(PCDefaultUpgradeService.class.getName());
    /**
     * Read once, when the class initializes; the server.home property must already be set by then,
     * because Paths.get rejects null.
     */
    private static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));

    @Override
    public void onMessage(UpgradeRequest request, StreamObserver<UpgradeResponse> responseObserver) {
        try {
            Long nodeId = request.getSenderId();
            LOGGER.log(Level.INFO, "[PCUPGRADE] Upgrade request received from node {0}", nodeId);
            // do preProcess
            preProcess();
            // upgrade
            upgrade(request);
            // do post process
            postProcess();
            // response
            UpgradeResponse response = UpgradeResponse.newBuilder().setStatus(true).setErrMsg("false").build();
            responseObserver.onNext(response);
            responseObserver.onCompleted();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "[PC][UPGRADE] Problem while upgrading",e);
            responseObserver.onError(e);
        }
    }

    private void preProcess() {

    }

    private void upgrade(UpgradeRequest request) {
        // The version arrives as an Any-packed value under the "version" key of the request body
        // map.
        String version = (String) GrpcUtil.unpackAny(request.getReqBodyMap().get("version"), String.class);

        PCClassLoader classLoader =new PCClassLoader(getjarList());
        try {
            Class<?> clazz = classLoader.getLoadedClass("com.zoho.onprem.fw.pc.core.components.multiapp.deployment.PCAppNodeUpgradeStrategy");
            // When the strategy class is absent, this only logs, so onMessage still reports
            // success.
            if (clazz != null) {
                Constructor<?> constructor = clazz.getConstructor(Path.class,String.class);
                Method method = clazz.getMethod("upgrade");
                Object instance = constructor.newInstance(SERVER_HOME,version);
                method.invoke(instance);
            }else {
                LOGGER.log(Level.INFO, "[PC][UPGRADE] Unable to load upgrade class");
            }
        }catch (Exception e) {
            LOGGER.log(Level.INFO, "[PC][UPGRADE] Exception while upgrade ",e);
            // Rethrown unchecked so that onMessage's catch turns it into an error response; the
            // finally block still closes the loader.
            throw new RuntimeException(e);
        }finally {
            try {
                classLoader.close();
            } catch (Exception e) {
               LOGGER.log(Level.INFO, "[PC][UPGRADE] Problem while unloading jars ",e);
            }
        }

    }




    /**
     * Lists nine jars under SERVER_HOME/lib in a fixed order, which is also the order the class
     * loader searches them. Existence is not checked here; a missing jar is only logged when
     * PCClassLoader tries to open it.
     */
    public List<File> getjarList(){
        List<File> jarFiles=new ArrayList<File>();
        jarFiles.add(new File(SERVER_HOME.resolve(Paths.get("lib", "opefw-entity.jar")).toString()));
        jarFiles.add(new File(SERVER_HOME.resolve(Paths.get("lib", "opefw-update.jar")).toString()));
        jarFiles.add(new File(SERVER_HOME.resolve(Paths.get("lib", "opefw-commons.jar")).toString()));
        jarFiles.add(new File(SERVER_HOME.resolve(Paths.get("lib", "opefw-agent-core.jar")).toString()));
        jarFiles.add(new File(SERVER_HOME.resolve(Paths.get("lib", "opefw-http-commons.jar")).toString()));
        jarFiles.add(new File(SERVER_HOME.resolve(Paths.get("lib", "opefw-agent-commons.jar")).toString()));
        jarFiles.add(new File(SERVER_HOME.resolve(Paths.get("lib", "opefw-controller-commons.jar")).toString()));
        jarFiles.add(new File(SERVER_HOME.resolve(Paths.get("lib", "opefw-controller-service.jar")).toString()));
        jarFiles.add(new File(SERVER_HOME.resolve(Paths.get("lib", "opefw-private-cloud.jar")).toString()));

        return jarFiles;

    }


    private void postProcess() {

    }

}
