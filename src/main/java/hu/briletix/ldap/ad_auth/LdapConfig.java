/*
 * Binds the directory settings from Spring properties and builds the LDAP context source and
 * template beans, connecting as the technical user with the decrypted password.
 */
package hu.briletix.ldap.ad_auth;

import lombok.Getter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapContextSource;

@Configuration
@Getter
public class LdapConfig {

    @Value("${app.auth.ldap.url}")
    private String ldapUrl;

    @Value("${app.auth.ldap.baseDC}")
    private String ldapBaseDC;

    @Value("${app.auth.ldap.authWithTechnicalUser}")
    private boolean authWithTechnicalUser;

    @Value("${app.auth.ldap.technicalUserDN}")
    private String technicalUserDN;

    // encrypted, see Utils.decryptPassword
    @Value("${app.auth.ldap.technicalUserPassword}")
    private String technicalUserPassword;

    @Bean
    public LdapContextSource contextSource() throws Exception {
        LdapContextSource contextSource = new LdapContextSource();
        contextSource.setUrl(ldapUrl);
        contextSource.setUserDn(technicalUserDN);
        // Decryption runs when the bean is created, so a setting that is not valid Base64 or does
        // not decrypt stops the application context from starting.
        contextSource.setPassword(Utils.decryptPassword(technicalUserPassword));
        return contextSource;
    }

    @Bean
    public LdapTemplate ldapTemplate(ContextSource contextSource) {
        return new LdapTemplate(contextSource);
    }
}
