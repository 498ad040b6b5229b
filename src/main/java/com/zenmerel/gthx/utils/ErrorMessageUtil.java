/*
 * Translates error-code strings into display messages. Each ERR_ constant holds its own name as
 * its value, and getErrorMessage matches an incoming code against them to pick a message, falling
 * back to a generic one.
 */
package com.zenmerel.gthx.utils;

public class ErrorMessageUtil {

    /**
     * Case labels must be compile-time constants, which these literals are; each value equals its
     * field name.
     */
    public static final String ERR_DUPLICATE_USERNAME = "ERR_DUPLICATE_USERNAME";
    public static final String ERR_DUPLICATE_EMAIL = "ERR_DUPLICATE_EMAIL";

    public static final String ERR_UNCONFIRMED_EMAIL = "ERR_UNCONFIRMED_EMAIL";

    public static final String ERR_UNKNOWN_EMAIL = "ERR_UNKNOWN_EMAIL";

    public static final String ERR_INVALID_CODE = "ERR_INVALID_CODE";

    public static final String ERR_BAD_CREDENTIALS = "ERR_BAD_CREDENTIALS";


    /**
     * UNKNOWN_ERROR is the default result, so callers get it for any code the switch doesn't list.
     */
    public static final String UNKNOWN_ERROR = "Unknown error, please try again.";
    public static final String DUPLICATE_USERNAME_ERROR = "Username already in use.";
    public static final String DUPLICATE_EMAIL_ERROR = "Email already in use.";
    public static final String UNVERIFIED_EMAIL = "Email has not be verified.";
    public static final String UNKNOWN_EMAIL_ERROR = "Email was not found.  Please try again.";
    public static final String INVALID_VERIFICATION_CODE = "Invalid verification code.";
    public static final String BAD_CREDENTIALS = "Bad username/e-mail or password.";
    public static final String INCORRECT_CREDENTIALS_ERROR = "Incorrect password, please try again.";
    public static final String UNAUTHENTICATED_ERROR = "You're currently not logged in.  Please log in to continue.";
    public static final String FACEBOOK_GRAPH_REQUEST_FAILED_ERROR = "There was an error retrieving data from Facebook.";
    public static final String INVALID_FACEBOOK_ACCESS_TOKEN = "Your Facebook access token is invalid.";
    public static final String LINK_FACEBOOK_ERROR = "Your Facebook account has already been linked to a different account.";
    public static final String INVITE_CONTACTS_ERROR = "There was an issue sending out invites, please try again.";

    /**
     * A switch on String compares with equals, so matching is exact and case-sensitive.
     * "ERR_INVALID_CODE" returns INVALID_VERIFICATION_CODE, while "err_invalid_code" or any other
     * unmatched code returns UNKNOWN_ERROR. A null errCode throws NullPointerException instead of
     * reaching default.
     */
    public static String getErrorMessage(String errCode){
        switch(errCode){
            case ERR_DUPLICATE_USERNAME:
                return DUPLICATE_USERNAME_ERROR;
            case ERR_DUPLICATE_EMAIL:
                return DUPLICATE_EMAIL_ERROR;
            case ERR_UNCONFIRMED_EMAIL:
                return UNVERIFIED_EMAIL;
            case ERR_UNKNOWN_EMAIL:
                return UNKNOWN_EMAIL_ERROR;
            case ERR_INVALID_CODE:
                return INVALID_VERIFICATION_CODE;
            case ERR_BAD_CREDENTIALS:
                return BAD_CREDENTIALS;
            default:
                return UNKNOWN_ERROR;
        }
    }

}
