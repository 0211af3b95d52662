package com.renlalio.comm.data;

import lombok.Getter;

/**
 * The access token the cloud API issues at sign-in, with the user it belongs to.
 */
public class AdcUserToken
{
    /** The value of the Api-Access-Token header. */
    @Getter
    private String token;
    /** The public id of the signed-in user. */
    @Getter
    private String uid;
    /** When the token expires, in seconds since 1970 (the cloud's clock). */
    private long expiresOn;

    /** True once the local clock has passed the token's expiry, so the cloud will probably refuse it. */
    public boolean isProbablyExpired()
    {
        return System.currentTimeMillis() / 1000 >= expiresOn;
    }
}
