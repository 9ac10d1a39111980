/*
 * Stand-in for Active Directory, for tests and runs on this machine: UnboundID's in-memory
 * directory server on loopback, loaded with stubs/ad.ldif (AD attributes as given, schema checking
 * off), that also binds by userPrincipalName (name@domain) as AD does.
 * Start: java -cp <unboundid-ldapsdk jar> stubs/ActiveDirectoryStub.java <port> [ldif]
 */
package stubs;

import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;

public class ActiveDirectoryStub {

    static final String BASE_DN = "DC=corp,DC=local";

    public static InMemoryDirectoryServer start(int port, String ldifFile) throws LDAPException {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
        InMemoryDirectoryServer[] server = new InMemoryDirectoryServer[1];
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
                SimpleBindRequest bind = request.getRequest();
                // Only name@domain binds are rewritten in this stub; Active Directory also accepts
                // the DOMAIN\name form, which here goes on unchanged as a DN.
                if (!bind.getBindDN().contains("@"))
                    return;
                SearchResultEntry entry = server[0].searchForEntry(BASE_DN, SearchScope.SUB,
                        Filter.createEqualityFilter("userPrincipalName", bind.getBindDN()));
                if (entry != null)
                    request.setRequest(new SimpleBindRequest(entry.getDN(), bind.getPassword().getValue()));
            }
        });
        server[0] = new InMemoryDirectoryServer(config);
        server[0].importFromLDIF(true, ldifFile);
        server[0].startListening();
        return server[0];
    }

    public static void main(String[] args) throws LDAPException {
        InMemoryDirectoryServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/ad.ldif");
        System.out.println("Active Directory stand-in on ldap://localhost:" + server.getListenPort());
    }
}
