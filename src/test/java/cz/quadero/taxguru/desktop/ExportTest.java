/*
 * Runs the export services end to end against the local test server and checks the counts or error
 * that each client's result row reports, keyed by ICO. Each test logs in as the 'money' or
 * 'pohoda' user and runs a service through the base class's run helper. The checks cover a
 * repeated export turning created items into unchanged ones, clients filtered or refused by
 * accounting type, and services that reject software they do not handle.
 */
package cz.quadero.taxguru.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cz.quadero.taxguru.desktop.dto.TaxAccountantDto;
import cz.quadero.taxguru.desktop.dto.TaxClientExportResultDto;
import cz.quadero.taxguru.desktop.enums.TaxAccountingType;
import cz.quadero.taxguru.desktop.task.AbstractTaskExportService;
import cz.quadero.taxguru.desktop.task.TaskExportActivityService;
import cz.quadero.taxguru.desktop.task.TaskExportCentreService;
import cz.quadero.taxguru.desktop.task.TaskExportContractService;
import cz.quadero.taxguru.desktop.task.TaskExportPreAccountingService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

class ExportTest extends StandInTestBase {

    /**
     * This is the message expected on a client whose database keeps the other accounting type than
     * the one requested.
     */
    private static final String WRONG_ACCOUNTING_TYPE = "Chybný typ účetnictví pro tento export.";

    /**
     * Row counts as created, updated, unchanged, failed.
     */
    private static void assertCounts(TaxClientExportResultDto row, int created, int updated, int unchanged, int failed) {
        // The error message is checked first, so a client that failed shows its error rather than
        // a puzzling count mismatch.
        assertEquals(null, row.getErrorMessage());
        // Joining the four counts into one string reports all of them at once, for example
        // expected 2/0/0/0 but was 0/0/2/0.
        assertEquals(created + "/" + updated + "/" + unchanged + "/" + failed,
                row.getCreatedCount() + "/" + row.getUpdatedCount() + "/" + row.getUnchangedCount() + "/" + row.getFailedCount());
    }

    @Test
    void moneyS3PreAccountingsAreSentAndASecondExportLeavesThemUnchanged() throws Exception {
        final TaxAccountantDto accountant = login("money");
        Map<String, TaxClientExportResultDto> rows = byIco(run(TaskExportPreAccountingService.class, accountant, TaxAccountingType.SINGLE_ENTRY_ACCOUNTING));
        // Both lists go to the server; the row shows the second (DE) list.
        assertCounts(rows.get("45678901"), 2, 0, 0, 0);
        assertCounts(rows.get("56789012"), 1, 0, 0, 0);
        // Money S3 keeps no agenda for Zeta and ends its export with an error: that client alone fails.
        assertEquals("Export z účetního programu se nezdařil.", rows.get("67890123").getErrorMessage());

        // This runs against the same server process, which restarts only between tests, so both
        // items are found unchanged: 2/0/0/0 becomes 0/0/2/0.
        rows = byIco(run(TaskExportPreAccountingService.class, accountant, TaxAccountingType.SINGLE_ENTRY_ACCOUNTING));
        assertCounts(rows.get("45678901"), 0, 0, 2, 0);
    }

    @Test
    void pohodaSingleEntryPreAccountingsLeaveOutClientsWithoutUnitPath() throws Exception {
        final Map<String, TaxClientExportResultDto> rows = byIco(run(TaskExportPreAccountingService.class, login("pohoda"),
                TaxAccountingType.SINGLE_ENTRY_ACCOUNTING));
        // Only two rows come back, so the pohoda user's other clients get no row at all rather
        // than an error row.
        assertEquals(2, rows.size());
        // 1Fv is on the server already under another description.
        assertCounts(rows.get("12345678"), 3, 1, 0, 0);
        // Beta's database keeps double-entry accounting.
        assertEquals(WRONG_ACCOUNTING_TYPE, rows.get("23456789").getErrorMessage());
    }

    @Test
    void pohodaDoubleEntryPreAccountings() throws Exception {
        final Map<String, TaxClientExportResultDto> rows = byIco(run(TaskExportPreAccountingService.class, login("pohoda"),
                TaxAccountingType.DOUBLE_ENTRY_ACCOUNTING));
        // These are the same two clients as in the single-entry test with their roles swapped.
        assertCounts(rows.get("23456789"), 3, 0, 0, 0);
        assertEquals(WRONG_ACCOUNTING_TYPE, rows.get("12345678").getErrorMessage());
    }

    @Test
    void moneyS3Activities() throws Exception {
        // Activities, centres and contracts take no accounting type, so null is passed.
        final Map<String, TaxClientExportResultDto> rows = byIco(run(TaskExportActivityService.class, login("money"), null));
        // VYR is on the server already under its Money S3 id.
        assertCounts(rows.get("45678901"), 1, 1, 0, 0);
    }

    @Test
    void moneyS3Centres() throws Exception {
        final Map<String, TaxClientExportResultDto> rows = byIco(run(TaskExportCentreService.class, login("money"), null));
        assertCounts(rows.get("45678901"), 2, 0, 0, 0);
    }

    @Test
    void moneyS3ContractsCountTheOneWithoutCodeAsFailed() throws Exception {
        final Map<String, TaxClientExportResultDto> rows = byIco(run(TaskExportContractService.class, login("money"), null));
        // Reads as 1 created and 1 failed. The failed contract is counted while the row's error
        // message stays null.
        assertCounts(rows.get("45678901"), 1, 0, 0, 1);
    }

    @Test
    void createTaskRefusesSoftwareTheExportDoesNotSupport() throws Exception {
        final TaxAccountantDto isdoc = login("isdoc");
        // run completes its future exceptionally and result.get wraps that cause in
        // ExecutionException. That is why the cause is checked.
        ExecutionException e = assertThrows(ExecutionException.class,
                () -> run(TaskExportPreAccountingService.class, isdoc, TaxAccountingType.SINGLE_ENTRY_ACCOUNTING));
        assertInstanceOf(UnsupportedOperationException.class, e.getCause());

        final TaxAccountantDto pohoda = login("pohoda");
        // These three services ran for the money user in the tests above but must refuse the
        // pohoda user.
        for (Class<? extends AbstractTaskExportService> service : List.of(TaskExportActivityService.class, TaskExportCentreService.class, TaskExportContractService.class)) {
            e = assertThrows(ExecutionException.class, () -> run(service, pohoda, null));
            assertInstanceOf(UnsupportedOperationException.class, e.getCause());
        }
    }
}
