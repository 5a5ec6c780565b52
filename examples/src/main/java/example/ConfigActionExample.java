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
 * A web action as a servlet container runs it: {@link ServiceConfigAction} at /services in an embedded Jetty. The
 * host's part: persistence on conf/database_params.conf of server.home (the system property, 001_zoho/server when
 * unset) with the tables of conf/PC/data-dictionary.xml, the servlet registered, the server started. Argument: the
 * port (8080 when absent).
 */
public final class ConfigActionExample {

    private ConfigActionExample() {
    }

    public static void main(String[] args) throws Exception {
        Server jetty = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Config action listening on http://localhost:" + port(jetty) + "/services");
        jetty.join();
    }

    static Server start(int port) throws Exception {
        System.setProperty("server.home", System.getProperty("server.home", "001_zoho/server"));
        Path conf = Paths.get(System.getProperty("server.home"), "conf");
        PersistenceInitializer.initialize(conf.toString());
        MetaDataUtil.addDataDictionaryConfiguration(DataDictionaryParser.getDataDictionary(conf.resolve("PC").resolve("data-dictionary.xml").toUri().toURL()));
        Server jetty = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new ServiceConfigAction()), "/services");
        jetty.setHandler(context);
        jetty.start();
        return jetty;
    }

    static int port(Server jetty) {
        return ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }
}
