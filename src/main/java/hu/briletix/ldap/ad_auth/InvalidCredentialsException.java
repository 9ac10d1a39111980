/*
 * Checked exception with a message only; callers must declare or catch it.
 */
package hu.briletix.ldap.ad_auth;

public class InvalidCredentialsException extends Exception {
    public InvalidCredentialsException(String message) {
        super(message);
    }
}
