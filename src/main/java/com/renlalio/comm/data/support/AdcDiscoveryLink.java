package com.renlalio.comm.data.support;

import lombok.Getter;

/**
 * One link of a service's discovery answer: the name of a service and its address.
 */
@Getter
public class AdcDiscoveryLink
{
    private String rel;
    private String href;
}
