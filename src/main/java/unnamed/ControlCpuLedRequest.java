/*
 * Wraps raw bytes as a CPU LED control request; this byte-array constructor is its only one.
 */
package unnamed;

/**
 * The <b>ControlCpuLed</b> request message.
 */
public class ControlCpuLedRequest extends Message
                   implements Message.MessageRequest
{
    public ControlCpuLedRequest(byte[] data)
    {
        super(MessageCode.CONTROL_CPU_LED, data);
    }
}
