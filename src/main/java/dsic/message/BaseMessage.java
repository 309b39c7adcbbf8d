package dsic.message;

/**
 * The fields every service message carries; Gson's UPPER_CAMEL_CASE names them ServiceName,
 * ResultCode and ResultMessage on the wire.
 */
public abstract class BaseMessage {
    /**
     * The wire names come from these field names, so renaming one changes the JSON every client
     * sends and reads.
     */
    String serviceName;
    String resultCode;
    String resultMessage;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }
}
