/*
 * Runs an external accounting program for one client, either to import documents or to export
 * lists, and turns the XML files it writes into calls to the REST service. Importing downloads a
 * data pack, runs the program three times (invoice, receipt, obligation), and later parses the
 * three per-type report files to mark each document as in accounting or in error. Exporting runs
 * the program once with a list code that writes one response file, <company id number>.xml, into
 * the export output directory. The matching check method must run afterwards, because it reads
 * that file, unmarshals it with JAXB and sends the list it holds to the REST service.
 */
package cz.quadero.taxguru.desktop.service;

import cz.quadero.taxguru.desktop.dto.DocumentClassification;
import cz.quadero.taxguru.desktop.dto.TaxAccountantDto;
import cz.quadero.taxguru.desktop.dto.TaxClientDto;
import cz.quadero.taxguru.desktop.dto.TaxDocumentDto;
import cz.quadero.taxguru.desktop.dto.request.TaxActivitySynchronizeRequest;
import cz.quadero.taxguru.desktop.dto.request.TaxCentreSynchronizeRequest;
import cz.quadero.taxguru.desktop.dto.request.TaxContractSynchronizeRequest;
import cz.quadero.taxguru.desktop.dto.request.TaxPreAccountingSynchronizeRequest;
import cz.quadero.taxguru.desktop.enums.MoneyImportType;
import cz.quadero.taxguru.desktop.enums.TaxAccountingType;
import cz.quadero.taxguru.desktop.enums.TaxDocumentType;
import cz.quadero.taxguru.desktop.enums.TaxSupportedSw;
import cz.quadero.taxguru.desktop.exception.CoreException;
import cz.quadero.taxguru.desktop.exception.CoreResponseFileNotFoundException;
import cz.quadero.taxguru.desktop.rest.TaxGuruRestClientService;
import cz.quadero.taxguru.desktop.utils.CipherUtils;

import generated.ErrorInfoType;
import generated.MessageType;
import generated.MoneyData;
import generated.ObjectFactory;
import generated.ReferenceType;
import generated.ReportType;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import version_2.documentresponse.DetailType;
import version_2.documentresponse.ImportDetailsType;
import version_2.type.StavType;

/**
 * Spring service holding no per-call state; every method works from the client's directories given
 * by AppDataService and the files written there by the external program.
 */
@Service
public class MoneyS3IntegrationService implements IntegrationService {

    private static final Logger log = LoggerFactory.getLogger(MoneyS3IntegrationService.class);

    /**
     * Key name that marks the document UUID, used both in a reference ID entry and as an element
     * name inside a message's data.
     */
    private static final String GUID = "GUID";
    /**
     * Status value in a report message that counts as a failed import for that document.
     */
    private static final String FATAL_ERROR = "FatalError";
    /**
     * The pre-accounting, activity and centre exports all use this same list code, so those three
     * exports run the same command line.
     */
    private static final String PRE_ACCOUNTING_EXPORT_FCE = "/fce_SEZNAMY";
    private static final String ACTIVITY_EXPORT_FCE = "/fce_SEZNAMY";
    private static final String CENTRE_EXPORT_FCE = "/fce_SEZNAMY";
    private static final String CONTRACT_EXPORT_FCE = "/fce_ZAK";

    @Autowired
    private TaxGuruRestClientService restClientService;

    @Autowired
    private AppDataService appDataService;

    /**
     * Key for CipherUtils.decrypt, used to decrypt the stored password before it is passed to the
     * program.
     */
    @Value("${taxguru.cipher.key}")
    private String cipherKey;


    /**
     * Returns true when at least one of the three import runs exits with code 0; I/O and
     * interruption failures become a CoreException.
     */
    @Override
    public boolean syncClient(TaxAccountantDto accountantDto, TaxClientDto clientDto, List<TaxDocumentDto> documentsToSync) {
        Path inputDirPath = this.appDataService.initImportInputDirectory(clientDto);
        Path outputDirPath = this.appDataService.initImportOutputDirectory(clientDto);

        // Deletes every regular file in the tree rooted at the input directory's parent, keeping
        // the directories, so files from an earlier run are gone before the new data pack is
        // downloaded.
        try (Stream<Path> walk = Files.walk(inputDirPath.getParent())) {
            walk.filter(Files::isRegularFile)
                    .map(Path::toFile)
                    .forEach(File::delete);
        } catch (IOException e) {
            throw new CoreException(e);
        }

        try {
            return syncClient(accountantDto, clientDto, inputDirPath, outputDirPath);
        } catch (IOException | InterruptedException e) {
            throw new CoreException(e);
        }
    }

    /**
     * Reads the export response file and forwards whichever pre-accounting lists it holds; returns
     * null when the file has neither list. The accounting type is only logged.
     */
    @Override
    public TaxPreAccountingSynchronizeRequest.TaxPreAccountingSynchronizeResults checkPreAccountingExportResponse(TaxAccountantDto accountantDto, TaxClientDto clientDto, TaxAccountingType accountingType) {
        log.info("Check pre-accounting export response for client {} and accounting type {}", clientDto.getId(), accountingType);

        // AtomicReference serves as a holder for the result, which may be set zero, one or two
        // times below.
        AtomicReference<TaxPreAccountingSynchronizeRequest.TaxPreAccountingSynchronizeResults> results = new AtomicReference<>();

        Path outputDirPath = this.appDataService.initExportOutputDirectory(clientDto);
        Path responseXmlPath = outputDirPath.resolve(clientDto.getCompany().getIdNumber() + ".xml");

        // A missing response file usually means the export step has not produced output yet; the
        // caller gets the specific CoreResponseFileNotFoundException, not a generic error.
        if (!responseXmlPath.toFile().exists()) {
            throw new CoreResponseFileNotFoundException(MessageFormat.format("Response file [{0}] does not exist!", responseXmlPath.toFile().getAbsolutePath()));
        }

        try {
            MoneyData moneyData = unmarshallResponsePackAsMoneyData(responseXmlPath.toFile());

            log.info("Response pack type: {}", moneyData);

            if (moneyData != null) {
                MoneyData.SeznamPredkontaci seznamPredkontaci = moneyData.getSeznamPredkontaci();
                if (seznamPredkontaci != null) {
                    // A list wrapper with no entries is skipped, so the REST service is only
                    // called when entries exist.
                    if (seznamPredkontaci.getPredkontace() != null) {
                        results.set(this.restClientService.exportMoneyPreAccounting(clientDto.getId(), seznamPredkontaci));
                    }
                }
                // If the file holds both list kinds, this second result replaces the first, so
                // only the DE result is returned.
                MoneyData.SeznamPredkontaciDE seznamPredkontaciDE = moneyData.getSeznamPredkontaciDE();
                if (seznamPredkontaciDE != null) {
                    if (seznamPredkontaciDE.getPredkontaceDE() != null) {
                        results.set(this.restClientService.exportMoneyPreAccountingDE(clientDto.getId(), seznamPredkontaciDE));
                    }
                }
            }
        } catch (JAXBException e) {
            throw new CoreException(e);
        }

        return results.get();
    }

    /**
     * Same flow as the pre-accounting check, applied to the activity list; returns null when the
     * file holds none.
     */
    @Override
    public TaxActivitySynchronizeRequest.TaxActivitySynchronizeResults checkActivityExportResponse(TaxAccountantDto accountantDto, TaxClientDto clientDto) {
        log.info("Check activity export response for client {}", clientDto.getId());

        AtomicReference<TaxActivitySynchronizeRequest.TaxActivitySynchronizeResults> results = new AtomicReference<>();

        Path outputDirPath = this.appDataService.initExportOutputDirectory(clientDto);
        Path responseXmlPath = outputDirPath.resolve(clientDto.getCompany().getIdNumber() + ".xml");

        if (!responseXmlPath.toFile().exists()) {
            throw new CoreResponseFileNotFoundException(MessageFormat.format("Response file [{0}] does not exist!", responseXmlPath.toFile().getAbsolutePath()));
        }

        try {
            MoneyData moneyData = unmarshallResponsePackAsMoneyData(responseXmlPath.toFile());

            log.info("Response pack type: {}", moneyData);

            if (moneyData != null) {
                MoneyData.SeznamCinnosti seznamCinnosti = moneyData.getSeznamCinnosti();
                if (seznamCinnosti != null) {
                    if (seznamCinnosti.getCinnost() != null) {
                        results.set(this.restClientService.exportMoneyActivity(clientDto.getId(), seznamCinnosti));
                    }
                }
            }
        } catch (JAXBException e) {
            throw new CoreException(e);
        }

        return results.get();
    }

    /**
     * Same flow for the centre list; a missing file throws, and a file without the list gives
     * null.
     */
    @Override
    public TaxCentreSynchronizeRequest.TaxCentreSynchronizeResults checkCentreExportResponse(TaxAccountantDto accountantDto, TaxClientDto clientDto) {
        log.info("Check activity export response for client {}", clientDto.getId());

        AtomicReference<TaxCentreSynchronizeRequest.TaxCentreSynchronizeResults> results = new AtomicReference<>();

        Path outputDirPath = this.appDataService.initExportOutputDirectory(clientDto);
        Path responseXmlPath = outputDirPath.resolve(clientDto.getCompany().getIdNumber() + ".xml");

        if (!responseXmlPath.toFile().exists()) {
            throw new CoreResponseFileNotFoundException(MessageFormat.format("Response file [{0}] does not exist!", responseXmlPath.toFile().getAbsolutePath()));
        }

        try {
            MoneyData moneyData = unmarshallResponsePackAsMoneyData(responseXmlPath.toFile());

            log.info("Response pack type: {}", moneyData);

            if (moneyData != null) {
                MoneyData.SeznamStredisek seznamStredisek = moneyData.getSeznamStredisek();
                if (seznamStredisek != null) {
                    if (seznamStredisek.getStredisko() != null) {
                        results.set(this.restClientService.exportMoneyCentre(clientDto.getId(), seznamStredisek));
                    }
                }
            }
        } catch (JAXBException e) {
            throw new CoreException(e);
        }

        return results.get();
    }

    /**
     * Same flow for the contract list, which the export with its own list code writes.
     */
    @Override
    public TaxContractSynchronizeRequest.TaxContractSynchronizeResults checkContractExportResponse(TaxAccountantDto accountantDto, TaxClientDto clientDto) {
        log.info("Check activity export response for client {}", clientDto.getId());

        AtomicReference<TaxContractSynchronizeRequest.TaxContractSynchronizeResults> results = new AtomicReference<>();

        Path outputDirPath = this.appDataService.initExportOutputDirectory(clientDto);
        Path responseXmlPath = outputDirPath.resolve(clientDto.getCompany().getIdNumber() + ".xml");

        if (!responseXmlPath.toFile().exists()) {
            throw new CoreResponseFileNotFoundException(MessageFormat.format("Response file [{0}] does not exist!", responseXmlPath.toFile().getAbsolutePath()));
        }

        try {
            MoneyData moneyData = unmarshallResponsePackAsMoneyData(responseXmlPath.toFile());

            log.info("Response pack type: {}", moneyData);

            if (moneyData != null) {
                MoneyData.SeznamZakazka seznamZakazka = moneyData.getSeznamZakazka();
                if (seznamZakazka != null) {
                    if (seznamZakazka.getZakazka() != null) {
                        results.set(this.restClientService.exportMoneyContract(clientDto.getId(), seznamZakazka));
                    }
                }
            }
        } catch (JAXBException e) {
            throw new CoreException(e);
        }

        return results.get();
    }

    /**
     * The accounting type is not passed on, so every pre-accounting export runs the same command
     * line.
     */
    @Override
    public boolean exportPreAccountingForClient(TaxAccountantDto accountantDto, TaxClientDto clientDto, TaxAccountingType accountingType) {
        return exportEntityForClient(accountantDto, clientDto, PRE_ACCOUNTING_EXPORT_FCE);
    }

    @Override
    public boolean exportActivityForClient(TaxAccountantDto accountantDto, TaxClientDto clientDto) {
        return exportEntityForClient(accountantDto, clientDto, ACTIVITY_EXPORT_FCE);
    }

    @Override
    public boolean exportCentreForClient(TaxAccountantDto accountantDto, TaxClientDto clientDto) {
        return exportEntityForClient(accountantDto, clientDto, CENTRE_EXPORT_FCE);
    }

    @Override
    public boolean exportContractForClient(TaxAccountantDto accountantDto, TaxClientDto clientDto) {
        return exportEntityForClient(accountantDto, clientDto, CONTRACT_EXPORT_FCE);
    }

    /**
     * Clears old export files, then runs the program once; a false result means a timeout or a
     * non-zero exit code.
     */
    private boolean exportEntityForClient(TaxAccountantDto accountantDto, TaxClientDto clientDto, String exportFce) {
        Path inputDirPath = this.appDataService.initExportInputDirectory(clientDto);
        Path outputDirPath = this.appDataService.initExportOutputDirectory(clientDto);

        try (Stream<Path> walk = Files.walk(inputDirPath.getParent())) {
            walk.filter(Files::isRegularFile)
                    .map(Path::toFile)
                    .forEach(File::delete);
        } catch (IOException e) {
            throw new CoreException(e);
        }

        try {
            return exportEntity(accountantDto, clientDto, inputDirPath, outputDirPath, exportFce);
        } catch (IOException | InterruptedException e) {
            throw new CoreException(e);
        }
    }

    /**
     * Builds and runs the export command. It writes its output to <id number>.xml in the output
     * directory, the file the check methods read later.
     */
    private boolean exportEntity(TaxAccountantDto accountantDto, TaxClientDto clientDto, Path inputDirPath, Path outputDirPath, String exportFce) throws IOException, InterruptedException {
        String idNumber = clientDto.getCompany().getIdNumber();
        Path outputReport = outputDirPath.resolve(idNumber + ".xml");

        // Read moneyPassword from property file
        String password = this.appDataService.getProperty("taxguru.security.moneys3.password");
        // Only a non-blank stored value is decrypted; if decryption throws, the password becomes
        // null and the password argument is left out.
        if (Strings.isNotBlank(password)) {
            try {
                password = CipherUtils.decrypt(this.cipherKey, password);
            } catch (Exception e) {
                password = null;
            }
        }

        ProcessBuilder processBuilder = new ProcessBuilder();
        // The list code is passed as its own argument; the id number and the report path are
        // joined directly to their prefixes, e.g. id 12345678 gives "/a:I12345678".
        ProcessBuilder command = processBuilder.command(
                accountantDto.getSoftwarePath(),
                "/a:I" + idNumber,
                "/eXXXML", exportFce,
                "/ff" + outputReport,
                "/ftD",
                "/fw-");
        // Added after the fixed arguments so the command list stays mutable; command() returns the
        // builder's live list.
        if (password != null) {
            command.command().add("/p" + password);
        }

        // If unit path is set than add unit path as argument
        String unitPath = clientDto.getUnitPath();
        if (unitPath != null) {
            command.command().add("/r:R" + unitPath);
        }

        // Password argument is masked in the log
        log.info("Running command: {}", command.command().stream()
                .map(arg -> arg.startsWith("/p") ? "/p***" : arg)
                .toList());
        Process process = command.start();
        // A process still running after 60 seconds is stopped. Only an exit code of 0 counts as
        // success.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            return false;
        }

        return process.exitValue() == 0;
    }

    /**
     * Downloads the client's data pack and feeds the same file to three import runs, one per
     * document kind.
     */
    private boolean syncClient(TaxAccountantDto accountantDto, TaxClientDto clientDto, Path inputDirPath, Path outputDirPath) throws IOException, InterruptedException {
        String idNumber = clientDto.getCompany().getIdNumber();
        // The pack is named after the company id number, e.g. 12345678.xml, in the import input
        // directory.
        Path dataPackXmlPath = inputDirPath.resolve(idNumber + ".xml");
        this.restClientService.downloadDocuments(clientDto, dataPackXmlPath, TaxSupportedSw.MONEYS3, null);
        // An empty download means nothing to import, so no program run is started and the sync
        // reports false.
        if (Files.size(dataPackXmlPath) == 0) {
            return false;
        }

        try {
            // All three imports run before the results are combined, so a failed invoice import
            // does not stop the receipt and obligation imports.
            boolean invoice = importDocuments(MoneyImportType.INVOICE, dataPackXmlPath, outputDirPath, accountantDto, clientDto);
            boolean receipt = importDocuments(MoneyImportType.RECEIPT, dataPackXmlPath, outputDirPath, accountantDto, clientDto);
            boolean obligation = importDocuments(MoneyImportType.OBLIGATION, dataPackXmlPath, outputDirPath, accountantDto, clientDto);

            // Any successful run makes the sync count as done; e.g. invoice false, receipt true,
            // obligation false gives true.
            return invoice || receipt || obligation;
        } catch (Exception e) {
            log.error(e.getMessage());
            throw e;
        }
    }

    /**
     * Gives each import type its own report file, so the three runs do not overwrite each other;
     * e.g. id 12345678 with RECEIPT gives 12345678-receipt.xml.
     */
    private Path getOutputReportName(Path outputDirPath, MoneyImportType moneyImportType, String idNumber) {
        switch (moneyImportType) {
            case INVOICE -> {
                return outputDirPath.resolve(idNumber + "-invoice.xml");
            }
            case RECEIPT -> {
                return outputDirPath.resolve(idNumber + "-receipt.xml");
            }
            case OBLIGATION -> {
                return outputDirPath.resolve(idNumber + "-obligation.xml");
            }
        }
        return null;
    }

    /**
     * Runs one import of the data pack, restricted to the document kind chosen by the import code,
     * and writes the program's report to the per-type report path.
     */
    private boolean importDocuments(MoneyImportType importType, Path dataPackXmlPath, Path outputDirPath, TaxAccountantDto accountantDto, TaxClientDto clientDto) throws IOException, InterruptedException {
        // Read moneyPassword from property file
        String password = this.appDataService.getProperty("taxguru.security.moneys3.password");
        if (Strings.isNotBlank(password)) {
            try {
                password = CipherUtils.decrypt(this.cipherKey, password);
            } catch (Exception e) {
                password = null;
            }
        }

        // Each import type picks its own import code, so the shared data pack is processed three
        // times, one document kind per run.
        String fce = null;
        switch (importType) {
            case INVOICE -> fce = "/fci_FP+FV";
            case RECEIPT -> fce = "/fci_PD";
            case OBLIGATION -> fce = "/fci_PH+ZV";
        }

        String idNumber = clientDto.getCompany().getIdNumber();
        ProcessBuilder processBuilder = new ProcessBuilder();
        // Unlike the export, the data pack goes in with "/ff" and the per-type report path with
        // "/fr"; checkResponse later reads that report.
        ProcessBuilder command = processBuilder.command(
                accountantDto.getSoftwarePath(),
                "/a:I" + idNumber,
                "/eXXXML", fce,
                "/ff" + dataPackXmlPath,
                "/fr" + getOutputReportName(outputDirPath, importType, idNumber),
                "/ftD",
                "/fw-");
        if (password != null) {
            command.command().add("/p" + password);
        }
        // If unit path is set than add unit path as argument
        String unitPath = clientDto.getUnitPath();
        if (unitPath != null) {
            command.command().add("/r:R" + unitPath);
        }

        // Password argument is masked in the log
        log.info("Running command: {}", command.command().stream()
                .map(arg -> arg.startsWith("/p") ? "/p***" : arg)
                .toList());
        Process process = command.start();
        // A process still running after 60 seconds is stopped. Only an exit code of 0 counts as
        // success.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            return false;
        }

        return process.exitValue() == 0;
    }

    /**
     * Left list holds document ids confirmed as in accounting, right list holds ids that failed;
     * the three reports are read in the same order as the imports ran.
     */
    @Override
    public Pair<List<UUID>, List<UUID>> checkResponse(TaxAccountantDto accountantDto, TaxClientDto clientDto, List<TaxDocumentDto> documentsToSync) {
        // Both lists start empty and are filled in place by the private overload; its return value
        // is not used here.
        Pair<List<UUID>, List<UUID>> results = Pair.of(new ArrayList<>(), new ArrayList<>());
        Path outputDirPath = this.appDataService.initImportOutputDirectory(clientDto);

        checkResponse(clientDto, results, outputDirPath, MoneyImportType.INVOICE, documentsToSync);
        checkResponse(clientDto, results, outputDirPath, MoneyImportType.RECEIPT, documentsToSync);
        checkResponse(clientDto, results, outputDirPath, MoneyImportType.OBLIGATION, documentsToSync);

        return results;
    }

    /**
     * Parses one per-type report, reports each document's outcome to the REST service, and appends
     * the id to the left (success) or right (error) list of the shared pair.
     */
    private Pair<List<UUID>, List<UUID>> checkResponse(TaxClientDto clientDto, Pair<List<UUID>, List<UUID>> results, Path outputDirPath, MoneyImportType moneyImportType, List<TaxDocumentDto> documentsToSync) {
        // Holds only the failures from this one report, so the documentsToSync pass below skips
        // documents that failed in this same run.
        Set<UUID> errorDocumentIds = new HashSet<>();

        String idNumber = clientDto.getCompany().getIdNumber();
        Path responseXmlPath = getOutputReportName(outputDirPath, moneyImportType, idNumber);
        // No report means the program did not produce one for this run; the pair is returned
        // unchanged and nothing is reported.
        if (!responseXmlPath.toFile().exists()) {
            log.info("Response file [{}] not found. For MoneyS3 it means that client does not exist in MoneyS3.", responseXmlPath.toFile());
            return results;
        }

        try {
            ReportType reportType = unmarshallResponsePack(responseXmlPath.toFile());
            if (reportType != null) {
                // Messages from all four report lists are handled the same way, whatever the
                // import type.
                List<MessageType> messageTypes = new ArrayList<>();

                ReportType.SeznamFaktPrij seznamFaktPrij = reportType.getSeznamFaktPrij();
                if (seznamFaktPrij != null) {
                    messageTypes.addAll(seznamFaktPrij.getFaktPrij());
                }

                ReportType.SeznamPokDokl seznamPokDokl = reportType.getSeznamPokDokl();
                if (seznamPokDokl != null) {
                    messageTypes.addAll(seznamPokDokl.getPokDokl());
                }

                ReportType.SeznamBankUctuPokladen seznamBankUctuPokladen = reportType.getSeznamBankUctuPokladen();
                if (seznamBankUctuPokladen != null) {
                    messageTypes.addAll(seznamBankUctuPokladen.getBankUcetPokladna());
                }

                ReportType.SeznamZavazku seznamZavazku = reportType.getSeznamZavazku();
                if (seznamZavazku != null) {
                    messageTypes.addAll(seznamZavazku.getZavazek());
                }

                messageTypes.forEach(messageType -> {
                    // A fatal message marks the document as an error using the last error info
                    // entry; with no entries, code 0 and an empty description are sent.
                    if (FATAL_ERROR.equals(messageType.getStatus())) {
                        UUID documentId = getDocumentId(messageType);
                        errorDocumentIds.add(documentId);

                        List<ErrorInfoType> errorInfos = messageType.getErrorInfo();

                        String errorDescription = "";
                        int errorCode = 0;
                        if (errorInfos != null && !errorInfos.isEmpty()) {
                            ErrorInfoType errorInfo = errorInfos.get(errorInfos.size() - 1);
                            if (errorInfo != null) {
                                errorDescription = errorInfo.getErrorDescription();
                                // The error code arrives as text and must parse as an int; e.g.
                                // "12" becomes errno 12 in the import detail.
                                errorCode = Integer.parseInt(errorInfo.getErrorCode());
                            }
                        }

                        ImportDetailsType importDetail = createImportDetail(errorCode, errorDescription);
                        this.restClientService.documentErrorInAccounting(documentId, importDetail);

                        results.getRight().add(documentId);
                    } else {
                        // For receipts and obligations, non-fatal messages are not used to mark
                        // success; the return only ends this lambda call, and the documentsToSync
                        // pass below marks those documents instead.
                        if (MoneyImportType.RECEIPT == moneyImportType || MoneyImportType.OBLIGATION == moneyImportType) {
                            return;
                        }

                        UUID documentId = getDocumentId(messageType);
                        this.restClientService.documentInAccounting(documentId);

                        results.getLeft().add(documentId);
                    }
                });

                // Receipt success is taken from the document list: this client's documents that
                // are RECEIPT type but not OTHER_OBLIGATIONS, or are classified EXPENSE_RECEIPT,
                // minus those that failed in this report.
                if (MoneyImportType.RECEIPT == moneyImportType) {
                    documentsToSync.stream()
                            .filter(documentDto -> documentDto.getOwner().getId().equals(clientDto.getId()))
                            .filter(documentDto -> (documentDto.getType() == TaxDocumentType.RECEIPT && DocumentClassification.OTHER_OBLIGATIONS != documentDto.getClassification())
                                    || DocumentClassification.EXPENSE_RECEIPT == documentDto.getClassification())
                            .filter(documentDto -> !errorDocumentIds.contains(documentDto.getId()))
                            .forEach(documentDto -> {
                                this.restClientService.documentInAccounting(documentDto.getId());
                                results.getLeft().add(documentDto.getId());
                            });
                }

                // Obligation success covers this client's documents classified OTHER_OBLIGATIONS
                // that did not fail in this report; the two classification filters split receipts
                // from obligations.
                if (MoneyImportType.OBLIGATION == moneyImportType) {
                    documentsToSync.stream()
                            .filter(documentDto -> documentDto.getOwner().getId().equals(clientDto.getId()))
                            .filter(documentDto -> DocumentClassification.OTHER_OBLIGATIONS == documentDto.getClassification())
                            .filter(documentDto -> !errorDocumentIds.contains(documentDto.getId()))
                            .forEach(documentDto -> {
                                this.restClientService.documentInAccounting(documentDto.getId());
                                results.getLeft().add(documentDto.getId());
                            });
                }
            }
        } catch (JAXBException e) {
            throw new CoreException(e);
        }

        // Results reach the caller only through the mutated pair, not through this return value.
        return null;
    }

    /**
     * Finds the document UUID first in the message reference, then in the message data, and
     * returns null if neither holds it.
     */
    private static UUID getDocumentId(MessageType messageType) {
        ReferenceType reference = messageType.getReference();
        if (reference != null) {
            List<ReferenceType.ID> ids = reference.getID();
            if (ids != null) {
                // When an ID list is present, it must contain a non-empty GUID entry; otherwise
                // orElseThrow throws NoSuchElementException instead of falling through to the data
                // element.
                ReferenceType.ID referenceGUID = ids.stream()
                        .filter(id -> GUID.equals(id.getKeyName()) && !StringUtils.isEmpty(id.getValue()))
                        .findFirst().orElseThrow();
                return UUID.fromString(referenceGUID.getValue());
            }
        }
        // Fallback for messages without a reference: the data element's first child must be named
        // PokDokl, and its child elements are scanned for one named GUID.
        if (messageType.getData() instanceof Element dataElement) {
            Node node = dataElement.getFirstChild();
            if (node != null && "PokDokl".equals(node.getNodeName())) {
                node = node.getFirstChild();
                // Walks siblings until a node named GUID is found; the text of that node's first
                // child is parsed as the UUID.
                while (node != null && !GUID.equals(node.getNodeName())) {
                    node = node.getNextSibling();
                }
                if (node != null) {
                    return UUID.fromString(node.getFirstChild().getNodeValue());
                }
            }
        }
        // A null id is still added to the lists and passed to the REST calls by the callers.
        return null;
    }

    /**
     * Report files arrive wrapped in a JAXBElement, so the value is unwrapped and cast; a
     * non-report root fails with ClassCastException.
     */
    private ReportType unmarshallResponsePack(File responsePack) throws JAXBException {
        if (responsePack != null) {
            JAXBContext context = JAXBContext.newInstance(ObjectFactory.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            // A JAXBContext is built on every call from the generated ObjectFactory, which covers
            // both report and list types.
            JAXBElement jaxbElement = (JAXBElement) unmarshaller.unmarshal(responsePack);
            return (ReportType) jaxbElement.getValue();
        }
        return null;
    }

    /**
     * Export responses have MoneyData as their root element, so the unmarshalled object is cast
     * directly without unwrapping.
     */
    private MoneyData unmarshallResponsePackAsMoneyData(File responsePack) throws JAXBException {
        if (responsePack != null) {
            JAXBContext context = JAXBContext.newInstance(ObjectFactory.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            return (MoneyData) unmarshaller.unmarshal(responsePack);
        }
        return null;
    }

    /**
     * Wraps one error in the import details format the REST call expects: state ERROR, the numeric
     * code as a BigInteger errno, and the description as note.
     */
    private ImportDetailsType createImportDetail(int errorCode, String errorDescription) {
        ImportDetailsType importDetailsType = new ImportDetailsType();

        DetailType detailType = new DetailType();
        detailType.setState(StavType.ERROR);
        detailType.setErrno(BigInteger.valueOf(errorCode));
        detailType.setNote(errorDescription);
        importDetailsType.getDetail().add(detailType);

        return importDetailsType;
    }

}
