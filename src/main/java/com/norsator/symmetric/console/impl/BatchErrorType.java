package com.norsator.symmetric.console.impl;

/**
 * The monitor type of batch errors, as it is stored in the type of a monitor event.
 */
public class BatchErrorType {

    public String getTypeName() {
        return "batchError";
    }

}
