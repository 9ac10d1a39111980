/*
 * Recipient, subject and HTML body of one mail for EMailTransmitterService.
 */
package hu.briletix.ldap.ad_auth;

import lombok.Data;

@Data
public class TransmitterReq {
    private String smtpTo;
    private String smtpSubject;
    private String smtpBody;
}
