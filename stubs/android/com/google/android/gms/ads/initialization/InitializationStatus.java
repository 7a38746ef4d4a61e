/* Stand-in for Google Mobile Ads (not available here): nothing ever loads, no ad shows. */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
