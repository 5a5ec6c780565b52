/*
 * Registers the local node by reading a serialized entity from a file under the server home
 * directory, deserializing it and adding it through the subclass's entity manager. registerNode
 * drives the flow. It checks whether registration is needed, which by default means the
 * distribution is not yet registered. It then requires the file, adds the converted entity, and
 * optionally restarts the wrapped server. Subclasses supply the manager, the register context
 * holding the relative file path, the entity class and the conversion step. The addition handler
 * and the restart decision have overridable defaults.
 */
package com.zoho.onprem.fw.pc.deployment;

import com.adventnet.tools.prevalent.ConsoleOut;
import com.zoho.onprem.agent.tasks.TaskMarshaller;
import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.handler.EntityAdditionHandler;
import com.zoho.onprem.fw.pc.PCDistributionConstants;
import com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.deployment.handler.RegisterHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.tanukisoftware.wrapper.WrapperManager;

public abstract class AbstractAutoRegisterNode<ID, E extends Entity<ID>> implements RegisterNode {

    /**
     * Read from the server.home system property once, when the class is initialized.
     */
    public static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));

    @Override
    public void registerNode() {
        if (isNodeRegisterNeeded()) {
            Optional<E> parsedEntity = parseEntityFromFile();
            // An empty result means the file does not exist, so registration aborts here before
            // anything is added.
            parsedEntity.orElseThrow(() -> new RuntimeException("serialized file not found"));
            // The file is read and deserialized again here, and the result is added with the
            // default addition handler. Any add failure is rethrown as NODE_AUTO_REGISTER_FAILED,
            // carrying the entity id.
            parseEntityFromFile().ifPresent(e-> {
                try {
                    getEntityManager().add(e, getDefaultAdditionHandler());
                } catch (Exception ex) {
                    throw PCCommonErrorCodes.NODE_AUTO_REGISTER_FAILED.getRuntimeError(ex,
                            "[PC] Unable to auto register node :: " + e.getId());
                }
            });

            // This point is reached only if the add did not throw, so a restart never follows a
            // failed registration.
            if (isRestartNeededAfterRegister()) {
                ConsoleOut.println("Node registered successfully. Restarting the server to apply the changes...");
                WrapperManager.restart();
            }
        }
    }

    protected Boolean isNodeRegisterNeeded() {
        return !PCAppDistribution.INSTANCE().isRegistered();
    }

    /**
     * Returns empty only when the file is absent. A file that exists but cannot be read,
     * deserialized or converted raises UNABLE_TO_PARSE_SERIALIZED_ENTITY_FROM_FILE, with the
     * absolute path in the message.
     */
    protected Optional<E> parseEntityFromFile() {
        File serializedFile = new File(Paths.get(SERVER_HOME.toString(),
                getRegisterContext().getSerializedFileRelativePath().toString()).toString());
        try {
            if (serializedFile.exists()) {
                byte[] deSerializedByteArray = Files.readAllBytes(
                        Paths.get(PCDistributionConstants.SERVER_HOME.toString(),
                                getRegisterContext().getSerializedFileRelativePath()));
                E entity = TaskMarshaller.getInstance().deSerialize(deSerializedByteArray, getNodeClass());
                return Optional.of(convertAndGetParsedEntity(entity));
            }
        } catch (Exception ex) {
            throw PCCommonErrorCodes.UNABLE_TO_PARSE_SERIALIZED_ENTITY_FROM_FILE.getRuntimeError(ex, "Unable to parse entity from file => " + serializedFile.getAbsolutePath());
        }
        return Optional.empty();
    }

    protected abstract EntityManager<ID, E> getEntityManager();

    protected abstract RegisterContext getRegisterContext();

    protected abstract Class<E> getNodeClass();

    /**
     * The hook lets a subclass adjust the deserialized entity before it is added; an exception
     * here surfaces as a parse error.
     */
    protected abstract E convertAndGetParsedEntity(E entity) throws Exception;

    protected EntityAdditionHandler<ID, E> getDefaultAdditionHandler() {
        return EntityAdditionHandler.getDummyHandler();
    }

    @SuppressWarnings("unchecked")
    protected RegisterHandler<ID, E> getRegisterHandler() {
        return RegisterHandler.dummyHandler();
    }

    /**
     * By default the server keeps running after registration.
     */
    protected boolean isRestartNeededAfterRegister() {
        return false;
    }
}
