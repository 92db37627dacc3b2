/*
 * Defines string constants on a package-private class; each value matches its constant's name,
 * except SMTP_EMAIL.
 */
package net.alhazmy13.catcho.library;

class CatchoTags {

    public static final String EMAIL_MODE = "EMAIL_MODE";
    public static final String EMAIL = "EMAIL";
    public static final String PASSWORD = "PASSWORD";
    public static final String RECIPIENT_EMAIL = "RECIPIENT_EMAIL";
    public static final String REPORT = "REPORT";
    public static final String TITLE = "TITLE";
    public static final String DESCRIPTION = "DESCRIPTION";

    /**
     * Its value is SMTP, not the constant's name.
     */
    public static final String SMTP_EMAIL = "SMTP";
}
