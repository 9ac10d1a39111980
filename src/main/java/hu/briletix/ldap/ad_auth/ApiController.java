/*
 * Exposes the two-step login over REST under /api. auth checks the credentials and stores the
 * resulting AuthStatus in the HTTP session; without a second factor it returns the groups at once,
 * otherwise it answers CHECK. check2FA reads that stored status, validates the submitted code, and
 * returns the groups, so it must be called after auth in the same session. The session is
 * invalidated when the flow completes or fails; only a wrong code keeps it, so the user can retry
 * within the time limit.
 */
package hu.briletix.ldap.ad_auth;

import javax.servlet.http.HttpSession;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Slf4j
@RequestMapping(path = "/api")
public class ApiController {
    @Autowired
    ApiService apiService;


    @Value("${app.testmode:false}")
    Boolean inTestMode;


    // rest api hívás (JSON-re)
/*
    POST api/auth
    Bejelentkezés LDAP alapon
    AuthReq

    result: GROUPS<tab>group1,group2 ...
            vagy CHECK

    CHECK esetén nincs meg a happy end, kell 2FA modul
*/
    @PostMapping("auth")
    public Response auth(@RequestBody AuthReq request, HttpSession session) {

        Response response = new Response();

        try {
            AuthStatus authStatus = apiService.auth(request);
            // Stored before the outcome checks so that a later check2FA in this session can find
            // it.
            session.setAttribute("authStatus", authStatus);

            if (!Boolean.TRUE.equals(authStatus.getAuthOk()))
                session.invalidate();

            if (Boolean.TRUE.equals(authStatus.getNeedToCheck()))
                response.setObject("CHECK" + (inTestMode ? "\t CODE (" + authStatus.getAuthCode() + ")" : ""));
            else {
                response.setObject("GROUPS" + "\t" + authStatus.getGroups());
                // No second step is pending, so the stored status is no longer needed.
                session.invalidate();
            }
        } catch (Exception ex) {
            // Any failure, including a wrong password, ends the session and puts the exception
            // message into the error list.
            session.invalidate();
            response.setStatus("ERROR");
            response.getErrors().add(ex.getMessage());
            log.error(ex.getMessage(), ex);
        }
        return response;
    }

/*
    POST api/check2FA
    Értékelés 2FA modullal
    Authstatus-t az api/auth-bol kapjuk
    Check2FAReq
*/
    @PostMapping("check2FA")
    public Response check2FA(@RequestBody Check2FAReq request, HttpSession session) {

        Response response = new Response();

        try {
            // Null when auth was not called in this session; check2FA then throws
            // MissingLoginException, which ends the session below.
            AuthStatus authStatus = (AuthStatus) session.getAttribute("authStatus");
            apiService.check2FA(request, authStatus);
            session.invalidate();
            response.setObject("GROUPS" + "\t" + authStatus.getGroups());
        } catch (InvalidCredentialsException ex) {
            response.setStatus("ERROR");
            response.getErrors().add(ex.getMessage());
            log.error(ex.getMessage(), ex);
        } catch (Exception ex) {
            response.setStatus("ERROR");
            response.getErrors().add(ex.getMessage());
            log.error(ex.getMessage(), ex);
            session.invalidate();
        }

        return response;

    }

}
