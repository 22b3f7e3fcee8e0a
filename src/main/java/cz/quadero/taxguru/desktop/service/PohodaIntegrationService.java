/*
 * Runs an external accounting program in its command-line XML mode for one client at a time, then
 * reads the XML response it leaves behind and reports the outcome to the REST service. syncClient
 * downloads the client's data pack, writes an import ini and starts the program. checkResponse
 * must run afterwards: it parses the response file and reports each document as accepted or
 * rejected. exportPreAccountingForClient and checkPreAccountingExportResponse form the same
 * two-step pair for exporting pre-accounting lists. Both pairs find their files through the input
 * and output directories that AppDataService creates for the client, named after the company
 * identification number.
 */
package cz.quadero.taxguru.desktop.service;

import cz.quadero.taxguru.desktop.TaxGuruDesktop;
import cz.quadero.taxguru.desktop.dto.TaxAccountantDto;
import cz.quadero.taxguru.desktop.dto.TaxClientDto;
import cz.quadero.taxguru.desktop.dto.TaxDocumentDto;
import cz.quadero.taxguru.desktop.dto.request.TaxActivitySynchronizeRequest;
import cz.quadero.taxguru.desktop.dto.request.TaxCentreSynchronizeRequest;
import cz.quadero.taxguru.desktop.dto.request.TaxContractSynchronizeRequest;
import cz.quadero.taxguru.desktop.dto.request.TaxPreAccountingSynchronizeRequest;
import cz.quadero.taxguru.desktop.enums.TaxAccountingType;
import cz.quadero.taxguru.desktop.exception.CoreException;
import cz.quadero.taxguru.desktop.exception.CoreResponseFileNotFoundException;
import cz.quadero.taxguru.desktop.rest.TaxGuruRestClientService;
import cz.quadero.taxguru.desktop.utils.CipherUtils;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

import version_2.documentresponse.DetailType;
import version_2.documentresponse.DocumentResponseType;
import version_2.documentresponse.ImportDetailsType;
import version_2.invoice.InvoiceResponseType;
import version_2.invoice.ObjectFactory;
import version_2.list.ListAccountingDoubleEntryType;
import version_2.list.ListAccountingSingleEntryType;
import version_2.response.ResponsePackItemType;
import version_2.response.ResponsePackType;
import version_2.type.StavType;
import version_2.type.StavType2;
import version_2.voucher.VoucherResponseType;

@Service
public class PohodaIntegrationService implements IntegrationService {

    private static final Logger log = LoggerFactory.getLogger(PohodaIntegrationService.class);

    /**
     * Request templates on the classpath under template/, chosen by accounting type in
     * exportPreAccountingForClient. The chosen name is also the file name the filled request is
     * saved under in the export input directory.
     */
    private static final String EXPORT_PREACCOUNTING_REQUEST_DOUBLE_ACCOUNTING_TEMPLATE = "export_preaccounting_double_accounting_request.xml";
    private static final String EXPORT_PREACCOUNTING_REQUEST_SINGLE_ACCOUNTING_TEMPLATE = "export_preaccounting_single_accounting_request.xml";

    /**
     * Classpath ini template for the export run. Its {{input-xml}}, {{response-xml}} and
     * {{database-name}} placeholders are filled for each client.
     */
    private static final String XML_EXPORT_TEMPLATE_INI = "xml_export_template.ini";

    /**
     * Name of the filled export ini. It is written in the parent of the export input directory and
     * passed as the last argument of the export command.
     */
    private static final String XML_EXPORT_INI = "xml_export.ini";

    @Autowired
    private TaxGuruRestClientService restClientService;

    @Autowired
    private AppDataService appDataService;

    /**
     * Key passed to CipherUtils.decrypt for the stored program password before that password goes
     * on the command line.
     */
    @Value("${taxguru.cipher.key}")
    private String cipherKey;

    /**
     * Shown instead of an item's own error note when checkPreAccountingExportResponse finds
     * WRONG_ACCOUNTING_TYPE_ORIGINAL_MESSAGE inside that note.
     */
    private static final String WRONG_ACCOUNTING_TYPE_NEW_MESSAGE = "Chybný typ účetnictví pro tento export.";
    private static final String WRONG_ACCOUNTING_TYPE_ORIGINAL_MESSAGE = "nepoužívá u zvoleného typu";

    /**
     * Returns false only when the downloaded data pack is empty. Otherwise it returns true once
     * the program has been started. I/O failures and interruption are rethrown as CoreException.
     */
    @Override
    public boolean syncClient(final TaxAccountantDto accountantDto,
                              final TaxClientDto clientDto,
                              final List<TaxDocumentDto> documentsToSync) {
        final Path inputDirPath = appDataService.initImportInputDirectory(clientDto);

        final Path outputDirPath = appDataService.initImportOutputDirectory(clientDto);

        // Deletes every regular file at any depth under the parent of the input directory, so that
        // no file from an earlier run is read again. Directories stay in place, and the result of
        // each delete is ignored, so a file that cannot be deleted stays where it is without any
        // error.
        try (final Stream<Path> walk = Files.walk(inputDirPath.getParent())) {

            walk.filter(Files::isRegularFile)
                    .map(Path::toFile)
                    .forEach(File::delete);

            // The file is named after the company identification number. checkResponse looks for a
            // response with the same name in the output directory.
            final Path dataPackXmlPath = inputDirPath.resolve(clientDto.getCompany().getIdNumber() + ".xml");
            restClientService.downloadDocuments(clientDto, dataPackXmlPath, accountantDto.getSoftwareName(), null);

            // An empty download means there is nothing to import. The method returns before any
            // ini is written or any program is started.
            if (Files.size(dataPackXmlPath) == 0) {
                return false;
            }

            // Spring's Assert throws IllegalArgumentException, which the IOException catch below
            // does not cover. A missing template therefore propagates without being wrapped in
            // CoreException.
            final InputStream resourceAsStream = TaxGuruDesktop.class.getResourceAsStream("template/xml_import_template.ini");
            Assert.notNull(resourceAsStream, "Template file not found.");

            // Joining the lines with "\n" drops the final line break and turns CRLF line endings
            // into LF.
            String templateContent = new BufferedReader(new InputStreamReader(resourceAsStream, StandardCharsets.UTF_8))
                    .lines()
                    .collect(Collectors.joining("\n"));
            resourceAsStream.close();
            // String.replace substitutes every occurrence of a placeholder, not just the first.
            templateContent = templateContent.replace("{{input-dir}}", inputDirPath.toString());
            templateContent = templateContent.replace("{{output-dir}}", outputDirPath.toString());
            templateContent = templateContent.replace("{{database-name}}", clientDto.getUnitPath());

            // Files.writeString with default options creates the file or truncates it, so each run
            // replaces the previous ini.
            final Path initPath = Files.writeString(inputDirPath.getParent().resolve("xml_imp.ini"), templateContent);

            // Credential fallback: a blank stored password is not decrypted, a password that fails
            // to decrypt becomes null and then empty, and a blank username becomes Admin. For
            // example, an empty username with an undecryptable password produces the arguments
            // Admin and "".
            String username = appDataService.getProperty("taxguru.security.pohoda.username");
            String password = appDataService.getProperty("taxguru.security.pohoda.password");
            if (Strings.isNotBlank(password)) {
                try {
                    password = CipherUtils.decrypt(cipherKey, password);
                } catch (Exception e) {
                    password = null;
                }
            }
            if (Strings.isBlank(username)) {
                username = "Admin";
            }
            if (password == null) {
                password = "";
            }

            final ProcessBuilder processBuilder = new ProcessBuilder();
            // Argument order is program path, the /XML switch, username, password, ini path.
            // ProcessBuilder passes each element as its own argument, so spaces in the paths do
            // not split them.
            final ProcessBuilder command = processBuilder.command(accountantDto.getSoftwarePath(),
                    "/XML", username, password, initPath.toString());
            // the password is masked in the log
            log.info("Running command: [{}, /XML, {}, *****, {}]", accountantDto.getSoftwarePath(), username, initPath);
            final Process exec = command.start();
            // Waits at most 60 seconds, then stops the program. True means the program was
            // started, not that it finished, so the response file may not exist when it is
            // checked.
            if (!exec.waitFor(60, TimeUnit.SECONDS)) {
                // destroyForcibly only requests termination and does not wait for the process to
                // end.
                exec.destroyForcibly();
            }

            return true;
        } catch (IOException | InterruptedException e) {
            // InterruptedException is wrapped here together with I/O errors.
            throw new CoreException(e);
        }
    }

    /**
     * Follows the same run sequence as syncClient, but it writes a request XML in place of a
     * downloaded data pack and returns true on every path that does not throw.
     */
    @Override
    public boolean exportPreAccountingForClient(final TaxAccountantDto accountantDto,
                                                final TaxClientDto clientDto,
                                                final TaxAccountingType accountingType) {
        final Path inputDirPath = appDataService.initExportInputDirectory(clientDto);

        final Path outputDirPath = appDataService.initExportOutputDirectory(clientDto);

        try (final Stream<Path> walk = Files.walk(inputDirPath.getParent())) {

            walk.filter(Files::isRegularFile)
                    .map(Path::toFile)
                    .forEach(File::delete);

            // checkPreAccountingExportResponse reads the program's output from this same path in
            // the export output directory.
            final Path dataPackXmlExportPath = outputDirPath.resolve(clientDto.getCompany().getIdNumber() + ".xml");

            // Any value other than DOUBLE_ENTRY_ACCOUNTING, including null, selects the
            // single-entry template.
            String templateFileName = EXPORT_PREACCOUNTING_REQUEST_SINGLE_ACCOUNTING_TEMPLATE;
            if (TaxAccountingType.DOUBLE_ENTRY_ACCOUNTING == accountingType) {
                templateFileName = EXPORT_PREACCOUNTING_REQUEST_DOUBLE_ACCOUNTING_TEMPLATE;
            }

            final InputStream exportRequestTemplate = TaxGuruDesktop.class.getResourceAsStream("template/" + templateFileName);
            Assert.notNull(exportRequestTemplate, "Template file not found.");
            String requestTemplateContent = new BufferedReader(new InputStreamReader(exportRequestTemplate, StandardCharsets.UTF_8))
                    .lines()
                    .collect(Collectors.joining("\n"));
            exportRequestTemplate.close();
            // The company identification number is put into the request, so the program exports
            // lists for that company only.
            requestTemplateContent = requestTemplateContent.replace("{{ico}}", clientDto.getCompany().getIdNumber());

            // The filled request is saved in the input directory under the template's own file
            // name, and its path goes into the ini as {{input-xml}}.
            final Path exportRequestXmlPath = Files.writeString(inputDirPath.resolve(templateFileName), requestTemplateContent);

            final InputStream resourceAsStream = TaxGuruDesktop.class.getResourceAsStream("template/" + XML_EXPORT_TEMPLATE_INI);
            Assert.notNull(resourceAsStream, "Template file not found.");

            String templateContent = new BufferedReader(new InputStreamReader(resourceAsStream, StandardCharsets.UTF_8))
                    .lines()
                    .collect(Collectors.joining("\n"));
            resourceAsStream.close();
            templateContent = templateContent.replace("{{input-xml}}", exportRequestXmlPath.toString());
            templateContent = templateContent.replace("{{response-xml}}", dataPackXmlExportPath.toString());
            templateContent = templateContent.replace("{{database-name}}", clientDto.getUnitPath());

            final Path initPath = Files.writeString(inputDirPath.getParent().resolve(XML_EXPORT_INI), templateContent);

            // Same credential fallback as in syncClient: blank username becomes Admin, and an
            // undecryptable or missing password becomes empty.
            String username = appDataService.getProperty("taxguru.security.pohoda.username");
            String password = appDataService.getProperty("taxguru.security.pohoda.password");
            if (Strings.isNotBlank(password)) {
                try {
                    password = CipherUtils.decrypt(cipherKey, password);
                } catch (Exception e) {
                    password = null;
                }
            }
            if (Strings.isBlank(username)) {
                username = "Admin";
            }
            if (password == null) {
                password = "";
            }

            final ProcessBuilder processBuilder = new ProcessBuilder();
            final ProcessBuilder command = processBuilder.command(accountantDto.getSoftwarePath(),
                    "/XML", username, password, initPath.toString());
            // the password is masked in the log
            log.info("Running export command: [{}, /XML, {}, *****, {}]", accountantDto.getSoftwarePath(), username, initPath);
            final Process exec = command.start();
            // As in syncClient, the program is stopped after 60 seconds and true is returned
            // whether or not it has finished.
            if (!exec.waitFor(60, TimeUnit.SECONDS)) {
                exec.destroyForcibly();
            }

            return true;
        } catch (IOException | InterruptedException e) {
            throw new CoreException(e);
        }
    }

    /**
     * Activity, centre and contract exports, and their response checks further down, are not
     * supported by this integration and always throw UnsupportedOperationException.
     */
    @Override
    public boolean exportActivityForClient(TaxAccountantDto accountantDto, TaxClientDto clientDto) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public boolean exportCentreForClient(TaxAccountantDto accountantDto, TaxClientDto clientDto) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public boolean exportContractForClient(TaxAccountantDto accountantDto, TaxClientDto clientDto) {
        throw new UnsupportedOperationException("Not supported!");
    }

    /**
     * Returns a pair of document ids: the left list holds accepted documents, the right list holds
     * rejected ones. Every document is also reported to the REST service as it is classified.
     */
    @Override
    public Pair<List<UUID>, List<UUID>> checkResponse(final TaxAccountantDto accountantDto,
                                                      final TaxClientDto clientDto,
                                                      final List<TaxDocumentDto> documentsToSync) {
        final Pair<List<UUID>, List<UUID>> results = Pair.of(new ArrayList<>(), new ArrayList<>());

        final Path outputDirPath = appDataService.initImportOutputDirectory(clientDto);

        final Path responseXmlPath = outputDirPath.resolve(clientDto.getCompany().getIdNumber() + ".xml");
        // The response file must already exist from the program run that syncClient started.
        // Because that run may have been stopped after 60 seconds, a missing file is reported with
        // its own exception type.
        if (!responseXmlPath.toFile().exists()) {
            throw new CoreResponseFileNotFoundException(
                    MessageFormat.format("Response file [{0}] does not exist!", responseXmlPath.toFile().getAbsolutePath()));
        }

        try {
            final ResponsePackType responsePackType = unmarshallResponsePack(responseXmlPath.toFile());
            // A null pack, or one whose ico differs from the client's identification number,
            // yields two empty lists and makes no REST calls.
            if (responsePackType != null && clientDto.getCompany().getIdNumber().equals(responsePackType.getIco())) {
                responsePackType.getResponsePackItem().forEach(responsePackItem -> {
                    // When the whole item failed, the program's note is sent in a single
                    // synthesized error detail. This happens because no per-document import
                    // details are available in that case.
                    if (StavType2.ERROR == responsePackItem.getState()) {
                        restClientService.documentErrorInAccounting(UUID.fromString(responsePackItem.getId())
                                , responsePackItemToImportDetail(responsePackItem));
                        results.getRight().add(UUID.fromString(responsePackItem.getId()));
                        // Returning here skips the invoice and voucher checks for a failed item,
                        // so its id is added only once.
                        return;
                    }

                    // Both checks run on the same item. Each matching response element adds the
                    // item's id, so an item carrying several such elements puts its id in a list
                    // more than once. UUID.fromString throws if the item id is not a UUID.
                    checkInvoiceResponseItem(results, responsePackItem);

                    checkVoucherResponseItem(results, responsePackItem);
                });
            }

            return results;
        } catch (JAXBException e) {
            throw new CoreException(e);
        }
    }

    /**
     * Throws CoreException on a pack-level error or on the first failed item. Otherwise it returns
     * the result of the REST export for the last item. The result is null when no item held a list
     * whose state is OK.
     */
    @Override
    public TaxPreAccountingSynchronizeRequest.TaxPreAccountingSynchronizeResults checkPreAccountingExportResponse(final TaxAccountantDto accountantDto,
                                                                               final TaxClientDto clientDto,
                                                                               final TaxAccountingType accountingType) {
        log.info("Check pre-accounting export response for client {} and accounting type {}", clientDto.getId(), accountingType);
        // The holder lets the lambda below store a value. Each item overwrites it, so only the
        // last item's result survives.
        final AtomicReference<TaxPreAccountingSynchronizeRequest.TaxPreAccountingSynchronizeResults> results = new AtomicReference<>();

        final Path outputDirPath = appDataService.initExportOutputDirectory(clientDto);

        final Path responseXmlPath = outputDirPath.resolve(clientDto.getCompany().getIdNumber() + ".xml");
        if (!responseXmlPath.toFile().exists()) {
            throw new CoreResponseFileNotFoundException(
                    MessageFormat.format("Response file [{0}] does not exist!", responseXmlPath.toFile().getAbsolutePath()));
        }

        try {
            final ResponsePackType responsePackType = unmarshallResponsePack(responseXmlPath.toFile());
            log.info("Response pack type: {}", responsePackType);
            if (responsePackType != null) {
                // A failed pack stops processing before any item is exported, and its note becomes
                // the exception message.
                if (StavType2.ERROR == responsePackType.getState()) {
                    throw new CoreException(responsePackType.getNote());
                }

                responsePackType.getResponsePackItem().forEach(responsePackItem -> {
                    if (StavType2.ERROR == responsePackItem.getState()) {
                        // The null check matters because items without a note skip the
                        // substitution and throw with a null message.
                        if (responsePackItem.getNote() != null && responsePackItem.getNote().contains(WRONG_ACCOUNTING_TYPE_ORIGINAL_MESSAGE)) {
                            throw new CoreException(WRONG_ACCOUNTING_TYPE_NEW_MESSAGE);
                        }

                        throw new CoreException(responsePackItem.getNote());
                    }

                    // An item with no list in OK state stores null here, which also replaces any
                    // result set by an earlier item.
                    results.set(exportPreAccountingsForClient(responsePackItem, clientDto.getId()));
                });
            }
        } catch (JAXBException e) {
            throw new CoreException(e);
        }

        return results.get();
    }

    @Override
    public TaxActivitySynchronizeRequest.TaxActivitySynchronizeResults checkActivityExportResponse(TaxAccountantDto accountantDto, TaxClientDto clientDto) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public TaxCentreSynchronizeRequest.TaxCentreSynchronizeResults checkCentreExportResponse(TaxAccountantDto accountantDto, TaxClientDto clientDto) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public TaxContractSynchronizeRequest.TaxContractSynchronizeResults checkContractExportResponse(TaxAccountantDto accountantDto, TaxClientDto clientDto) {
        throw new UnsupportedOperationException("Not supported!");
    }

    /**
     * Adds the item id to the left list and reports it to the REST service when an invoice
     * response is OK. Any other state goes to the right list together with the invoice's own
     * import details.
     */
    private void checkInvoiceResponseItem(final Pair<List<UUID>, List<UUID>> results,
                                          final ResponsePackItemType responsePackItem) {
        responsePackItem.getContent()
                .stream()
                .filter(jaxbElement -> jaxbElement.getValue() instanceof InvoiceResponseType)
                .forEach(jaxbElement -> {
                    final InvoiceResponseType invoiceResponseType = (InvoiceResponseType) jaxbElement.getValue();
                    if (StavType2.OK == invoiceResponseType.getState()) {
                        restClientService.documentInAccounting(UUID.fromString(responsePackItem.getId()));
                        results.getLeft().add(UUID.fromString(responsePackItem.getId()));
                    } else {
                        restClientService.documentErrorInAccounting(UUID.fromString(responsePackItem.getId())
                                , invoiceResponseType.getImportDetails());
                        results.getRight().add(UUID.fromString(responsePackItem.getId()));
                    }
                });
    }

    /**
     * Sends each single-entry or double-entry list whose state is OK to the matching REST export.
     * If an item holds several such lists, the last REST result wins. The method returns null when
     * none qualify.
     */
    private TaxPreAccountingSynchronizeRequest.TaxPreAccountingSynchronizeResults exportPreAccountingsForClient(final ResponsePackItemType responsePackItem,
                                                                             final UUID clientId) {
        log.info("Export response pack item {} for client {}", responsePackItem, clientId);
        final AtomicReference<TaxPreAccountingSynchronizeRequest.TaxPreAccountingSynchronizeResults> results = new AtomicReference<>();

        responsePackItem.getContent()
                .forEach(jaxbElement -> {
                    // Lists whose state is not OK, and all other content types, are skipped
                    // silently.
                    if (jaxbElement.getValue() instanceof ListAccountingSingleEntryType entry) {

                        if (StavType2.OK == entry.getState()) {
                            results.set(restClientService.exportSinglePreAccountings(clientId, entry));
                            log.info("Results: {}", results.get());
                        }
                    } else if (jaxbElement.getValue() instanceof ListAccountingDoubleEntryType entry) {
                        if (StavType2.OK == entry.getState()) {
                            results.set(restClientService.exportDoublePreAccountings(clientId, entry));
                        }
                    }
                });

        return results.get();
    }


    /**
     * Works the same way as checkInvoiceResponseItem, but for voucher responses.
     */
    private void checkVoucherResponseItem(final Pair<List<UUID>, List<UUID>> results,
                                          final ResponsePackItemType responsePackItem) {
        responsePackItem.getContent()
                .stream()
                .filter(jaxbElement -> jaxbElement.getValue() instanceof VoucherResponseType)
                .forEach(jaxbElement -> {
                    final VoucherResponseType voucherResponseType = (VoucherResponseType) jaxbElement.getValue();

                    if (StavType2.OK == voucherResponseType.getState()) {
                        restClientService.documentInAccounting(UUID.fromString(responsePackItem.getId()));
                        results.getLeft().add(UUID.fromString(responsePackItem.getId()));
                    } else {
                        restClientService.documentErrorInAccounting(UUID.fromString(responsePackItem.getId()),
                                voucherResponseType.getImportDetails());
                        results.getRight().add(UUID.fromString(responsePackItem.getId()));
                    }
                });
    }

    /**
     * Returns null only for a null file. Otherwise it returns the unwrapped root value, and
     * JAXBException propagates to the caller for wrapping.
     */
    private ResponsePackType unmarshallResponsePack(final File responsePack) throws JAXBException {
        if (responsePack != null) {
            // A new context is built on every call. It lists the invoice, voucher and list types
            // so that nested content is unmarshalled into the typed values that the instanceof
            // checks in this class rely on.
            final JAXBContext context = JAXBContext.newInstance(ObjectFactory.class,
                    version_2.voucher.ObjectFactory.class,
                    ResponsePackType.class,
                    ResponsePackItemType.class,
                    ListAccountingDoubleEntryType.class,
                    ListAccountingSingleEntryType.class,
                    version_2.list.ObjectFactory.class,
                    InvoiceResponseType.class,
                    DocumentResponseType.class,
                    VoucherResponseType.class);
            final JAXBElement<ResponsePackType> jaxbElement = (JAXBElement<ResponsePackType>) context.createUnmarshaller().unmarshal(responsePack);
            return jaxbElement.getValue();
        }

        return null;
    }

    /**
     * Wraps the item-level note into the same shape as a document's own import details: one detail
     * with state ERROR and errno zero. This lets documentErrorInAccounting take either kind of
     * failure.
     */
    private ImportDetailsType responsePackItemToImportDetail(final ResponsePackItemType responsePackItem) {
        final ImportDetailsType importDetailsType = new ImportDetailsType();

        final DetailType detailType = new DetailType();
        detailType.setState(StavType.ERROR);
        detailType.setErrno(BigInteger.ZERO);
        detailType.setNote(responsePackItem.getNote());

        importDetailsType.getDetail().add(detailType);

        return importDetailsType;
    }

}
