package com.renlalio.comm.event.internal;

import com.renlalio.comm.data.AdcAgent;
import com.renlalio.comm.data.AdcCompany;

/**
 * The body of a connect request to the VPN client service: {"companyId", "agentId"}.
 */
public class AdcVpnConnectRequest
{
    private final String companyId;
    private final String agentId;

    public AdcVpnConnectRequest(AdcCompany company, AdcAgent agent)
    {
        companyId = company.getPublicId();
        agentId = agent.getPublicId();
    }
}
