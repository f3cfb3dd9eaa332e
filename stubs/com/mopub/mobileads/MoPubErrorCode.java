// Stand-in for the MoPub SDK: the error codes; a blank ad always loads here, so none is reported.
package com.mopub.mobileads;

/**
 * Has no constants, unlike MoPub's, such as NO_FILL.
 */
public enum MoPubErrorCode {
}
