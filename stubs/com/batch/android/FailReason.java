package com.batch.android;

/** Stand-in for Batch's reasons a code is refused: the stand-in SDK refuses every code as invalid. */
public enum FailReason {
    INVALID_CODE
}
