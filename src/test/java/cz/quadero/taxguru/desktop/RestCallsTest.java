/*
 * Calls the REST client service's preference, client, accountant and document-download methods
 * against the test server after logging in as pohoda. It also tests the private path check used
 * when saving files. The checks confirm that saved values come back on the next search and that an
 * unknown id raises plain CoreException. They also confirm that a download made with a rejected
 * token logs in again and fully overwrites an existing, larger file.
 */
package cz.quadero.taxguru.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cz.quadero.taxguru.desktop.context.SecurityContext;
import cz.quadero.taxguru.desktop.dto.CorePreferencesDto;
import cz.quadero.taxguru.desktop.dto.TaxAccountantDto;
import cz.quadero.taxguru.desktop.dto.TaxClientDto;
import cz.quadero.taxguru.desktop.enums.TaxSupportedSw;
import cz.quadero.taxguru.desktop.exception.CoreException;
import cz.quadero.taxguru.desktop.filter.Filter;
import cz.quadero.taxguru.desktop.rest.TaxGuruRestClientService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

class RestCallsTest extends StandInTestBase {

    /**
     * This is the pohoda user's id in the server's data, and preferences are looked up under it.
     */
    private static final UUID POHODA_USER = UUID.fromString("00000000-0000-0000-0001-000000000001");

    @Autowired
    private SecurityContext securityContext;

    @Test
    void preferencesAreFoundCreatedAndUpdated() throws Exception {
        login("pohoda");
        // The server's data already holds a "theme" preference with the value "dark" for this
        // user.
        assertEquals("dark", restClientService.getUserPreferenceByKey(POHODA_USER, "theme").getContent().get(0).getSimpleValue());

        // The created preference comes back with the server's id, so changing its value and
        // passing it to update edits that same entry.
        final CorePreferencesDto language = restClientService.createPreferenceForKey(POHODA_USER, "language", "cs");
        language.setSimpleValue("en");
        restClientService.updatePreferenceForKey(language);
        final List<CorePreferencesDto> found = restClientService.getUserPreferenceByKey(POHODA_USER, "language").getContent();
        // Exactly one "en" value means update replaced the entry rather than adding a second
        // "language" preference.
        assertEquals(List.of("en"), found.stream().map(CorePreferencesDto::getSimpleValue).toList());

        // The server does not know a random id, so update must fail with CoreException.
        language.setId(UUID.randomUUID());
        assertThrows(CoreException.class, () -> restClientService.updatePreferenceForKey(language));
    }

    @Test
    void clientAndAccountantAreSaved() throws Exception {
        final TaxAccountantDto accountant = login("pohoda");
        // This is the first client of an unfiltered search. The check below relies on the server
        // listing the same client first again.
        final TaxClientDto alfa = restClientService.findClients(Filter.builder().build()).getContent().get(0);
        alfa.setNote("Roční uzávěrka");
        restClientService.saveClient(alfa);
        accountant.setUnitsPath("/data/pohoda");
        restClientService.saveAccountant(accountant);

        assertEquals("Roční uzávěrka", restClientService.findClients(Filter.builder().build()).getContent().get(0).getNote());
        assertEquals("/data/pohoda", restClientService.findAccountants(Filter.builder().build()).getContent().get(0).getUnitsPath());

        // A 404 is neither a refused login nor a lost connection.
        alfa.setId(UUID.randomUUID());
        // Comparing getClass instead of using assertInstanceOf requires exactly CoreException and
        // rejects any subclass.
        assertEquals(CoreException.class, assertThrows(CoreException.class, () -> restClientService.saveClient(alfa)).getClass());
    }

    @Test
    void downloadAfterTheTokenExpiredLogsInAgainAndReplacesTheFile() throws Exception {
        login("pohoda");
        final TaxClientDto alfa = restClientService.findClients(Filter.builder().build()).getContent().get(0);
        final Path fresh = DATA_DIR.resolve("fresh.xml");
        restClientService.downloadDocuments(alfa, fresh, TaxSupportedSw.POHODA, null);
        final Path earlier = DATA_DIR.resolve("earlier.xml");
        // The existing file is 100 bytes longer than a fresh download. A write that did not
        // truncate would leave trailing bytes, and the files would differ.
        Files.writeString(earlier, "x".repeat((int) Files.size(fresh) + 100));

        // The server rejects this token, so the second download must go through the re-login path.
        securityContext.getAuthResponse().setAccessToken("expired");
        restClientService.downloadDocuments(alfa, earlier, TaxSupportedSw.POHODA, null);
        // Files.mismatch returns -1 only when both files have the same length and content.
        assertEquals(-1, Files.mismatch(fresh, earlier));
    }

    @Test
    void resolveInsideRefusesNamesOutsideTheFolder() {
        final Path folder = DATA_DIR.resolve("out");
        // Each name either climbs out of the folder or is the folder itself ("."), so each must be
        // refused.
        for (String name : List.of("../x.isdoc", ".", "a/../../x.isdoc")) {
            assertThrows(IllegalArgumentException.class,
                    () -> ReflectionTestUtils.invokeMethod(TaxGuruRestClientService.class, "resolveInside", folder, name));
        }
        // A nested relative name that stays inside resolves exactly as Path.resolve would resolve
        // it.
        assertEquals(folder.resolve("a/b.isdoc"), ReflectionTestUtils.invokeMethod(TaxGuruRestClientService.class, "resolveInside", folder, "a/b.isdoc"));
    }
}
