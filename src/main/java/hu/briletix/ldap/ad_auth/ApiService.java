/*
 * Runs the login logic shared by the console and REST entry points. auth verifies the username and
 * password, either with an LdapTemplate search-and-bind (technical-user mode) or through
 * AdService.auth. With the 2FA security level it then generates a six-character code, records when
 * it was made and emails it; otherwise it fills in the groups at once. check2FA takes the
 * AuthStatus that auth returned, checks the code and its age against maxWaitFor2FA, marks it
 * checked and fills in the groups. The AuthStatus object is the only state carried between the two
 * calls, and callers must keep it themselves.
 */
package hu.briletix.ldap.ad_auth;

import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.ldap.AuthenticationException;
import org.springframework.ldap.query.LdapQuery;
import org.springframework.ldap.query.LdapQueryBuilder;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ApiService {


    @Autowired
    AdService adService;

    @Autowired
    EMailTransmitterService eMailTransmitterService;


    /**
     * Only the exact value 2FA turns on the second factor; any other value, including the default,
     * finishes login in one step.
     */
    @Value("${app.auth.security.level:'userpass'}")
    String securityLevel;

    @Value("${app.testmode:false}")
    Boolean inTestMode;

    /**
     * Maximum age of a code, in seconds.
     */
    @Value("${app.auth.maxWaitFor2FA}")
    Integer maxWaitFor2FA;

    @Value("${app.auth.testGroups}")
    String testGroups;

    @Value("${app.auth.testEmail}")
    String testEmail;

    @Autowired
    LdapConfig ldapConfig;

    public AuthStatus auth(AuthReq request) throws Exception {
        AuthStatus authStatus = new AuthStatus();
        if (!inTestMode) {

            if (ldapConfig.isAuthWithTechnicalUser()) {
                // Technical-user mode reads groups from memberOf right after a successful bind.
                authStatus.setAuthOk(passwordMatches(request.getUsername(), request.getPassword()));
                if (authStatus.getAuthOk()) {
                    List<String> userGroups = adService.getUserGroups(request.getUsername());
                    authStatus.setGroups(StringUtils.join(userGroups, ","));
                }
            } else {
                // In provider mode a wrong password throws from AdService.auth before the authOk
                // check below.
                authStatus.setAuthToken(adService.auth(request.getUsername(), request.getPassword()));
                authStatus.setAuthOk(authStatus.getAuthToken().isAuthenticated());
            }
        }
        else {
            // Test mode accepts only the username "user", with any password.
            authStatus.setAuthOk("user".equals(request.getUsername()));
            authStatus.setGroups(testGroups);
        }

        authStatus.setUser(request.getUsername());

        // Rejection is reported by throwing, so callers never receive a status whose authOk is
        // false.
        if (!authStatus.getAuthOk())
            throw new InvalidCredentialsException("Sikertelen bejelentkezés (hibás név/jelszó)");

        if ("2FA".equals(securityLevel)) {
            authStatus.setNeedToCheck(true);

            log.debug(String.format("Get email address for %s from LDAP info ...", request.getUsername()));
            String emailAddress = null;
            if (ldapConfig.isAuthWithTechnicalUser()) {
                emailAddress = !inTestMode ? adService.getUserEmail(request.getUsername()) : testEmail;
            } else {
                emailAddress = !inTestMode ? adService.getPersonFromAuth(authStatus.getAuthToken()).getMail() : testEmail;
            }

            // 6 karakteres, betűkből és számjegyekből álló kód
            authStatus.setAuthCode(RandomStringUtils.random(6, 0, 0, true, true, null, new SecureRandom()));

            log.debug("AuthCode generated");


            // Milliseconds since the epoch; check2FA measures the code's age from this value.
            authStatus.setGenTime(System.currentTimeMillis());

            TransmitterReq emailReq = new TransmitterReq();
            emailReq.setSmtpTo(emailAddress);
            // The CLI passes "CLI mode" as the application name.
            emailReq.setSmtpSubject("Bejelentkezési azonosító a " + request.getAppName() + " szoftverhez.");
            emailReq.setSmtpBody("<p>Az Ön bejelentkezési azonosítója: <span style=\"font-family:'Courier New';font-weight:bold;font-size:20pt\">"
                    + authStatus.getAuthCode() + "</span></p>");

            log.debug(String.format("Send email to: %s", emailAddress));
            eMailTransmitterService.sendMail(emailReq);
        } else {
            // Technical-user mode already holds the groups from memberOf; provider mode takes them
            // from the token's authorities.
            authStatus.setGroups(ldapConfig.isAuthWithTechnicalUser() ? authStatus.getGroups() : getGroups(authStatus.getAuthToken()));
        }

        return authStatus;


    }

    public AuthStatus check2FA(Check2FAReq request, AuthStatus authStatus) throws MissingLoginException, TimeoutException, InvalidCredentialsException {

        if (authStatus == null) throw new MissingLoginException("2FA biztonsági kód hiba (hiányzó bejelentkezés)");
        if (!Boolean.TRUE.equals(authStatus.getAuthOk()))
            throw new MissingLoginException("2FA biztonsági kód hiba (hiányzó bejelentkezés)");

        if (Boolean.TRUE.equals(authStatus.getNeedToCheck())) {
            // The age is truncated to whole seconds: with maxWaitFor2FA 300, 300.9 s gives 300 and
            // still passes, while 301.0 s fails.
            if ((System.currentTimeMillis() - authStatus.getGenTime()) / 1000 > maxWaitFor2FA)
                throw new TimeoutException("2FA biztonsági kód hiba (időtúllépés)");

            // An exact, case-sensitive comparison with the stored code.
            if (!authStatus.getAuthCode().equals(request.code)) {
                throw new InvalidCredentialsException(String.format("(%s) 2FA biztonsági kód nem megfelelő", authStatus.getUser()));
            }
        }

        // Also reached without any code check when needToCheck is not true.
        authStatus.setCheckOk(true);
        authStatus.setGroups(ldapConfig.isAuthWithTechnicalUser() ? authStatus.getGroups() : getGroups(authStatus.getAuthToken()));

        return authStatus;
    }

    private boolean passwordMatches(String username, String password) {
        // An empty password is refused before any LDAP call, because an LDAP simple bind with an
        // empty password is an unauthenticated bind.
        if (username == null || password == null || password.isEmpty())
            return false;

        LdapQuery query;
        if (adService.getSearchAttribute().toLowerCase().equals("samaccountname")) {
            query = LdapQueryBuilder.query().base(adService.getSearchBaseDn()).where("sAMAccountName").is(username);
        } else {
            String domainName = adService.getLdapBaseDC().toLowerCase().replace(',', '.').replaceAll("dc=", "");
            query = LdapQueryBuilder.query().base(adService.getSearchBaseDn()).where("userPrincipalName").is(username + "@" + domainName);
        }

        try {
            // The search must find exactly one entry, which is then bound with the password; zero
            // or several matches, or a failed bind, all count as a mismatch.
            adService.getLdapTemplate().authenticate(query, password);
            return true;
        } catch (AuthenticationException | IncorrectResultSizeDataAccessException ex) {
            return false;
        }
    }

    public String getGroups(UsernamePasswordAuthenticationToken auth){
        // Joins the authority names with commas, e.g. "Sales,IT"; in test mode it returns the
        // configured test groups instead.
        return !inTestMode ? String.join(",", auth.getAuthorities().stream()
                .map(grantedAuthority -> grantedAuthority.getAuthority())
                .collect(Collectors.toList()))
                : testGroups;
    }
}
