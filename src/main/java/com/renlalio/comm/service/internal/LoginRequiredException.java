package com.renlalio.comm.service.internal;

/**
 * A VPN connection needs a new sign-in to the cloud.
 */
public class LoginRequiredException extends RuntimeException
{
}
