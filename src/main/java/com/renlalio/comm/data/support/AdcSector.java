package com.renlalio.comm.data.support;

import lombok.Getter;

/**
 * The sector of the cloud that holds the account; the VPN client names it when it connects.
 */
@Getter
public class AdcSector
{
    private String publicId;
}
