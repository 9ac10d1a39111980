/*
 * Wraps Active Directory access over LDAP. It looks up a user's memberOf or mail attribute through
 * LdapTemplate, reduces group DNs to their first RDN value, checks a technical user's bind, and
 * authenticates end users through Spring Security's ActiveDirectoryLdapAuthenticationProvider.
 * searchLdapUser sets the filter for both lookups: sAMAccountName, or else userPrincipalName built
 * from the username and the domain taken from baseDC. Lombok @Data generates the getters that
 * ApiService uses to build its own bind query from the same template and search settings.
 */
package hu.briletix.ldap.ad_auth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.query.ContainerCriteria;
import org.springframework.ldap.query.LdapQueryBuilder;
import org.springframework.ldap.support.LdapUtils;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.ldap.authentication.ad.ActiveDirectoryLdapAuthenticationProvider;
import org.springframework.security.ldap.userdetails.InetOrgPerson;
import org.springframework.security.ldap.userdetails.InetOrgPersonContextMapper;
import org.springframework.stereotype.Service;

@Service
@Data
@Slf4j
public class AdService {

    @Autowired
    private ContextSource contextSource;

    @Autowired
    private LdapTemplate ldapTemplate;

    @Value("${app.auth.ldap.searchBaseDn:searchBaseDn}")
    private String searchBaseDn;

    /**
     * Any value other than sAMAccountName, compared case-insensitively, switches the search to
     * userPrincipalName.
     */
    @Value("${app.auth.ldap.search.attribute:sAMAccountName}")
    private String searchAttribute;

    @Value("${app.auth.ldap.baseDC:baseDC}")
    private String ldapBaseDC;

    @Autowired
    LdapConfig ldapConfig;

    /**
     * Flattens the per-entry memberOf arrays into one list of group names in search order, so
     * entries from several matches end up mixed together.
     */
    private List<String> cutMemberOf(List<String[]> memberOf) {

        log.debug("Splitting memberOf attributes. Split char: ',' ");

        List<String> resultGroupName = new ArrayList<>();

        for (String[] groupArray : memberOf) {
            // An entry without memberOf gives null, which getUserGroups reports as no membership.
            if (groupArray == null) {
                resultGroupName.add(null);
                continue;
            }
            for (String groupDN : groupArray) {
                // Keeps the text before the first comma and drops its three-character prefix, e.g.
                // "CN=Sales,OU=Groups,DC=corp,DC=local" gives "Sales"; the first RDN must
                // therefore be at least three characters long.
                String[] result = groupDN.split(",");
                String withoutCN = result[0].substring(3);
                resultGroupName.add(withoutCN);
            }
        }
        log.debug("Split result: {}", resultGroupName);
        return resultGroupName;
    }

    /**
     * Returns one mapped value per matching entry under searchBaseDn, or an empty list when
     * nothing matches.
     */
    private <T> List<T> searchLdapUser(ContextMapper<T> mapper, String username){

        ContainerCriteria criteria;

        if (searchAttribute.toLowerCase().equals("samaccountname")) {
            log.debug("Filter attribute: samaccountname");

            criteria = LdapQueryBuilder.query().base(searchBaseDn).where("sAMAccountName").is(username);

        } else {
            log.debug("Filter attribute: userprincipalname");

            // domain név a baseDC-ből (dc=a,dc=b -> a.b), kisbetűsítve
            String domainName = ldapBaseDC.toLowerCase().replace(',', '.').replaceAll("dc=", "");
            String userPrincipalName = username + "@" + domainName;
            log.debug("User principal name: {}", userPrincipalName);

            criteria = LdapQueryBuilder.query().base(searchBaseDn).where("userPrincipalName").is(userPrincipalName);
        }

        return ldapTemplate.search(criteria, mapper);
    }

    private List<String[]> searchUserGetMemberOfAttr(String username) throws Exception {
        log.debug("Search ldap by username and get 'memberOf' attribute: {}", username);

        ContextMapper<String[]> mapper = ctx -> {
            DirContextAdapter adapter = (DirContextAdapter) ctx;
            // getStringAttributes returns null when the entry has no memberOf, which cutMemberOf
            // passes on as a null element.
            String[] memberOf = adapter.getStringAttributes("memberOf");

            log.debug("MemberOf attributes: {}", memberOf);

            return memberOf;
        };

        return searchLdapUser(mapper, username);
    }

    private String searchUserGetEmail(String userName) throws Exception {
        log.debug("Search ldap by username and get 'email' attribute: {}", userName);

        ContextMapper<String> mapper = ctx -> {
            DirContextAdapter adapter = (DirContextAdapter) ctx;
            String mail = adapter.getStringAttribute("mail");

            log.debug("mail attribute: {}", mail);

            return mail;
        };

        // Only the first match is used; null when no entry matches or the entry has no mail.
        return searchLdapUser(mapper, userName).stream().findFirst().orElse(null);
    }


    /**
     * Checks the technical account by opening a context with its decrypted password and closing it
     * at once; a failed bind surfaces as the exception from getContext.
     */
    public void authenticate(String technicalUserDN, String encryptedPassword) throws Exception {
        log.debug("LDAP test. Technical user DN: {}", technicalUserDN);

        String password = Utils.decryptPassword(encryptedPassword);

        LdapUtils.closeContext(contextSource.getContext(technicalUserDN, password));
    }

    public String getUserEmail(String userName) throws Exception{
        return this.searchUserGetEmail(userName);
    }

    public List<String> getUserGroups(String username) throws Exception {
        log.debug("Get winpa groups with ldap.");
        List<String[]> memberOf = searchUserGetMemberOfAttr(username);
        List<String> groupNames = cutMemberOf(memberOf);

        log.debug(groupNames.toString());
        // An empty list means no entry matched. A null first element means the first match has no
        // memberOf, so "not in AD" and "no groups" give different messages.
        if (groupNames.isEmpty())
            throw new Exception(String.format("A bejelentkezett felhasználó '%s' nem található az AD-ben!", username));
        if (groupNames.get(0) == null)
            throw new Exception(String.format("A bejelentkezett felhasználó '%s' nem tagja egyetlen winpa csoportnak sem!", username));

        return groupNames;
    }


    public UsernamePasswordAuthenticationToken auth(String username, String password) {
        log.debug("username: {}", username);

        // Takes the value after '=' in each comma-separated part and joins them with dots, keeping
        // the original case, e.g. "DC=Corp,DC=Local" gives "Corp.Local"; the null identity keeps a
        // leading dot off the first part.
        String domain = Arrays.stream(ldapConfig.getLdapBaseDC().split(","))
                .reduce(null, (result, element) -> (result != null ? result + "." : "") + element.split("=")[1]);
        String url = ldapConfig.getLdapUrl();

        // A new provider is built on each call from the current LdapConfig values.
        ActiveDirectoryLdapAuthenticationProvider provider = new ActiveDirectoryLdapAuthenticationProvider(domain, url);
        // required to read user details after successfull authentication
        provider.setUserDetailsContextMapper(new InetOrgPersonContextMapper());

        UsernamePasswordAuthenticationToken auth = new UsernamePasswordAuthenticationToken(username + "@" + domain,
                password);
        // On bad credentials authenticate throws rather than returning an unauthenticated token,
        // and the exception propagates to the caller.
        auth = (UsernamePasswordAuthenticationToken) provider.authenticate(auth);

        log.debug("groups: {}", auth.getAuthorities().toString());

        return auth;
    }

    public InetOrgPerson getPersonFromAuth(UsernamePasswordAuthenticationToken auth) {
        // The cast holds only for tokens returned by auth above, whose principal comes from the
        // InetOrgPersonContextMapper set there.
        return (InetOrgPerson) auth.getPrincipal();
    }
}
