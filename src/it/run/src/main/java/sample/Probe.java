package sample;

import org.apache.commons.io.FilenameUtils;
import org.springframework.context.Lifecycle;

/**
 * A bean that prints which XML location made it and what dubbo.properties.file held then;
 * FilenameUtils comes from a packed dependency jar, not from the plugin.
 */
public class Probe implements Lifecycle {

    private final String location;

    private boolean running;

    public Probe(String location) {
        this.location = location;
        System.out.println("probe " + location + " saw " + FilenameUtils.separatorsToUnix(System.getProperty("dubbo.properties.file")));
    }

    public void start() {
        running = true;
        System.out.println("context started");
        // the test ends the never-returning goal here; by hand it runs until Ctrl-C
        if (Boolean.getBoolean("probe.exit")) {
            System.exit(0);
        }
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
