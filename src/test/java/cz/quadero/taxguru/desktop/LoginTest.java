/*
 * Checks login and how the REST client recovers from a 401. The username and the encrypted
 * password must be stored in app data. A call carrying a token the server rejects must log in
 * again with the stored credentials and repeat. A wrong password, a stored password that no longer
 * works and a closed port must raise the matching exceptions.
 */
package cz.quadero.taxguru.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cz.quadero.taxguru.desktop.context.SecurityContext;
import cz.quadero.taxguru.desktop.enums.TaxSupportedSw;
import cz.quadero.taxguru.desktop.exception.CoreConnectionRefusedException;
import cz.quadero.taxguru.desktop.exception.CoreUnauthorizedException;
import cz.quadero.taxguru.desktop.filter.Filter;
import cz.quadero.taxguru.desktop.rest.TaxGuruRestClientService;
import cz.quadero.taxguru.desktop.service.AppDataService;
import cz.quadero.taxguru.desktop.utils.CipherUtils;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.reactive.function.client.WebClient;

class LoginTest extends StandInTestBase {

    @Autowired
    private AppDataService appDataService;

    @Autowired
    private SecurityContext securityContext;

    /**
     * This is the same key the program encrypts with, so the test can read and forge the stored
     * password.
     */
    @Value("${taxguru.cipher.key}")
    private String cipherKey;

    @Test
    void loginKeepsTheCredentialsForTheReLoginOn401() throws Exception {
        assertEquals(TaxSupportedSw.POHODA, login("pohoda").getSoftwareName());
        assertEquals("pohoda", appDataService.getProperty("taxguru.security.username"));
        // The stored value is ciphertext. Decrypting it must give back the password that login
        // sent, the username followed by "-heslo".
        assertEquals("pohoda-heslo", CipherUtils.decrypt(cipherKey, appDataService.getProperty("taxguru.security.password")));

        // The server answers 401 to a token it did not issue; the client logs in again and
        // repeats the call.
        securityContext.getAuthResponse().setAccessToken("expired");
        // Getting the pohoda user's three clients back proves the call was repeated with a new
        // token.
        assertEquals(3, restClientService.findClients(Filter.builder().build()).getContent().size());
        // The token itself was replaced, not merely bypassed for one call.
        assertNotEquals("expired", securityContext.getAuthResponse().getAccessToken());
    }

    @Test
    void refusedLoginsAndAnUnreachableServerMapToTheirExceptions() throws Exception {
        assertThrows(CoreUnauthorizedException.class, () -> desktop.login("pohoda", "wrong"));

        // A stored password that no longer logs in: the one re-login fails and the 401 stays.
        login("money");
        // The replacement is validly encrypted, so decryption succeeds and only the server's
        // refusal makes the re-login fail.
        appDataService.setProperty("taxguru.security.password", CipherUtils.encrypt(cipherKey, "wrong"));
        securityContext.getAuthResponse().setAccessToken("expired");
        assertThrows(CoreUnauthorizedException.class, () -> restClientService.findClients(Filter.builder().build()));

        final int closedPort;
        // Binding port 0 and closing the socket straight away leaves a port with nothing
        // listening, so connecting is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // This client is built outside Spring with its own WebClient, so the injected client and
        // its URL stay untouched.
        final TaxGuruRestClientService unreachable = new TaxGuruRestClientService(WebClient.create("http://127.0.0.1:" + closedPort));
        assertThrows(CoreConnectionRefusedException.class, () -> unreachable.authentication("pohoda", "pohoda-heslo"));
    }
}
