package example;

import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.PersistenceInitializer;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Web actions as a servlet container runs them: {@link ServiceConfigAction} at /services, {@link AppNodeConfigAction}
 * at /appnodes and {@link ControllerConfigAction} at /controllers in an embedded Jetty. The host's part: persistence on
 * conf/database_params.conf of server.home (the system property, 001_zoho/server when unset) with the tables of
 * conf/PC/data-dictionary.xml, the servlets registered, the server started. Arguments: the port (8080 when absent) and
 * "platform" to run them in the platform started on server.home (as {@link PlatformStart} starts it), which the node
 * actions' deploy needs.
 */
public final class ConfigActionExample {

    private ConfigActionExample() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("server.home", System.getProperty("server.home", "001_zoho/server"));
        if (args.length > 1 && args[1].equals("platform")) {
            PlatformStart.start(System.getProperty("server.home"));
        } else {
            persistence();
        }
        Server jetty = serve(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Config action listening on http://localhost:" + port(jetty) + "/services, /appnodes, /controllers");
        jetty.join();
    }

    static Server start(int port) throws Exception {
        System.setProperty("server.home", System.getProperty("server.home", "001_zoho/server"));
        persistence();
        return serve(port);
    }

    private static void persistence() throws Exception {
        Path conf = Paths.get(System.getProperty("server.home"), "conf");
        PersistenceInitializer.initialize(conf.toString());
        MetaDataUtil.addDataDictionaryConfiguration(DataDictionaryParser.getDataDictionary(conf.resolve("PC").resolve("data-dictionary.xml").toUri().toURL()));
    }

    static Server serve(int port) throws Exception {
        Server jetty = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new ServiceConfigAction()), "/services");
        context.addServlet(new ServletHolder(new AppNodeConfigAction()), "/appnodes");
        context.addServlet(new ServletHolder(new ControllerConfigAction()), "/controllers");
        jetty.setHandler(context);
        jetty.start();
        return jetty;
    }

    static int port(Server jetty) {
        return ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }
}
