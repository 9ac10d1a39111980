/*
 * Login outcome: password result, second-factor flags, mailed code with its generation time,
 * groups and authentication token.
 */
package hu.briletix.ldap.ad_auth;

import lombok.Data;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

@Data
public class AuthStatus {
    private String user;
    private Boolean authOk;
    /**
     * Starts false, while authOk and checkOk stay null until set.
     */
    private Boolean needToCheck = false;
    private Boolean checkOk;
    private String authCode;
    private long genTime;
    private String groups;
    private UsernamePasswordAuthenticationToken authToken;
}
