/*
 * Wraps a backend REST API in blocking calls for the desktop client: documents, clients,
 * accountants, user preferences, accounting-state updates, pre-accounting and code-list exports,
 * and file downloads. Each method builds its request inside a CheckedCallable that adds a Bearer
 * header taken from the shared SecurityContext, then blocks for the reply. If the call fails,
 * retryAfterAuthenticate takes over. On a 401 it logs in again with the credentials kept by
 * AppDataService, stores the new token and runs the same callable once more. Every other failure
 * is turned into a CoreException subtype by handleException, so callers see one family of
 * exceptions.
 */
package cz.quadero.taxguru.desktop.rest;

import cz.quadero.taxguru.desktop.context.SecurityContext;
import cz.quadero.taxguru.desktop.dto.AuthRequest;
import cz.quadero.taxguru.desktop.dto.AuthResponse;
import cz.quadero.taxguru.desktop.dto.CorePreferencesDto;
import cz.quadero.taxguru.desktop.dto.ResultDto;
import cz.quadero.taxguru.desktop.dto.TaxAccountantDto;
import cz.quadero.taxguru.desktop.dto.TaxClientDto;
import cz.quadero.taxguru.desktop.dto.TaxDocumentDto;
import cz.quadero.taxguru.desktop.dto.request.CorePreferencesRequest;
import cz.quadero.taxguru.desktop.dto.request.TaxAccountantRequest;
import cz.quadero.taxguru.desktop.dto.request.TaxActivitySynchronizeRequest;
import cz.quadero.taxguru.desktop.dto.request.TaxCentreSynchronizeRequest;
import cz.quadero.taxguru.desktop.dto.request.TaxClientRequest;
import cz.quadero.taxguru.desktop.dto.request.TaxContractSynchronizeRequest;
import cz.quadero.taxguru.desktop.dto.request.TaxPreAccountingSynchronizeRequest;
import cz.quadero.taxguru.desktop.enums.TaxDocumentType;
import cz.quadero.taxguru.desktop.enums.TaxSupportedSw;
import cz.quadero.taxguru.desktop.exception.CoreConnectionRefusedException;
import cz.quadero.taxguru.desktop.exception.CoreException;
import cz.quadero.taxguru.desktop.exception.CoreUnauthorizedException;
import cz.quadero.taxguru.desktop.filter.Filter;
import cz.quadero.taxguru.desktop.filter.FilterField;
import cz.quadero.taxguru.desktop.filter.Operator;
import cz.quadero.taxguru.desktop.service.AppDataService;
import cz.quadero.taxguru.desktop.utils.CipherUtils;
import cz.quadero.taxguru.desktop.utils.SupportedSoftwareUtils;

import generated.MoneyData;

import io.micrometer.observation.Observation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientRequestException;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

import version_2.documentresponse.ImportDetailsType;
import version_2.list.ListAccountingDoubleEntryType;
import version_2.list.ListAccountingSingleEntryType;

@Service
@RequiredArgsConstructor
@Slf4j
public class TaxGuruRestClientService {

    /**
     * The only final field, so Lombok's generated constructor injects it. Every URI used here is a
     * relative path, resolved against whatever base URL this WebClient carries.
     */
    private final WebClient webClient;

    /**
     * Shared login state. Its AuthResponse is read each time a request header is built, and
     * retryAfterAuthenticate replaces it after a fresh login.
     */
    @Autowired
    private SecurityContext securityContext;

    /**
     * Supplies the stored username and encrypted password that retryAfterAuthenticate needs to log
     * in again without asking the user.
     */
    @Autowired
    private AppDataService appDataService;

    /**
     * Key for decrypting the stored password. It is used only in retryAfterAuthenticate.
     */
    @Value("${taxguru.cipher.key}")
    private String cipherKey;

    /**
     * Posts the credentials to the login endpoint and returns the parsed AuthResponse without
     * storing it; the caller must put it into SecurityContext. It sends no Authorization header
     * and is never retried, so a 401 here ends as CoreUnauthorizedException.
     */
    public AuthResponse authentication(String username, String password) {
        final AuthRequest authRequest = new AuthRequest();
        authRequest.setUsername(username);
        authRequest.setPassword(password);

        try {
            return webClient.post().uri("/api/core/auth/login")
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(Mono.just(authRequest), AuthRequest.class)
                    .retrieve()
                    .bodyToMono(AuthResponse.class)
                    .block(Duration.ofSeconds(60));
        } catch (Exception ex) {
            // handleException throws on every path, so the return below is never reached. The
            // method returns null only when the login reply has an empty body, because block then
            // yields null.
            handleException(ex);
            return null;
        }
    }

    /**
     * Posts the filter and returns one result page of documents. The same shape repeats in every
     * JSON method below. The exchange is wrapped in a callable so that it can be run a second time
     * after re-authentication. The call blocks for at most 60 seconds; a timeout raises
     * IllegalStateException from block, which ends up as CoreException.
     */
    public ResultDto<TaxDocumentDto> findDocuments(Filter filter) {
        // The header is computed inside the lambda, so a repeated call picks up the token stored
        // by the re-login rather than the stale one. requireNonNull turns an empty response body
        // into a NullPointerException, which goes through the same failure path as an HTTP error.
        Observation.CheckedCallable<ResultDto<TaxDocumentDto>, Throwable> callable = () -> Objects.requireNonNull(webClient.post().uri("/api/tax/documents/filter")
                .contentType(MediaType.APPLICATION_JSON)
                .header(authenticationHeader(), authenticationHeaderValue())
                .body(Mono.just(filter), Filter.class)
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<ResultDto<TaxDocumentDto>>() {
                })
                .block(Duration.ofSeconds(60)));

        try {
            return callable.call();
        } catch (Throwable ex) {
            // Any Throwable is handed over, including a CoreUnauthorizedException from a missing
            // token. Only a WebClientResponseException with status 401 leads to a second attempt.
            return retryAfterAuthenticate(ex, callable);
        }
    }

    private String authenticationHeader() {
        return HttpHeaders.AUTHORIZATION;
    }

    /**
     * Builds the Authorization value as "Bearer " followed by the stored access token, for example
     * "Bearer abc" for token abc.
     */
    private String authenticationHeaderValue() {
        final AuthResponse authResponse = securityContext.getAuthResponse();
        if (authResponse == null || authResponse.getAccessToken() == null) {
            // Thrown from inside the callable before any request is sent, so it reaches
            // retryAfterAuthenticate like any other failure.
            throw new CoreUnauthorizedException("User is not logged in.");
        }
        return "Bearer " + authResponse.getAccessToken();
    }

    /**
     * Same flow as findDocuments, against the client filter endpoint.
     */
    public ResultDto<TaxClientDto> findClients(Filter filter) {
        Observation.CheckedCallable<ResultDto<TaxClientDto>, Throwable> callable = () -> Objects.requireNonNull(webClient.post().uri("/api/tax/clients/filter")
                .contentType(MediaType.APPLICATION_JSON)
                .header(authenticationHeader(), authenticationHeaderValue())
                .body(Mono.just(filter), Filter.class)
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<ResultDto<TaxClientDto>>() {
                })
                .block(Duration.ofSeconds(60)));

        try {
            return callable.call();
        } catch (Throwable ex) {
            return retryAfterAuthenticate(ex, callable);
        }
    }

    /**
     * Looks up preferences of one user with one key by building a filter instead of taking one
     * from the caller. The result is a page that may hold zero or more entries.
     */
    public ResultDto<CorePreferencesDto> getUserPreferenceByKey(UUID userId, String key) {
        Assert.notNull(userId, "User ID must not be null.");
        Assert.notNull(key, "Key must not be null.");

        // Two EQUALS conditions, for example user.id equal to the UUID text and prefKey equal to
        // the key.
        final Filter filter = Filter.builder().filters(List.of(
                        FilterField.builder().field("user.id").operator(Operator.EQUALS).value(userId.toString()).build(),
                        FilterField.builder().field("prefKey").operator(Operator.EQUALS).value(key).build())).build();

        Observation.CheckedCallable<ResultDto<CorePreferencesDto>, Throwable> callable = () -> Objects.requireNonNull(webClient.post().uri("/api/core/preferences/filter")
                .contentType(MediaType.APPLICATION_JSON)
                .header(authenticationHeader(), authenticationHeaderValue())
                .body(Mono.just(filter), Filter.class)
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<ResultDto<CorePreferencesDto>>() {
                })
                .block(Duration.ofSeconds(60)));

        try {
            return callable.call();
        } catch (Throwable ex) {
            return retryAfterAuthenticate(ex, callable);
        }
    }

    /**
     * Creates a preference for the user and key by a POST. Only userId and key are checked, so a
     * null value is sent as it is.
     */
    public CorePreferencesDto createPreferenceForKey(UUID userId, String key, String value) {
        Assert.notNull(userId, "User ID must not be null.");
        Assert.notNull(key, "Key must not be null.");

        final CorePreferencesRequest clientRequest = CorePreferencesRequest.builder()
                .simpleValue(value)
                .userId(userId)
                .prefKey(key)
                .build();

        Observation.CheckedCallable<CorePreferencesDto, Throwable> callable = () -> Objects.requireNonNull(webClient.post().uri("/api/core/preferences")
                .contentType(MediaType.APPLICATION_JSON)
                .header(authenticationHeader(), authenticationHeaderValue())
                .body(Mono.just(clientRequest), CorePreferencesRequest.class)
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<CorePreferencesDto>() {
                })
                .block(Duration.ofSeconds(60)));

        try {
            return callable.call();
        } catch (Throwable ex) {
            return retryAfterAuthenticate(ex, callable);
        }
    }

    /**
     * Updates the preference with a PUT to its own id. The body carries the value, owner id and
     * key copied from the DTO.
     */
    public CorePreferencesDto updatePreferenceForKey(CorePreferencesDto preferencesDto) {
        Assert.notNull(preferencesDto, "PreferencesDto must not be null.");

        // The DTO must have a user and an id, because both are dereferenced here and in the URI
        // below. A missing one fails with NullPointerException: for the user, before any request
        // is made.
        final CorePreferencesRequest preferencesRequest = CorePreferencesRequest.builder()
                .simpleValue(preferencesDto.getSimpleValue())
                .userId(preferencesDto.getUser().getId())
                .prefKey(preferencesDto.getPrefKey())
                .build();

        Observation.CheckedCallable<CorePreferencesDto, Throwable> callable = () -> Objects.requireNonNull(webClient.put().uri(MessageFormat.format("/api/core/preferences/{0}", preferencesDto.getId().toString()))
                .contentType(MediaType.APPLICATION_JSON)
                .header(authenticationHeader(), authenticationHeaderValue())
                .body(Mono.just(preferencesRequest), CorePreferencesRequest.class)
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<CorePreferencesDto>() {
                })
                .block(Duration.ofSeconds(60)));

        try {
            return callable.call();
        } catch (Throwable ex) {
            return retryAfterAuthenticate(ex, callable);
        }
    }

    /**
     * Same flow as findDocuments, against the accountant filter endpoint.
     */
    public ResultDto<TaxAccountantDto> findAccountants(Filter filter) {
        Observation.CheckedCallable<ResultDto<TaxAccountantDto>, Throwable> callable = () -> Objects.requireNonNull(webClient.post().uri("/api/tax/accountants/filter")
                .contentType(MediaType.APPLICATION_JSON)
                .header(authenticationHeader(), authenticationHeaderValue())
                .body(Mono.just(filter), Filter.class)
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<ResultDto<TaxAccountantDto>>() {
                })
                .block(Duration.ofSeconds(60)));

        try {
            return callable.call();
        } catch (Throwable ex) {
            return retryAfterAuthenticate(ex, callable);
        }
    }

    /**
     * Updates an existing client with a PUT to its id. The request carries the editable fields and
     * the ids of the related records instead of the nested objects.
     */
    public TaxClientDto saveClient(TaxClientDto clientDto) {
        Assert.notNull(clientDto, "Client must not be null.");
        Assert.notNull(clientDto.getId(), "Client ID must not be null.");

        // The accountant, company and user of the DTO are dereferenced for their ids, so each must
        // be non-null or the call fails before sending.
        final TaxClientRequest clientRequest = TaxClientRequest.builder()
                .unitPath(clientDto.getUnitPath())
                .accountantId(clientDto.getAccountant().getId())
                .period(clientDto.getPeriod())
                .name(clientDto.getName())
                .note(clientDto.getNote())
                .color(clientDto.getColor())
                .avatar(clientDto.getAvatar())
                .companyId(clientDto.getCompany().getId())
                .valid(clientDto.isValid())
                .userId(clientDto.getUser().getId())
                .build();

        Observation.CheckedCallable<TaxClientDto, Throwable> callable = () -> Objects.requireNonNull(webClient.put().uri(MessageFormat.format("/api/tax/clients/{0}", clientDto.getId()))
                .contentType(MediaType.APPLICATION_JSON)
                .header(authenticationHeader(), authenticationHeaderValue())
                .body(Mono.just(clientRequest), TaxClientRequest.class)
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<TaxClientDto>() {
                })
                .block(Duration.ofSeconds(60)));

        try {
            return callable.call();
        } catch (Throwable ex) {
            return retryAfterAuthenticate(ex, callable);
        }
    }

    /**
     * Marks the document as in accounting through the Pohoda integration endpoint and returns the
     * updated document.
     */
    public TaxDocumentDto documentInAccounting(UUID documentId) {
        Assert.notNull(documentId, "Document ID must not be null.");

        log.info("Confirming document [{}] as in IN_ACCOUNTING", documentId);
        // The PUT carries no body. The document id in the path is all the server receives.
        Observation.CheckedCallable<TaxDocumentDto, Throwable> callable = () -> Objects.requireNonNull(webClient.put().uri(MessageFormat.format("/api/tax/integration/pohoda/document-in-accounting/{0}", documentId))
                .contentType(MediaType.APPLICATION_JSON)
                .header(authenticationHeader(), authenticationHeaderValue())
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<TaxDocumentDto>() {
                })
                .block(Duration.ofSeconds(60)));

        try {
            return callable.call();
        } catch (Throwable ex) {
            return retryAfterAuthenticate(ex, callable);
        }
    }

    /**
     * Reports a failed import of the document by sending the import details as the PUT body. It
     * returns the document as the server updated it.
     */
    public TaxDocumentDto documentErrorInAccounting(UUID documentId, ImportDetailsType importDetailsType) {
        Assert.notNull(importDetailsType, "Import details type must not be null.");
        Assert.notNull(documentId, "Document ID must not be null.");

        Observation.CheckedCallable<TaxDocumentDto, Throwable> callable = () -> Objects.requireNonNull(webClient.put().uri(MessageFormat.format("/api/tax/integration/pohoda/document-error-in-accounting/{0}", documentId))
                .contentType(MediaType.APPLICATION_JSON)
                .header(authenticationHeader(), authenticationHeaderValue())
                .body(Mono.just(importDetailsType), ImportDetailsType.class)
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<TaxDocumentDto>() {
                })
                .block(Duration.ofSeconds(60)));

        try {
            return callable.call();
        } catch (Throwable ex) {
            return retryAfterAuthenticate(ex, callable);
        }
    }


    /**
     * Sends a list of double-entry pre-accountings for the client to the Pohoda import endpoint
     * and returns the server's synchronization results.
     */
    public TaxPreAccountingSynchronizeRequest.TaxPreAccountingSynchronizeResults exportDoublePreAccountings(UUID clientId, ListAccountingDoubleEntryType accountingDoubleEntryType) {
        Assert.notNull(accountingDoubleEntryType, "Accounting double entry type must not be null.");
        Assert.notNull(clientId, "Client ID must not be null.");

        Observation.CheckedCallable<TaxPreAccountingSynchronizeRequest.TaxPreAccountingSynchronizeResults, Throwable> callable = () -> Objects.requireNonNull(webClient.put().uri(MessageFormat.format("/api/tax/integration/pohoda/import-double-pre-accountings/{0}", clientId))
                .contentType(MediaType.APPLICATION_JSON)
                .header(authenticationHeader(), authenticationHeaderValue())
                .body(Mono.just(accountingDoubleEntryType), ListAccountingDoubleEntryType.class)
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<TaxPreAccountingSynchronizeRequest.TaxPreAccountingSynchronizeResults>() {
                })
                .block(Duration.ofSeconds(60)));

        try {
            return callable.call();
        } catch (Throwable ex) {
            return retryAfterAuthenticate(ex, callable);
        }
    }

    /**
     * Single-entry counterpart of exportDoublePreAccountings. It logs the call before checking its
     * arguments.
     */
    public TaxPreAccountingSynchronizeRequest.TaxPreAccountingSynchronizeResults exportSinglePreAccountings(UUID clientId, ListAccountingSingleEntryType preAccounting) {
        log.info("Call REST - import single pre-accounting for client {}.", clientId);
        Assert.notNull(preAccounting, "Accounting double entry type must not be null.");
        Assert.notNull(clientId, "Client ID must not be null.");

        Observation.CheckedCallable<TaxPreAccountingSynchronizeRequest.TaxPreAccountingSynchronizeResults, Throwable> callable = () -> Objects.requireNonNull(webClient.put().uri(MessageFormat.format("/api/tax/integration/pohoda/import-single-pre-accountings/{0}", clientId))
                .contentType(MediaType.APPLICATION_JSON)
                .header(authenticationHeader(), authenticationHeaderValue())
                .body(Mono.just(preAccounting), ListAccountingSingleEntryType.class)
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<TaxPreAccountingSynchronizeRequest.TaxPreAccountingSynchronizeResults>() {
                })
                .block(Duration.ofSeconds(60)));

        try {
            return callable.call();
        } catch (Throwable ex) {
            return retryAfterAuthenticate(ex, callable);
        }
    }

    /**
     * Downloads a file of the client's documents for the chosen accounting software and writes it
     * to destination. Every failure, including a rejected argument, ends in handleException, so it
     * surfaces as a CoreException subtype rather than IllegalArgumentException.
     */
    public void downloadDocuments(TaxClientDto client, Path destination, TaxSupportedSw sw, TaxDocumentType documentType) {
        try {
            Assert.notNull(client, "Client must not be null.");
            Assert.notNull(client.getId(), "Client ID must not be null.");
            Assert.notNull(sw, "Tax software must not be null.");

            // Maps the software to the path segment. Every Pohoda variant gives "pohoda", MONEYS3
            // gives "money-s3", ISDOC gives "isdoc", and anything else is rejected before a
            // request is made.
            String swName;
            if (SupportedSoftwareUtils.isPohodaSoftware(sw)) {
                swName = "pohoda";
            } else if (TaxSupportedSw.MONEYS3 == sw) {
                swName = "money-s3";
            } else if (TaxSupportedSw.ISDOC == sw) {
                swName = "isdoc";
            } else {
                throw new IllegalArgumentException("Unsupported tax software.");
            }

            // MessageFormat puts the client id in {0} and the software in {1}. For MONEYS3 and
            // RECEIPT this gives /api/tax/integration/money-s3/download-client-receipts/ followed
            // by the id. A null or other document type falls through to download-client-documents.
            final String url;
            if (documentType == TaxDocumentType.INVOICE) {
                url = MessageFormat.format("/api/tax/integration/{1}/download-client-invoices/{0}", client.getId(), swName);
            } else if (documentType == TaxDocumentType.RECEIPT) {
                url = MessageFormat.format("/api/tax/integration/{1}/download-client-receipts/{0}", client.getId(), swName);
            } else {
                url = MessageFormat.format("/api/tax/integration/{1}/download-client-documents/{0}", client.getId(), swName);
            }

            // As in the JSON calls, the lambda blocks for the body, so a 401 reaches
            // retryAfterAuthenticate. An empty body gives an empty Mono.
            Observation.CheckedCallable<Mono<DataBuffer>, Throwable> callable = () -> Mono.justOrEmpty(webClient.get().uri(url)
                    .header(authenticationHeader(), authenticationHeaderValue())
                    .retrieve()
                    .bodyToMono(DataBuffer.class)
                    .block(Duration.ofSeconds(180)));

            // On success the Mono holds the bytes already received. After a failure,
            // retryAfterAuthenticate either returns the repeated download or throws.
            Mono<DataBuffer> dataBufferMono = null;
            try {
                dataBufferMono = callable.call();

            } catch (Throwable ex) {
                dataBufferMono = retryAfterAuthenticate(ex, callable);
            }

            if (dataBufferMono != null) {
                // Writes the body to the file, replacing what it held. The download gets up to 180
                // seconds, three times the limit of the other calls.
                DataBufferUtils.write(dataBufferMono, destination, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING).block(Duration.ofSeconds(180));
            }
        } catch (Exception ex) {
            handleException(ex);
        }
    }

    /**
     * Downloads a document's ISDOC file into the destination directory under the name the server
     * gives. The file is first written to tmp.xml in that directory, then renamed.
     */
    public void downloadIsdoc(TaxDocumentDto document, Path destination) {
        try {
            Assert.notNull(document, "Document must not be null.");
            Assert.notNull(document.getId(), "Document ID must not be null.");
            Assert.notNull(destination, "Destination must not be null.");

            // A fixed temporary name in the destination itself, so the later move stays on the
            // same file system.
            final Path isdocPath = Path.of(destination.toString(), "tmp.xml");
            final String url = MessageFormat.format("/api/tax/documents/{0}/download-isdoc", document.getId()) ;
            final AtomicReference<String> filename = new AtomicReference<>();

            Observation.CheckedCallable<Mono<DataBuffer>, Throwable> callable = () -> Mono.justOrEmpty(webClient.get().uri(url)
                    .header(authenticationHeader(), authenticationHeaderValue())
                    .retrieve()
                    .onStatus(HttpStatusCode::is2xxSuccessful, clientResponse -> {
                        filename.set(clientResponse.headers().asHttpHeaders().getContentDisposition().getFilename());
                        return Mono.empty();
                    })
                    .bodyToMono(DataBuffer.class)
                    .block(Duration.ofSeconds(60)));

            Mono<DataBuffer> dataBufferMono = null;
            try {
                dataBufferMono = callable.call();

            } catch (Throwable ex) {
                dataBufferMono = retryAfterAuthenticate(ex, callable);
            }

            if (dataBufferMono != null) {
                // The filename is set when the response headers arrive, inside the call above.
                DataBufferUtils.write(dataBufferMono, isdocPath, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING).block(Duration.ofSeconds(60));
                // The name is null when the reply had no Content-Disposition file name. This
                // assertion then fails and the outer catch reports it as CoreException.
                Assert.notNull(filename.get(), "Filename must not be null!");
                // Replaces any file of that name, but only inside the destination directory, as
                // resolveInside checks.
                Files.move(isdocPath, resolveInside(destination, filename.get()), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception ex) {
            handleException(ex);
        }
    }

    /**
     * Joins the file name to the directory and returns the normalized absolute path. It accepts
     * the result only if the path stays below the directory and is not the directory itself.
     */
    private static Path resolveInside(Path directory, String filename) {
        final Path base = directory.toAbsolutePath().normalize();
        final Path target = Path.of(directory.toString(), filename).toAbsolutePath().normalize();
        // With directory /data/out: "a.xml" gives /data/out/a.xml and is accepted. "../a.xml"
        // normalizes to /data/a.xml and is rejected, and "." equals the base and is rejected.
        // startsWith compares whole name elements, so /data/outer never counts as inside
        // /data/out.
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IllegalArgumentException("Invalid filename: " + filename);
        }
        return target;
    }

    /**
     * Updates an existing accountant with a PUT to its id. The licence and user must be non-null,
     * because their ids are read while the request is built.
     */
    public TaxAccountantDto saveAccountant(TaxAccountantDto accountantDto) {
        Assert.notNull(accountantDto, "Accountant must not be null.");
        Assert.notNull(accountantDto.getId(), "Accountant ID must not be null.");

        final TaxAccountantRequest accountantRequest = TaxAccountantRequest.builder()
                .softwarePath(accountantDto.getSoftwarePath())
                .licenceId(accountantDto.getLicence().getId())
                .softwareName(accountantDto.getSoftwareName())
                .unitsPath(accountantDto.getUnitsPath())
                .valid(accountantDto.isValid())
                .userId(accountantDto.getUser().getId())
                .build();

        Observation.CheckedCallable<TaxAccountantDto, Throwable> callable = () -> Objects.requireNonNull(webClient.put().uri(MessageFormat.format("/api/tax/accountants/{0}", accountantDto.getId()))
                .contentType(MediaType.APPLICATION_JSON)
                .header(authenticationHeader(), authenticationHeaderValue())
                .body(Mono.just(accountantRequest), TaxAccountantRequest.class)
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<TaxAccountantDto>() {
                })
                .block(Duration.ofSeconds(60)));

        try {
            return callable.call();
        } catch (Throwable ex) {
            return retryAfterAuthenticate(ex, callable);
        }
    }

    // On 401, logs in again with the stored credentials and repeats the call once.
    private <R> R retryAfterAuthenticate(Throwable ex, Observation.CheckedCallable<R, Throwable> function) {
        // Only an HTTP error reply with status 401 qualifies. Connection errors, timeouts and
        // missing tokens go straight to handleException.
        if (ex instanceof WebClientResponseException exception) {
            if (exception.getStatusCode().value() == 401) {
                // Both values must be non-blank; otherwise no login is tried and the 401 is
                // reported as CoreUnauthorizedException.
                final String username = appDataService.getProperty("taxguru.security.username");
                final String passwordEncrypted = appDataService.getProperty("taxguru.security.password");

                if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(passwordEncrypted)) {
                    try {
                        // The order matters: decrypt, log in, store the new AuthResponse, then
                        // repeat the call. The repeated callable builds its header from
                        // SecurityContext, so it only sees the new token after the store.
                        final String password = CipherUtils.decrypt(cipherKey, passwordEncrypted);
                        final AuthResponse authResponse = authentication(username, password);
                        securityContext.setAuthResponse(authResponse);
                        return function.call();

                    } catch (Throwable e) {
                        // Any failure during the re-login or the repeated call is reported through
                        // the original 401. The caller therefore gets CoreUnauthorizedException
                        // whatever went wrong in the second attempt.
                        handleException(ex);
                    }
                }
            }
        }

        // handleException throws on every path, so null is never returned. Callers get either the
        // repeated call's result or an exception.
        handleException(ex);
        return null;
    }

    /**
     * Turns any failure into a CoreException family exception and always throws. It never returns
     * normally.
     */
    private static void handleException(Throwable ex) {
        if (ex instanceof WebClientResponseException exception) {
            // A 401 becomes CoreUnauthorizedException. Other HTTP error statuses fall through to
            // the generic CoreException at the end.
            if (exception.getStatusCode().value() == 401) {
                throw new CoreUnauthorizedException("Unauthorized", ex);
            }
        } else if (ex instanceof WebClientRequestException) {
            // A request that got no HTTP reply, such as a refused connection, becomes
            // CoreConnectionRefusedException with the original message.
            throw new CoreConnectionRefusedException(ex.getLocalizedMessage(), ex);
        }

        // Everything else lands here, for example a blocking timeout, an empty-body
        // NullPointerException or a failed file write.
        throw new CoreException(ex.getLocalizedMessage(), ex);
    }

    /**
     * Sends the client's list of Money S3 pre-accountings of the DE kind to the money-s3 import
     * endpoint. It returns the server's synchronization results. Retry and error handling are as
     * in findDocuments.
     */
    public TaxPreAccountingSynchronizeRequest.TaxPreAccountingSynchronizeResults exportMoneyPreAccountingDE(UUID clientId, MoneyData.SeznamPredkontaciDE preAccounting) {
        log.info("Call REST - MONEY pre-accountingDE for client {}.", clientId);
        Assert.notNull(preAccounting, "MoneyData.SeznamPredkontaciDE preAccounting must not be null.");
        Assert.notNull(clientId, "Client ID must not be null.");

        Observation.CheckedCallable<TaxPreAccountingSynchronizeRequest.TaxPreAccountingSynchronizeResults, Throwable> callable = () -> Objects.requireNonNull(webClient.put().uri(MessageFormat.format("/api/tax/integration/money-s3/import-pre-accountingDE/{0}", clientId))
                .contentType(MediaType.APPLICATION_JSON)
                .header(authenticationHeader(), authenticationHeaderValue())
                .body(Mono.just(preAccounting), MoneyData.SeznamPredkontaciDE.class)
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<TaxPreAccountingSynchronizeRequest.TaxPreAccountingSynchronizeResults>() {
                })
                .block(Duration.ofSeconds(60)));

        try {
            return callable.call();
        } catch (Throwable ex) {
            return retryAfterAuthenticate(ex, callable);
        }
    }

    /**
     * Like exportMoneyPreAccountingDE, for the plain pre-accounting list and its own import path.
     */
    public TaxPreAccountingSynchronizeRequest.TaxPreAccountingSynchronizeResults exportMoneyPreAccounting(UUID clientId, MoneyData.SeznamPredkontaci preAccounting) {
        log.info("Call REST - MONEY pre-accounting for client {}.", clientId);
        Assert.notNull(preAccounting, "MoneyData.SeznamPredkontaci preAccounting must not be null.");
        Assert.notNull(clientId, "Client ID must not be null.");

        Observation.CheckedCallable<TaxPreAccountingSynchronizeRequest.TaxPreAccountingSynchronizeResults, Throwable> callable = () -> Objects.requireNonNull(webClient.put().uri(MessageFormat.format("/api/tax/integration/money-s3/import-pre-accounting/{0}", clientId))
                .contentType(MediaType.APPLICATION_JSON)
                .header(authenticationHeader(), authenticationHeaderValue())
                .body(Mono.just(preAccounting), MoneyData.SeznamPredkontaci.class)
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<TaxPreAccountingSynchronizeRequest.TaxPreAccountingSynchronizeResults>() {
                })
                .block(Duration.ofSeconds(60)));

        try {
            return callable.call();
        } catch (Throwable ex) {
            return retryAfterAuthenticate(ex, callable);
        }
    }

    /**
     * Sends the client's Money S3 activity list to its import endpoint and returns the activity
     * synchronization results.
     */
    public TaxActivitySynchronizeRequest.TaxActivitySynchronizeResults exportMoneyActivity(UUID clientId, MoneyData.SeznamCinnosti activity) {
        log.info("Call REST - MONEY activity for client {}.", clientId);
        Assert.notNull(activity, "MoneyData.SeznamCinnosti activity must not be null.");
        Assert.notNull(clientId, "Client ID must not be null.");

        Observation.CheckedCallable<TaxActivitySynchronizeRequest.TaxActivitySynchronizeResults, Throwable> callable = () -> Objects.requireNonNull(webClient.put().uri(MessageFormat.format("/api/tax/integration/money-s3/import-activity/{0}", clientId))
                .contentType(MediaType.APPLICATION_JSON)
                .header(authenticationHeader(), authenticationHeaderValue())
                .body(Mono.just(activity), MoneyData.SeznamCinnosti.class)
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<TaxActivitySynchronizeRequest.TaxActivitySynchronizeResults>() {
                })
                .block(Duration.ofSeconds(60)));

        try {
            return callable.call();
        } catch (Throwable ex) {
            return retryAfterAuthenticate(ex, callable);
        }
    }

    /**
     * Sends the client's Money S3 centre list to its import endpoint and returns the centre
     * synchronization results.
     */
    public TaxCentreSynchronizeRequest.TaxCentreSynchronizeResults exportMoneyCentre(UUID clientId, MoneyData.SeznamStredisek centre) {
        log.info("Call REST - MONEY centre for client {}.", clientId);
        Assert.notNull(centre, "MoneyData.SeznamCentra centre must not be null.");
        Assert.notNull(clientId, "Client ID must not be null.");

        Observation.CheckedCallable<TaxCentreSynchronizeRequest.TaxCentreSynchronizeResults, Throwable> callable = () -> Objects.requireNonNull(webClient.put().uri(MessageFormat.format("/api/tax/integration/money-s3/import-centre/{0}", clientId))
                .contentType(MediaType.APPLICATION_JSON)
                .header(authenticationHeader(), authenticationHeaderValue())
                .body(Mono.just(centre), MoneyData.SeznamStredisek.class)
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<TaxCentreSynchronizeRequest.TaxCentreSynchronizeResults>() {
                })
                .block(Duration.ofSeconds(60)));

        try {
            return callable.call();
        } catch (Throwable ex) {
            return retryAfterAuthenticate(ex, callable);
        }
    }

    /**
     * Sends the client's Money S3 contract list to its import endpoint and returns the contract
     * synchronization results. Retry and error handling are as in the other export methods.
     */
    public TaxContractSynchronizeRequest.TaxContractSynchronizeResults exportMoneyContract(UUID clientId, MoneyData.SeznamZakazka contract) {
        log.info("Call REST - MONEY contract for client {}.", clientId);
        Assert.notNull(contract, "MoneyData.SeznamZakazka contract must not be null.");
        Assert.notNull(clientId, "Client ID must not be null.");

        Observation.CheckedCallable<TaxContractSynchronizeRequest.TaxContractSynchronizeResults, Throwable> callable = () -> Objects.requireNonNull(webClient.put().uri(MessageFormat.format("/api/tax/integration/money-s3/import-contract/{0}", clientId))
                .contentType(MediaType.APPLICATION_JSON)
                .header(authenticationHeader(), authenticationHeaderValue())
                .body(Mono.just(contract), MoneyData.SeznamZakazka.class)
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<TaxContractSynchronizeRequest.TaxContractSynchronizeResults>() {
                })
                .block(Duration.ofSeconds(60)));

        try {
            return callable.call();
        } catch (Throwable ex) {
            return retryAfterAuthenticate(ex, callable);
        }
    }
}
