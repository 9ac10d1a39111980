package hu.briletix.ldap.ad_auth;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class Check2FAReq {
    // ApiService reads it as request.code
    String code;
}
