/*
 * Sends a client's documents to an accounting program as ISDOC files, which are downloaded into
 * the accountant's software directory. Each document's success or failure is reported back to the
 * server through the REST client. The public syncClient first deletes the regular files under the
 * parent of the client's import input directory, then hands over to the private overload that does
 * the downloads. Every export and response-check operation throws UnsupportedOperationException.
 */
package cz.quadero.taxguru.desktop.service;

import cz.quadero.taxguru.desktop.dto.TaxAccountantDto;
import cz.quadero.taxguru.desktop.dto.TaxClientDto;
import cz.quadero.taxguru.desktop.dto.TaxDocumentDto;
import cz.quadero.taxguru.desktop.dto.request.TaxActivitySynchronizeRequest;
import cz.quadero.taxguru.desktop.dto.request.TaxCentreSynchronizeRequest;
import cz.quadero.taxguru.desktop.dto.request.TaxContractSynchronizeRequest;
import cz.quadero.taxguru.desktop.dto.request.TaxPreAccountingSynchronizeRequest;
import cz.quadero.taxguru.desktop.enums.TaxAccountingType;
import cz.quadero.taxguru.desktop.exception.CoreException;
import cz.quadero.taxguru.desktop.rest.TaxGuruRestClientService;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

import version_2.documentresponse.DetailType;
import version_2.documentresponse.ImportDetailsType;
import version_2.type.StavType;

@Service
public class IsdocIntegrationService implements IntegrationService {

    private static final Logger log = LoggerFactory.getLogger(IsdocIntegrationService.class);

    @Autowired
    private TaxGuruRestClientService restClientService;

    /**
     * Prepares the per-client import input directory and creates the download target directory.
     */
    @Autowired
    private AppDataService appDataService;

    @Override
    public boolean syncClient(TaxAccountantDto accountant, TaxClientDto client, List<TaxDocumentDto> documentsToSync)
    {
        // The directory is prepared per client, but the cleanup walks its parent, so files in
        // every subdirectory of that parent are deleted as well.
        Path inputDirPath = this.appDataService.initImportInputDirectory(client);

        try {
            // Smazání souborů pracovního adresáře
            try (Stream<Path> walk = Files.walk(inputDirPath.getParent())) {
                // Only regular files are removed, so the directory tree stays in place, and the
                // boolean results of File.delete are ignored.
                walk.filter(path -> Files.isRegularFile(path)).map(Path::toFile).forEach(File::delete);
                return syncClient(accountant, client, inputDirPath, documentsToSync);
            }
        }
        catch (IOException | InterruptedException e)
        {
            // Failures from the cleanup walk or the sync, including interruption, are wrapped into
            // the unchecked CoreException.
            throw new CoreException(e);
        }
    }

    /**
     * Only document sync is supported here; this method and the other export and response-check
     * methods throw, so callers must not invoke them for ISDOC.
     */
    @Override
    public TaxPreAccountingSynchronizeRequest.TaxPreAccountingSynchronizeResults checkPreAccountingExportResponse(TaxAccountantDto accountant, TaxClientDto client, TaxAccountingType accountingType) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public TaxActivitySynchronizeRequest.TaxActivitySynchronizeResults checkActivityExportResponse(TaxAccountantDto accountant, TaxClientDto client) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public TaxCentreSynchronizeRequest.TaxCentreSynchronizeResults checkCentreExportResponse(TaxAccountantDto accountant, TaxClientDto client) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public TaxContractSynchronizeRequest.TaxContractSynchronizeResults checkContractExportResponse(TaxAccountantDto accountant, TaxClientDto client) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public boolean exportPreAccountingForClient(TaxAccountantDto accountant, TaxClientDto client, TaxAccountingType accountingType) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public boolean exportActivityForClient(TaxAccountantDto accountant, TaxClientDto client) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public boolean exportCentreForClient(TaxAccountantDto accountant, TaxClientDto client) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public boolean exportContractForClient(TaxAccountantDto accountant, TaxClientDto client) {
        throw new UnsupportedOperationException("Not supported!");
    }

    private boolean syncClient(TaxAccountantDto accountant, TaxClientDto client, Path inputDirPath, List<TaxDocumentDto> documentsToSync) throws IOException, InterruptedException
    {
        String isdocRoot = accountant.getSoftwarePath();
        // Spring's Assert throws IllegalArgumentException when the accountant has no software
        // path, before any directory is created.
        Assert.notNull(isdocRoot, "ISDOC root path cannot be null!");
        Path clientPath = Path.of(isdocRoot);
        // The target is derived from the accountant alone, so documents of every client synced for
        // that accountant land in the same directory.
        this.appDataService.createDir(clientPath);

        // Documents owned by other clients are skipped, so the caller may pass a list that spans
        // several clients.
        documentsToSync.stream().filter(documentDto -> documentDto.getOwner().getId().equals(client.getId())).forEach(documentDto -> {
            try {
                restClientService.downloadIsdoc(documentDto, clientPath);
                // The document is marked as in accounting only after its download returned without
                // an exception.
                this.restClientService.documentInAccounting(documentDto.getId());
            } catch (Exception e) {
                // A failure on one document is reported to the server with error code 0 and the
                // exception's message, and processing continues with the next document.
                this.restClientService.documentErrorInAccounting(documentDto.getId(), createImportDetail(0, e.getMessage()));
            }
        });
        return false;
    }

    @Override
    public Pair<List<UUID>, List<UUID>> checkResponse(TaxAccountantDto accountantDto, TaxClientDto clientDto, List<TaxDocumentDto> documentsToSync) {
        throw new UnsupportedOperationException("Not supported!");
    }

    private ImportDetailsType createImportDetail(int errorCode, String errorDescription)
    {
        // Builds a single ERROR detail; for example (0, "Read timed out") yields one entry with
        // errno 0 and note "Read timed out".
        ImportDetailsType importDetailsType = new ImportDetailsType();
        DetailType detailType = new DetailType();
        detailType.setState(StavType.ERROR);
        detailType.setErrno(BigInteger.valueOf(errorCode));
        detailType.setNote(errorDescription);

        importDetailsType.getDetail().add(detailType);
        return importDetailsType;
    }

}
