/*
 * Wraps raw bytes as the CPU LED control response; it defines no field getters of its own.
 */
package unnamed;

/**
 * The <b>ControlCpuLed</b> response message.
 */
public class ControlCpuLedResponse extends Message
                   implements Message.MessagePayload
{
    public ControlCpuLedResponse(byte[] data)
    {
        super(MessageCode.CONTROL_CPU_LED, data);
    }
}
