/*
 * Checked exception that carries only a text message and no cause.
 */
package com.norsator.symmetric.log;

public class MinerException extends Exception {

    private static final long serialVersionUID = 1L;

    public MinerException(String msg) {
        super(msg);
    }

}
