/*
 * Starts the feed reader from the command line. Airline fills the option fields of a new instance.
 * Run then sets the log mode, checks the config directory, opens the database and the icons
 * directory inside it, and starts three executors and a Jetty web server. The database helper,
 * update pool and icons path sit in public static fields. A shutdown hook stops the server first,
 * then the executors, and closes the database last. Setup failures end the process with code 1, 8
 * or 3.
 */
package com.ixdeza.rssreader2;

import com.github.rvesse.airline.SingleCommand;
import com.github.rvesse.airline.annotations.Command;
import com.github.rvesse.airline.annotations.Option;
import com.ixdeza.log.Log;
import com.ixdeza.rssreader2.data.DataCleaner;
import com.ixdeza.rssreader2.data.SQLJETHelper;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ClassInfoList;
import io.github.classgraph.ScanResult;

import jakarta.servlet.annotation.WebServlet;

import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.tmatesoft.sqljet.core.SqlJetException;

@Command(name = "run", description = "Run rssreader")
public class RSSReader2 {

    /**
     * Airline sets these fields from the flags; a flag that is not given keeps the default written
     * here.
     */
    @Option(name = {"-p", "--port"}, description = "RSSReader port (default 80)")
    private int port = 80;

    @Option(name = {"-c", "--config"}, description = "Path to the config dir (default to current working dir)")
    private String config = "./";

    @Option(name = {"-up", "--update-period"}, description = "Time between two rss update in minutes (default 15)")
    private long period = 15;

    @Option(name = {"-t", "--threads"}, description = "Number of threads used to run updates (default 1)")
    private int nThread = 1;

    @Option(name = {"-k", "--keep-cache"}, description = "How many feed to keep in cache per feed (default 500)")
    public int keepLastFeeds = 500;

    @Option(name = {"-d", "--debug"}, description = "Run in debug mode")
    public boolean debug = false;

    @Option(name = {"-dd", "--verbose"}, description = "Run in verbose mode")
    public boolean verbose = false;

    @Option(name = "--dev", description = "Run in dev mode")
    public boolean dev = false;

    /**
     * Both names are resolved under the config directory, so the default "./" gives ./data.db and
     * ./icons.
     */
    private final static String PATH_DB = "data.db";
    private final static String PATH_ICONS = "icons";

    /**
     * These are null until run assigns them.
     */
    public static RSSReader2 rssreader2;
    public Server server;
    public static SQLJETHelper dataManager;
    public static ExecutorService executor;
    public static Path icons;

    public static void main(String[] args) {
        // Running RSSReader
        SingleCommand<RSSReader2> parser = SingleCommand.singleCommand(RSSReader2.class);
        rssreader2 = parser.parse(args);
        rssreader2.run();
    }

    private void run() {
        Log.i("Starting RSSReader Server ...");
        // Verbose is applied after debug, so verbose wins when both flags are given.
        if (debug)
            Log.setDebugMode(Log.LEVEL_DEBUG);
        // Each message is logged just after its mode is set. With only --verbose, this Log.d runs
        // while the root level is still INFO and is dropped.
        Log.d("Debug level");
        if (verbose)
            Log.setDebugMode(Log.LEVEL_VERBOSE);
        Log.v("Verbose level");

        if (!Files.isDirectory(Paths.get(config))) {
            Logger.getLogger(RSSReader2.class.getName()).log(Level.SEVERE, "Error: {0} is not a directory", config);
            System.exit(1);
        }
        Path db = Paths.get(config, PATH_DB);
        icons = Paths.get(config, PATH_ICONS);
        Log.d("Database : " + db.toString());
        Log.d("Icons directory : " + icons.toString());
        // mkdirs also creates missing parents and does nothing when the directory already exists.
        icons.toFile().mkdirs();
        Logger.getLogger(RSSReader2.class.getName()).log(Level.INFO, "Initializing DB");
        try {
            dataManager = new SQLJETHelper(db);
        } catch (SqlJetException ex) {
            Logger.getLogger(RSSReader2.class.getName()).log(Level.SEVERE, "Error initializing DB", ex);
            System.exit(8);
        }

        // A single pool of nThread threads runs every feed update. A count of zero or less makes
        // Executors throw IllegalArgumentException.
        executor = Executors.newFixedThreadPool(nThread);

        Log.i("Setting cleaner");
        ScheduledExecutorService removeSchedule = Executors.newSingleThreadScheduledExecutor();
        // The cleaner runs at once, then once a day, on its own thread apart from the updates.
        removeSchedule.scheduleAtFixedRate(new DataCleaner(), 0, 1, TimeUnit.DAYS);

        Logger.getLogger(RSSReader2.class.getName()).log(Level.INFO, "Setting Schedulers");
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        // The period in minutes becomes milliseconds: 15 gives 900000. Each tick only queues one
        // RSSUpdater per feed on the pool, so slow feeds do not delay the schedule. An exception
        // thrown by the tick stops all later runs, and a period of zero or less is rejected.
        scheduler.scheduleAtFixedRate(() -> dataManager.getRsss().forEach(rss -> executor.execute(new RSSUpdater(rss))),
                0, period * 60 * 1000, TimeUnit.MILLISECONDS);

        Logger.getLogger(RSSReader2.class.getName()).log(Level.INFO, "Starting HTTPServer on port {0}", port);
        try {
            // An InetSocketAddress built from a port alone binds the wildcard address.
            server = new Server(new InetSocketAddress(port));

            WebAppContext context = new WebAppContext();
            context.setContextPath("/");
            // If webroot is not on the class path, getResource returns null. The resulting
            // exception is caught below and the process exits with 3.
            context.setResourceBase(RSSReader2.class.getClassLoader().getResource("webroot").toExternalForm());
            if (dev) {
                // Dev mode serves files straight from the source tree and turns off file-mapped
                // buffers for them.
                context.setResourceBase("src/main/resources/webroot");
                context.setInitParameter("org.eclipse.jetty.servlet.Default.useFileMappedBuffer", "false");
            }

            // JSP STUFF
            context.setConfigurations(new Configuration[]{
                new AnnotationConfiguration(),
                new WebInfConfiguration(),
                new WebXmlConfiguration()
            });
            ClassLoader jspClassLoader = new URLClassLoader(new URL[0], this.getClass().getClassLoader());
            context.setClassLoader(jspClassLoader);
            // The pattern ".*" matches every container jar, so all of them are scanned.
            context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*");

            // Scan for servlet
            try (ScanResult scanResult = new ClassGraph().enableAllInfo().acceptPackages("com.ixdeza.rssreader2.http").scan()) {
                // Only classes under com.ixdeza.rssreader2.http that both implement Servlet and
                // carry @WebServlet get registered.
                ClassInfoList servletClasses = scanResult.getClassesImplementing("jakarta.servlet.Servlet"); // Get the servlet classes
                ClassInfoList webServletAnnotations = scanResult.getClassesWithAnnotation("jakarta.servlet.annotation.WebServlet");
                // The intersection keeps only classes that both implement Servlet and carry
                // @WebServlet.
                ClassInfoList servlets = servletClasses.intersect(webServletAnnotations);
                for (ClassInfo servlet : servlets) {
                    Class<?> c = Class.forName(servlet.getName());
                    // Only urlPatterns is read, so a pattern given through the annotation's value
                    // element adds no mapping here. Each pattern is registered separately.
                    for (String urlPattern : c.getAnnotation(WebServlet.class).urlPatterns()) {
                        Logger.getLogger(RSSReader2.class.getName()).log(Level.CONFIG, "Adding servler {0} with url pattern {1}", new Object[]{c.getName(), urlPattern});
                        context.addServlet(c.getName(), urlPattern);
                    }
                }
            }

            GzipHandler gzipHandler = new GzipHandler();
            // Gzip wraps the whole context, so every response passes through it.
            gzipHandler.setHandler(context);
            this.server.setHandler(gzipHandler);
            this.server.start();

        } catch (Exception ex) {
            Logger.getLogger(RSSReader2.class.getName()).log(Level.SEVERE, "Error running HTTP server", ex);
            System.exit(3);
        }
        Logger.getLogger(RSSReader2.class.getName()).log(Level.INFO, "Attaching shutdown hook");
        // The hook is registered only after the server has started, so none of the earlier exits
        // run it.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {

                Logger.getLogger(RSSReader2.class.getName()).log(Level.INFO, "Shutting down ...");
                try {
                    // The server stops first so no new request arrives, and the database is closed
                    // last, after the schedulers have stopped.
                    server.stop();
                } catch (Exception ex) {
                    Logger.getLogger(RSSReader2.class.getName()).log(Level.SEVERE, "Error stoping HTTP server", ex);
                }

                // Each shutdown lets queued and running tasks finish but accepts no new ones.
                executor.shutdown();

                scheduler.shutdown();

                removeSchedule.shutdown();

                try {
                    // Updates and the cleaner still running are waited for, so the database is
                    // not closed under them.
                    scheduler.awaitTermination(1, TimeUnit.MINUTES);
                    // Each wait lasts at most one minute, so shutdown can take up to three.
                    executor.awaitTermination(1, TimeUnit.MINUTES);
                    removeSchedule.awaitTermination(1, TimeUnit.MINUTES);
                } catch (InterruptedException ex) {
                    Logger.getLogger(RSSReader2.class.getName()).log(Level.SEVERE, "Interrupted waiting for the updates", ex);
                }

                try {
                    dataManager.close();
                } catch (SqlJetException ex) {
                    Logger.getLogger(RSSReader2.class.getName()).log(Level.SEVERE, "Error closing database", ex);
                }

                Logger.getLogger(RSSReader2.class.getName()).log(Level.INFO, "RSSReader stopped");

            }

        });

        // Run returns here, and the process keeps going on the non-daemon executor threads.
        Logger.getLogger(RSSReader2.class.getName()).log(Level.INFO, "RSSReader Server started");
    }
}
