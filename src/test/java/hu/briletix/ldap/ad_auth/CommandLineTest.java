/*
 * Sends one standard-input line with test mode switched on by a command-line argument and compares
 * the printed answer and exit code.
 */
package hu.briletix.ldap.ad_auth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The standard input commands in test mode, where no directory is asked. */
class CommandLineTest {

    /**
     * Commands ignore case; EXIT prints nothing, usage and unknown-command errors keep exit code
     * 0, and only the refused AUTH of a name other than user returns 1.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "'AUTH\tuser\tx'       | 'GROUPS\tTestGroup1,TestGroup2\n'                        | 0",
            "'auth\tuser\tx'       | 'GROUPS\tTestGroup1,TestGroup2\n'                        | 0",
            "'GETGROUPS\tsomeone'  | 'GROUPS\tTestGroup1,TestGroup2\n'                        | 0",
            "'EXIT'                | ''                                                      | 0",
            "'LIST'                | 'FAIL\tBad command. Available commands: AUTH, GETGROUPS\n' | 0",
            "'AUTH\tuser'          | 'FAIL\tUsage: AUTH<tab>Username<tab>Password\n'           | 0",
            "'GETGROUPS'           | 'FAIL\tUsage: GETGROUPS<tab>Username\n'                   | 0",
            "'AUTH\tsomeone\tx'    | 'FAIL\tSikertelen bejelentkezés (hibás név/jelszó)\n'     | 1",
    })
    void answersOneCommandLine(String line, String expected, int exitCode) {
        // Spring Boot ranks a --name=value argument above system properties, so test mode holds
        // whatever the settings say.
        assertEquals(new Program.Result(expected, exitCode), Program.run(Map.of(), line + "\n", "--app.testmode=true"));
    }
}
