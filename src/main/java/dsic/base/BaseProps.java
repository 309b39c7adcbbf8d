/*
 * Holds the property keys and interval bounds shared by the base application and the clients.
 */
package dsic.base;

public class BaseProps {
    public static final String PROP_SERVER_IP = "server.ip";
    public static final String PROP_SERVER_PORT = "server.port";
    public static final String PROP_SOCKET_TIMEOUT = "timeout.socket";

    /**
     * Bounds in seconds that BaseApp applies to the execution interval; 43200 seconds is 12 hours.
     */
    public static final int MIN_TIMEOUT_SECONDS = 5;
    public static final int MAX_TIMEOUT_SECONDS = 43200;

    public static final String PROP_EXECUTION_INTERVAL = "execution.interval";
    public static final String PROP_RUN_ONCE = "execution.run_once";
    public static final String PROP_MONITOR_LOGGING = "monitor.logging";
    public static final String PROP_MONITOR_INTERVAL = "monitor.interval";

}
