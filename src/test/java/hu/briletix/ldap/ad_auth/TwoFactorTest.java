/*
 * Runs the command line at the 2FA level with SMTP aimed at GreenMail and answers the printed
 * CHECK through standard input; Program.stdin builds the answer only when the program reads it, so
 * mailedCode can wait for the mail there.
 */
package hu.briletix.ldap.ad_auth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The second factor on the command line: the code mailed through GreenMail. */
class TwoFactorTest {

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    static Map<String, String> settings(String... namesAndValues) {
        // The 2FA level and mail port are always set; the given pairs add to or override them.
        Map<String, String> settings = new HashMap<>(Map.of("app.auth.security.level", "2FA",
                "spring.mail.port", String.valueOf(greenMail.getSmtp().getPort())));
        // Pairs go name then value; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndValues.length; i += 2)
            settings.put(namesAndValues[i], namesAndValues[i + 1]);
        return settings;
    }

    /** The technical user finds the address in the directory, the user's own bind in its InetOrgPerson. */
    @ParameterizedTest
    @ValueSource(strings = {"true", "false"})
    void acceptsTheMailedCode(String withTechnicalUser) {
        // Both bind paths must find the mail address, and the command line puts CLI mode as the
        // application name in the subject.
        Program.Result result = Program.run(settings("app.auth.ldap.authWithTechnicalUser", withTechnicalUser),
                Program.stdin("AUTH\talice\tAlicePass1\n", () -> Program.mailedCode(greenMail, "alice@corp.local", "CLI mode")));
        assertEquals(new Program.Result("CHECK\tCODE\nGROUPS\tAdmins,Users\n", 0), result);
    }

    @Test
    void refusesAWrongCode() {
        // The wrong code is already waiting as the second line, and the failure exits with 1.
        assertEquals(new Program.Result("CHECK\tCODE\nFAIL\t(alice) 2FA biztonsági kód nem megfelelő\n", 1),
                Program.run(settings(), "AUTH\talice\tAlicePass1\nwrong1\n"));
    }

    @Test
    void refusesALateCode() {
        // With a zero wait limit, an answer given after a 1100 ms pause is refused as late.
        Program.Result result = Program.run(settings("app.auth.maxWaitFor2FA", "0"),
                Program.stdin("AUTH\talice\tAlicePass1\n", () -> {
                    Thread.sleep(1100);
                    return Program.mailedCode(greenMail, "alice@corp.local", "CLI mode");
                }));
        assertEquals(new Program.Result("CHECK\tCODE\nFAIL\tIdőtúllépés\n", 1), result);
    }

    @Test
    void showsTheCodeInTestMode() {
        String[] code = new String[1];
        Program.Result result = Program.run(settings("app.testmode", "true"),
                Program.stdin("AUTH\tuser\tx\n", () -> code[0] = Program.mailedCode(greenMail, "test@corp.local", "CLI mode")));
        assertEquals(new Program.Result("CHECK\tCODE (" + code[0] + ")\nGROUPS\tTestGroup1,TestGroup2\n", 0), result);
    }

    @Test
    void refusesTheSecondFactorInArguments() {
        // With the 2FA level, name and password given as arguments end in exit code 1.
        assertEquals(new Program.Result("FAIL: Multi factor authentication cannot use in CLI mode\n", 1),
                Program.run(settings(), "", "alice", "AlicePass1"));
    }
}
