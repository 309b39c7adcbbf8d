/*
 * Runs a polling loop driven by configuration. The constructor loads the config file through
 * ConfigRegistry, reads the execution interval and run-once flag, and clamps the interval into the
 * BaseProps bounds. startClient then calls the subclass's messageReceived(null) repeatedly,
 * sleeping the interval between calls, until runOnce is set or stopClient sets the volatile stop
 * flag from another thread.
 */
package dsic.base;

import dsic.config.ConfigRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseApp implements MessageHandler {
    final static Logger logger = LoggerFactory.getLogger(BaseApp.class);
    boolean registered = false;
    /**
     * Volatile so a stopClient call from another thread is seen by the loop's checks.
     */
    volatile boolean isStopped = false;

    /**
     * Seconds to sleep between polls; the constructor keeps it between 5 and 43200.
     */
    int executionInterval = 0;
    boolean runOnce = false;

    protected BaseApp(String configPath) {
        // Load config
        ConfigRegistry.getInstance().setLoadingType(ConfigRegistry.LoadingType.LOAD_NORMALLY);
        ConfigRegistry.getInstance().load(configPath);

        executionInterval = ConfigRegistry.getInstance().getIntProp(BaseProps.PROP_EXECUTION_INTERVAL);
        runOnce = ConfigRegistry.getInstance().getBooleanProp(BaseProps.PROP_RUN_ONCE);

        logger.info(String.format(">>>> Loaded Execution interval : %d seconds.", executionInterval));

        // Minimum Limit check.
        if (executionInterval < BaseProps.MIN_TIMEOUT_SECONDS) {
            // A configured 2 becomes 5 here, and 50000 becomes 43200 in the next check.
            executionInterval = BaseProps.MIN_TIMEOUT_SECONDS;

            logger.info(String.format(">> Minimum Execution interval : %d seconds.", executionInterval));
        }

        // Maximum Limit check.
        if (executionInterval > BaseProps.MAX_TIMEOUT_SECONDS) {
            executionInterval = BaseProps.MAX_TIMEOUT_SECONDS;

            logger.info(String.format(">> Maximum Execution interval : %d seconds.", executionInterval));
        }

        logger.info(String.format(">>>> Execution interval : %d seconds.", executionInterval));

    }

    protected void startClient() throws Exception {
        // Defaults to logging each failure and continuing to poll.
        this.startClient(true);
    }

    protected void startClient(boolean ignoreException) throws Exception {

        logger.info(String.format("@@ Starting Client: %s ..", BaseApp.class.getCanonicalName()));

        while (!isStopped) {
            try {
                // No message is passed, and the handler's return value is discarded.
                this.messageReceived(null);

            } catch (Exception ex) {
                // With ignoreException false, the first failure leaves the loop and propagates to
                // the caller.
                if (!ignoreException) {
                    throw ex;

                } else {
                    ex.printStackTrace();
                    logger.warn(ex.getLocalizedMessage());
                }

            }

            // Checked before sleeping, so a run-once app exits after one call and a stop request
            // skips the pending sleep.
            if (runOnce || isStopped)
                break;

            // An interrupt during the sleep is swallowed; only isStopped or runOnce end the loop.
            try {
                // Give a little time to rest..
                Thread.sleep(executionInterval * 1000);

            } catch (Exception ex2) {
            }
        }
    }

    protected void stopClient() {

        logger.info(String.format("@@ Stopping Client: %s ..", BaseApp.class.getCanonicalName()));

        // The sleep is not cut short; the loop notices the flag once it wakes and rechecks.
        this.isStopped = true;
        logger.info("@@ Stopping Client ..");

    }
}
