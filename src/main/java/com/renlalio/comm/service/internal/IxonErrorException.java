package com.renlalio.comm.service.internal;

import lombok.Getter;

/**
 * A cloud API call failed; the answer holds its errors: {"data": [{"message": "..."}]}.
 */
@Getter
public class IxonErrorException extends RuntimeException
{
    private final Response response;

    public IxonErrorException(Response response)
    {
        super(response.getData()[0].getMessage());
        this.response = response;
    }

    @Getter
    public static class Response
    {
        private IxonError[] data;
    }
}
