package com.batch.android;

import java.util.Collections;
import java.util.Map;

/** Stand-in for a Batch offer: none is ever granted here, so it has no parameters. */
public class Offer {

    public Map<String, String> getOfferAdditionalParameters() {
        return Collections.emptyMap();
    }
}
