package dsic.message.ext;

import dsic.message.BaseMessage;

/**
 * The concrete message the clients send and read replies into.
 */
public class ServiceMessage extends BaseMessage {
}
