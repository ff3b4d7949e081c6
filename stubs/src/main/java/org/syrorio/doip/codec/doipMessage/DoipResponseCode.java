package org.syrorio.doip.codec.doipMessage;

/** Stand-in for the maker's DOIP response codes that the project uses. */
public enum DoipResponseCode {
    Success, Declined, Invalid, UnKnownError
}
