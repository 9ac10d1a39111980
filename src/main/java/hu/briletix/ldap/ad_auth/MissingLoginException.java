/*
 * Checked exception carrying just a message; no cause is attached.
 */
package hu.briletix.ldap.ad_auth;

public class MissingLoginException extends Exception {
    public MissingLoginException(String message) {
        super(message);
    }
}
