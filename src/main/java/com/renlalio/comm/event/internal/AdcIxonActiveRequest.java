package com.renlalio.comm.event.internal;

import com.renlalio.comm.data.ProjectLink;
import com.renlalio.comm.data.support.AdcIxonStep;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The VPN connection the VPN client service is making or holds: the company and agent it goes
 * to, and its steps so far.
 */
@AllArgsConstructor
public class AdcIxonActiveRequest
{
    private final String companyId;
    private final String agentId;
    @Getter
    private final List<AdcIxonStep> steps;

    /** True when this connection goes to the company and agent of the VPN link. */
    public boolean matches(ProjectLink link)
    {
        return link.getCompany() != null && link.getAgent() != null
                && link.getCompany().getPublicId().equals(companyId) && link.getAgent().getPublicId().equals(agentId);
    }
}
