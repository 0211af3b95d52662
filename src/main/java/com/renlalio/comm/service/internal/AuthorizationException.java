package com.renlalio.comm.service.internal;

/**
 * The cloud refused the access token (HTTP 401): the user must sign in again.
 */
public class AuthorizationException extends Exception
{
}
