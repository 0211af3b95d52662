package com.renlalio.comm.event.internal;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The state of the VPN client service: "idle", "connecting" or "connected", and the connection
 * it works on (null when idle). JSON: {"status": "...", "activeRequest": {"companyId", "agentId",
 * "steps": [{"description", "result"}]}}, read by AdcIxonStatusContainerDeserializer.
 */
@Getter
@AllArgsConstructor
public class AdcIxonStatusContainer
{
    private final String status;
    private final AdcIxonActiveRequest activeRequest;
}
