package oracle.cloud.cpi.common.core;

/** A message sent through a JCA binding: its data is XML text, or a DOM Element when XMLRECORD is false. */
public interface JcaCpiMessage extends CpiMessage {

    /**
     * A String or an Element, as the interface comment describes; callers cast it.
     */
    Object getData();

    void setData(Object data);
}
