package com.renlalio.comm.data.support;

import lombok.Getter;

/**
 * The discovery answer of the cloud API and of the VPN client service: {"links": [{"rel", "href"}, ...]}.
 */
@Getter
public class AdcDiscoveryLinkArray
{
    private AdcDiscoveryLink[] links;
}
