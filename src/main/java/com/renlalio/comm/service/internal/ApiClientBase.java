package com.renlalio.comm.service.internal;

import com.google.gson.Gson;

import java.util.concurrent.ExecutionException;

import lombok.SneakyThrows;

/**
 * Error handling shared by the clients of the cloud API and of the VPN client service.
 */
public abstract class ApiClientBase
{
    /** Throws what made the request fail, e.g. the ConnectException of an unreachable service. */
    @SneakyThrows
    protected static void handleExecutionError(Gson gson, ExecutionException e)
    {
        throw e.getCause();
    }

    /** Throws the interruption or time-out of a request on to the caller. */
    @SneakyThrows
    protected static void handleError(Exception e)
    {
        throw e;
    }
}
