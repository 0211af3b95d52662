package com.renlalio.comm.service.internal;

import lombok.Getter;

/**
 * One error of a failed cloud API call.
 */
@Getter
public class IxonError
{
    private String message;
}
