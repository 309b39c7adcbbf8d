/*
 * Reads the server address, port and socket timeout from the shared ConfigRegistry again on each
 * pass, so a new DsicJsonClient is built from the current values every time.
 */
package dsic.example;

import dsic.base.BaseApp;
import dsic.base.BaseProps;
import dsic.client.DsicJsonClient;
import dsic.config.ConfigRegistry;
import dsic.message.BaseMessage;
import dsic.message.ext.ServiceMessage;
import dsic.util.AppUtils;

/**
 * Sends one ServiceMessage to the server named in the config file on every pass, and prints the
 * reply. Start it with config=PATH.
 */
public class ExampleApp extends BaseApp {

    public ExampleApp(String configPath) {
        super(configPath);
    }

    @Override
    public Object messageReceived(Object message) throws Exception {
        ConfigRegistry config = ConfigRegistry.getInstance();
        // A missing port or timeout key reads as 0 through getIntProp, and a missing IP reads as
        // null.
        DsicJsonClient client = new DsicJsonClient(config.getStringProp(BaseProps.PROP_SERVER_IP),
                config.getIntProp(BaseProps.PROP_SERVER_PORT), config.getIntProp(BaseProps.PROP_SOCKET_TIMEOUT));

        ServiceMessage request = new ServiceMessage();
        request.setServiceName("echo");
        // A failed exchange does not throw here; the reply carries ResultCode ERROR, as ClientTest
        // checks.
        BaseMessage reply = client.sendReceive(request);

        System.out.println(String.format("ServiceName=%s ResultCode=%s ResultMessage=%s",
                reply.getServiceName(), reply.getResultCode(), reply.getResultMessage()));
        return reply;
    }

    public static void main(String[] args) throws Exception {
        new ExampleApp(AppUtils.getConfigPath(args)).startClient();
    }
}
