/*
 * Runs the whole program against the in-memory directory loaded from stubs/ad.ldif, comparing
 * printed output and exit code for arguments, standard-input commands and the other bind and
 * search settings.
 */
package hu.briletix.ldap.ad_auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.ldap.AuthenticationException;

/** The jobs that read the directory, against the Active Directory stand-in (stubs/ad.ldif). */
class ActiveDirectoryTest {

    /**
     * Arguments are name, password and an optional flag: -auth answers like no flag,
     * -getWinPAGroups lists the groups even with the password x, and an unknown flag ends with
     * exit code 1.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "alice AlicePass1        | 'groups: Admins,Users\n'                              | 0",
            "alice AlicePass1 -auth  | 'groups: Admins,Users\n'                              | 0",
            "alice wrong             | 'FAIL: Sikertelen bejelentkezés (hibás név/jelszó)\n' | 1",
            "alice x -getWinPAGroups | '[Admins, Users]\n'                                   | 0",
            "alice x -groups         | 'FAIL: Invalid or missing parameter(s)\n'             | 1",
    })
    void answersArguments(String args, String expected, int exitCode) {
        assertEquals(new Program.Result(expected, exitCode), Program.run(Map.of(), "", args.split(" ")));
    }

    /**
     * AUTH checks the password, GETGROUPS looks a name up without one; an unknown name fails with
     * exit code 1, and the doubled quote is the CSV escape for one quote.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "'AUTH\talice\tAlicePass1' | 'GROUPS\tAdmins,Users\n'                                              | 0",
            "'AUTH\talice\twrong'      | 'FAIL\tSikertelen bejelentkezés (hibás név/jelszó)\n'                 | 1",
            "'GETGROUPS\talice'        | 'GROUPS\tAdmins,Users\n'                                              | 0",
            "'GETGROUPS\tnobody'       | 'FAIL\tA bejelentkezett felhasználó ''nobody'' nem található az AD-ben!\n' | 1",
    })
    void answersStandardInput(String line, String expected, int exitCode) {
        assertEquals(new Program.Result(expected, exitCode), Program.run(Map.of(), line + "\n"));
    }

    /** The defaults are the technical user and sAMAccountName; these are the other ways. */
    @ParameterizedTest
    @CsvSource({"true, userPrincipalName", "false, sAMAccountName"})
    void findsTheSameGroupsOnEachPath(String withTechnicalUser, String searchAttribute) {
        // Each row changes one default: the first searches by userPrincipalName while binding as
        // the technical user, the second binds as the user while searching by sAMAccountName.
        Map<String, String> settings = Map.of("app.auth.ldap.authWithTechnicalUser", withTechnicalUser,
                "app.auth.ldap.search.attribute", searchAttribute);
        assertEquals(new Program.Result("GROUPS\tAdmins,Users\n", 0), Program.run(settings, "AUTH\talice\tAlicePass1\n"));
        assertEquals(new Program.Result("GROUPS\tUsers\n", 0), Program.run(settings, "GETGROUPS\tbob\n"));
        // One user's password given for another user must end with exit code 1 on both paths.
        assertEquals(1, Program.run(settings, "AUTH\tbob\tAlicePass1\n").exitCode());
    }

    @Test
    void bindsAsTheTechnicalUser() throws Exception {
        // Port 0 lets Spring Boot pick a free port; the running context gives access to the beans
        // and is closed by try-with-resources.
        try (ConfigurableApplicationContext context = Program.start(
                Map.of("spring.main.web-application-type", "SERVLET", "server.port", "0"))) {
            AdService adService = context.getBean(AdService.class);
            LdapConfig ldapConfig = context.getBean(LdapConfig.class);
            String technicalUserDN = ldapConfig.getTechnicalUserDN();
            // The getter returns the raw setting, still encrypted, and the test goes on only if
            // this bind succeeds.
            adService.authenticate(technicalUserDN, ldapConfig.getTechnicalUserPassword());
            // "Wrong1" encrypted
            assertThrows(AuthenticationException.class, () -> adService.authenticate(technicalUserDN, "dE6bFphzwNBZf4UmB82qPA=="));
        }
    }
}
