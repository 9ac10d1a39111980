/*
 * JSON reply envelope: status starting as OK, an empty error list, and any payload.
 */
package hu.briletix.ldap.ad_auth;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class Response {
    private String status = "OK";
    private List<String> errors = new ArrayList<>();
    private Object object;
}
