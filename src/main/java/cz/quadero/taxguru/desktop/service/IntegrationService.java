package cz.quadero.taxguru.desktop.service;

import cz.quadero.taxguru.desktop.dto.TaxAccountantDto;
import cz.quadero.taxguru.desktop.dto.TaxClientDto;
import cz.quadero.taxguru.desktop.dto.TaxDocumentDto;
import cz.quadero.taxguru.desktop.dto.request.TaxActivitySynchronizeRequest;
import cz.quadero.taxguru.desktop.dto.request.TaxCentreSynchronizeRequest;
import cz.quadero.taxguru.desktop.dto.request.TaxContractSynchronizeRequest;
import cz.quadero.taxguru.desktop.dto.request.TaxPreAccountingSynchronizeRequest;
import cz.quadero.taxguru.desktop.enums.TaxAccountingType;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Rozhraní pro integraci s jednotlivými účetními programy
 */
public interface IntegrationService {

    /**
     * Synchronizuje klienta daného účetního s klientem v účetním programu. Nejprve smaže obsah importního adresáře.
     * @param accountant účetní
     * @param client klient
     * @param documentsToSync účetní doklady klienta
     * @return úspěch či neúspěch operace
     */
    boolean syncClient(TaxAccountantDto accountant, TaxClientDto client, List<TaxDocumentDto> documentsToSync);

    /**
     * Exportuje klientovy předkontace do účetního programu
     * @param accountant účetní
     * @param client klient
     * @param accountingType typ účetnictví
     * @return úspěch či neúspěch operace
     */
    boolean exportPreAccountingForClient(TaxAccountantDto accountant, TaxClientDto client, TaxAccountingType accountingType);

    /**
     * Exportuje klientovy činnosti do účetního programu
     * @param accountant účetní
     * @param client klient
     * @return úspěch či neúspěch operace
     */
    boolean exportActivityForClient(TaxAccountantDto accountant, TaxClientDto client);

    /**
     * Exportuje klientovy střediska do účetního programu
     * @param accountant účetní
     * @param client klient
     * @return úspěch či neúspěch operace
     */
    boolean exportCentreForClient(TaxAccountantDto accountant, TaxClientDto client);

    /**
     * Exportuje klientovy zakázky do účetního programu
     * @param accountant účetní
     * @param client klient
     * @return úspěch či neúspěch operace
     */
    boolean exportContractForClient(TaxAccountantDto accountant, TaxClientDto client);

    /**
     * Zkontroluje výsledek importu dokladů
     * @return dvojice seznamů identifikátorů dokladů
     */
    Pair<List<UUID>, List<UUID>> checkResponse(TaxAccountantDto accountantDto, TaxClientDto clientDto, List<TaxDocumentDto> documentsToSync);

    /**
     * Zkontroluje výsledek exportu předkontací
     * @param accountant účetní
     * @param client klient
     * @param accountingType typ účetnictví
     * @return výsledky synchronizace
     */
    TaxPreAccountingSynchronizeRequest.TaxPreAccountingSynchronizeResults checkPreAccountingExportResponse(TaxAccountantDto accountant, TaxClientDto client, TaxAccountingType accountingType);

    /**
     * Zkontroluje výsledek exportu činností
     * @param accountant účetní
     * @param client klient
     * @return výsledky synchronizace
     */
    TaxActivitySynchronizeRequest.TaxActivitySynchronizeResults checkActivityExportResponse(TaxAccountantDto accountant, TaxClientDto client);

    /**
     * Zkontroluje výsledek exportu středisek
     * @param accountant účetní
     * @param client klient
     * @return výsledky synchronizace
     */
    TaxCentreSynchronizeRequest.TaxCentreSynchronizeResults checkCentreExportResponse(TaxAccountantDto accountant, TaxClientDto client);

    /**
     * Zkontroluje výsledek exportu zakázek
     * @param accountant účetní
     * @param client klient
     * @return výsledky synchronizace
     */
    TaxContractSynchronizeRequest.TaxContractSynchronizeResults checkContractExportResponse(TaxAccountantDto accountant, TaxClientDto client);
}
