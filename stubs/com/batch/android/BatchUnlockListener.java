package com.batch.android;

/** Stand-in for Batch's automatic offer listener: the stand-in SDK never calls it. */
public interface BatchUnlockListener {

    void onRedeemAutomaticOffer(Offer offer);
}
