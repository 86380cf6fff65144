package com.lanratec.smartsports.enums;

/**
 * Loading State
 */
public enum  LoadStateEnum {
    //Loading
    LOADING,

    //Loading Success
    LOAD_SUCCESS,

    //Loading Fail.
    LOAD_FAIL
}
