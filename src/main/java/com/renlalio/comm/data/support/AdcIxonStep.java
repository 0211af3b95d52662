package com.renlalio.comm.data.support;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One step of a VPN connection as the VPN client service reports it.
 */
@AllArgsConstructor
public class AdcIxonStep
{
    private final String description;
    @Getter
    private final Result result;

    public enum Result
    {
        /** Not started, or a value this program does not know. */
        UNKNOWN,
        RUNNING,
        SUCCESS,
        FAILED;

        /** The step has ended, well or not. */
        public boolean isComplete()
        {
            return this == SUCCESS || this == FAILED;
        }

        /** The result named by the text, UNKNOWN for null or an unknown name. */
        public static Result parse(String name)
        {
            for (Result r : values())
                if (r.name().equalsIgnoreCase(name))
                    return r;
            return UNKNOWN;
        }
    }

    @Override
    public String toString()
    {
        return description + ": " + result.name().toLowerCase();
    }
}
