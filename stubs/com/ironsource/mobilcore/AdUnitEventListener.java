package com.ironsource.mobilcore;

/** Stand-in for MobileCore's ad unit listener: the stand-in SDK never reports an event to it. */
public abstract class AdUnitEventListener {

    public enum EVENT_TYPE {
        AD_UNIT_READY
    }

    public abstract void onAdUnitEvent(MobileCore.AD_UNITS adUnit, EVENT_TYPE eventType);
}
