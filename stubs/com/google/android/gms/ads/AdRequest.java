/* Stand-in for Google Mobile Ads' AdRequest (not served here): a request carries nothing, the
   stand-in ad network always answers with a blank ad. */
package com.google.android.gms.ads;

public final class AdRequest {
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
