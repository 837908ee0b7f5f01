/*
 * Stand-in for the ads SDK's AdRequest: plain, no network and no real ads. It carries nothing;
 * Builder.build() just gives one.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    public static final int ERROR_CODE_INTERNAL_ERROR = 0;

    private AdRequest() {
    }

    public static final class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
