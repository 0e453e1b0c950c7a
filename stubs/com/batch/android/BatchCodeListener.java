package com.batch.android;

/** Stand-in for Batch's promo code listener: the stand-in SDK only ever reports a failure. */
public interface BatchCodeListener {

    void onRedeemCodeSuccess(String code, Offer offer);

    void onRedeemCodeFailed(String code, FailReason reason, CodeErrorInfo errorInfo);
}
