/*
 * Starts the stand-in fleet server once per JVM when a test run starts (surefire's
 * "listener" property names this class).
 */
package stubs.server;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class ServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        FleetServer.startOnce();
    }
}
