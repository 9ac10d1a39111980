/*
 * Login request body carrying the user name, password and the calling application's name.
 */
package hu.briletix.ldap.ad_auth;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class AuthReq {
    private String username;
    private String password;
    private String appName;
}
