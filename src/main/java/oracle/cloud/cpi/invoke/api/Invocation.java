package oracle.cloud.cpi.invoke.api;

import oracle.cloud.cpi.common.core.CpiMessage;
import oracle.cloud.cpi.common.core.JcaCpiMessage;

/** interface defining invocation methods to be implemented by Jca or jms invocation */
public interface Invocation {

    /**
     * Sends the message out to the external system.
     *
     * @param message the message to be sent out to the outside world
     * @return boolean true or false depending on whether method invocation was successful or not
     */
    boolean execute(CpiMessage message) throws Exception;

    /**
     * Used for request/response invocations.
     *
     * @param message - the request message - we shall receive the response as part of the
     *        response jca message
     * @return JcaCpiMessage - response jca message
     * @throws java.lang.Exception - exception
     */
    JcaCpiMessage executeReqRes(JcaCpiMessage message) throws Exception;
}
