package cz.quadero.taxguru.desktop.service;

import cz.quadero.taxguru.desktop.dto.TaxClientDto;
import cz.quadero.taxguru.desktop.filter.Filter;
import cz.quadero.taxguru.desktop.rest.TaxGuruRestClientService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TaxClientService {

    @Autowired
    private TaxGuruRestClientService restClientService;

    /**
     * Klienti přihlášeného účetního; server vrací jen klienty účetního, kterému patří token.
     * @return klienti účetního
     */
    public List<TaxClientDto> findTaxClients() {
        return restClientService.findClients(Filter.builder().build()).getContent();
    }
}
