package com.batch.android;

/** Stand-in for Batch's extra details on a refused code: there are none here. */
public class CodeErrorInfo {
}
