/*
 * Lists a client's documents waiting for accounting. It builds a filter with two conditions, the
 * owner id equal to the client's id and the status equal to INSERTED, and returns the content of
 * the server's page.
 */
package cz.quadero.taxguru.desktop.service;

import cz.quadero.taxguru.desktop.dto.TaxClientDto;
import cz.quadero.taxguru.desktop.dto.TaxDocumentDto;
import cz.quadero.taxguru.desktop.enums.TaxDocumentStatus;
import cz.quadero.taxguru.desktop.filter.Filter;
import cz.quadero.taxguru.desktop.filter.FilterField;
import cz.quadero.taxguru.desktop.filter.Operator;
import cz.quadero.taxguru.desktop.rest.TaxGuruRestClientService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TaxDocumentService {

    @Autowired
    private TaxGuruRestClientService restClientService;

    /**
     * Doklady klienta, které čekají na zaúčtování (stav INSERTED); stejné doklady server vkládá do
     * datového balíčku klienta.
     * @param client klient
     * @return doklady k synchronizaci
     */
    public List<TaxDocumentDto> findDocumentsToSync(TaxClientDto client) {
        // Values are sent as strings: the client's UUID and the enum name INSERTED. Items must
        // meet both conditions.
        final Filter filter = Filter.builder().filters(List.of(
                FilterField.builder().field("owner.id").operator(Operator.EQUALS).value(client.getId().toString()).build(),
                FilterField.builder().field("status").operator(Operator.EQUALS).value(TaxDocumentStatus.INSERTED.name()).build())).build();
        return restClientService.findDocuments(filter).getContent();
    }
}
