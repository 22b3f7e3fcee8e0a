/*
 * Runs TaskSyncDocumentService for the pohoda, money and isdoc users. It checks each client's row,
 * reading the created count as accepted and the failed count as rejected, and the status each
 * document then has on the server. For isdoc it also checks the files written to the inbox folder.
 * One test writes a response file by hand and calls checkResponse directly, to show that a pack
 * carrying a different ICO changes nothing.
 */
package cz.quadero.taxguru.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.quadero.taxguru.desktop.dto.TaxAccountantDto;
import cz.quadero.taxguru.desktop.dto.TaxClientExportResultDto;
import cz.quadero.taxguru.desktop.dto.TaxDocumentDto;
import cz.quadero.taxguru.desktop.enums.TaxDocumentStatus;
import cz.quadero.taxguru.desktop.service.AppDataService;
import cz.quadero.taxguru.desktop.service.PohodaIntegrationService;
import cz.quadero.taxguru.desktop.task.TaskSyncDocumentService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class SyncTest extends StandInTestBase {

    @Autowired
    private PohodaIntegrationService pohodaIntegrationService;

    @Autowired
    private AppDataService appDataService;

    private static void assertSynced(TaxClientExportResultDto row, int accepted, int rejected) {
        // A row with an error fails here first. The pair is then compared as one string, for
        // example "2/1".
        assertEquals(null, row.getErrorMessage());
        assertEquals(accepted + "/" + rejected, row.getCreatedCount() + "/" + row.getFailedCount());
    }

    private void assertStatus(Map<String, TaxDocumentDto> documents, TaxDocumentStatus status, String... numbers) {
        for (String number : numbers) {
            // The document number is passed as the failure message, so a failed check names the
            // document.
            assertEquals(status, documents.get(number).getStatus(), number);
        }
    }

    @Test
    void pohodaTakesTheDocumentsOnceAndRejectsOneWithoutNumber() throws Exception {
        final TaxAccountantDto accountant = login("pohoda");
        final Map<String, TaxClientExportResultDto> rows = byIco(run(TaskSyncDocumentService.class, accountant, null));
        assertEquals(2, rows.size());
        // For 12345678, two documents are accepted and one is rejected. The rejected one has no
        // number and appears below under the key "null".
        assertSynced(rows.get("12345678"), 2, 1);
        assertSynced(rows.get("23456789"), 2, 0);

        final Map<String, TaxDocumentDto> documents = documents();
        assertStatus(documents, TaxDocumentStatus.IN_ACCOUNTING, "FA-2026-001", "PA-2026-001", "FB-2026-001", "PB-2026-001");
        // "null" is the key that documents() builds from a missing document number.
        assertStatus(documents, TaxDocumentStatus.ERROR_IN_ACCOUNTING, "null");
        assertStatus(documents, TaxDocumentStatus.INSERTED, "FG-2026-001");

        // Nothing waits any more, so nothing is handed over again.
        assertEquals(List.of(), run(TaskSyncDocumentService.class, accountant, null));
    }

    @Test
    void moneyS3ConfirmsEachKindAndReportsRejectedNumbers() throws Exception {
        final Map<String, TaxClientExportResultDto> rows = byIco(run(TaskSyncDocumentService.class, login("money"), null));
        // The agenda holds FP-2026-002 and PD-2026-001 already; the receipt is named by its Data.
        assertSynced(rows.get("45678901"), 3, 2);
        assertSynced(rows.get("56789012"), 2, 0);
        // No agenda for Zeta: Money S3 ends each import with an error, so there is nothing to check.
        assertEquals(null, rows.get("67890123"));

        final Map<String, TaxDocumentDto> documents = documents();
        assertStatus(documents, TaxDocumentStatus.IN_ACCOUNTING, "FP-2026-003", "VD-2026-001", "ZD-2026-001", "FE-2026-001", "PE-2026-001");
        assertStatus(documents, TaxDocumentStatus.ERROR_IN_ACCOUNTING, "FP-2026-002", "PD-2026-001");
        // Both the error flag and a note naming the rejected number are stored on the document
        // itself.
        assertEquals(1, documents.get("PD-2026-001").getImportError());
        assertTrue(documents.get("PD-2026-001").getImportNote().contains("PD-2026-001"));
        assertStatus(documents, TaxDocumentStatus.INSERTED, "FZ-2026-001");
    }

    @Test
    void isdocDownloadsEachDocumentIntoTheFolder() throws Exception {
        final TaxAccountantDto accountant = login("isdoc");
        final Path folder = DATA_DIR.resolve("isdoc-inbox");
        // This is set only on the local object, never saved to the server. The run receives this
        // same object.
        accountant.setSoftwarePath(folder.toString());

        // ISDOC confirms each document itself, so no client gets a row.
        assertEquals(List.of(), run(TaskSyncDocumentService.class, accountant, null));
        try (Stream<Path> files = Files.list(folder)) {
            // Sorted so the check does not depend on listing order. Each file is the document
            // number with ".isdoc" added.
            assertEquals(List.of("FH-2026-001.isdoc", "FH-2026-002.isdoc", "FT-2026-001.isdoc"),
                    files.map(file -> file.getFileName().toString()).sorted().toList());
        }
        assertStatus(documents(), TaxDocumentStatus.IN_ACCOUNTING, "FH-2026-001", "FH-2026-002", "FT-2026-001");
    }

    @Test
    void pohodaIgnoresAResponsePackOfAnotherIco() throws Exception {
        final TaxAccountantDto accountant = login("pohoda");
        final TaxDocumentDto invoice = documents().get("FA-2026-001");
        // The file is named after ICO 12345678 and the item's id is the invoice's own id, but the
        // pack's ico attribute is 99999999. That makes the ICO the only mismatch.
        Files.writeString(appDataService.initImportOutputDirectory(invoice.getOwner()).resolve("12345678.xml"), """
                <rsp:responsePack xmlns:rsp="http://www.stormware.cz/schema/version_2/response.xsd"
                    xmlns:inv="http://www.stormware.cz/schema/version_2/invoice.xsd" version="2.0" state="ok" ico="99999999">
                 <rsp:responsePackItem version="2.0" id="%s" state="ok"><inv:invoiceResponse version="2.0" state="ok"/></rsp:responsePackItem>
                </rsp:responsePack>""".formatted(invoice.getId()));

        // Both lists of the returned pair must be empty. The invoice is neither accepted nor
        // rejected, so it stays INSERTED.
        assertEquals(Pair.of(List.of(), List.of()), pohodaIntegrationService.checkResponse(accountant, invoice.getOwner(), List.of(invoice)));
        assertStatus(documents(), TaxDocumentStatus.INSERTED, "FA-2026-001");
    }
}
