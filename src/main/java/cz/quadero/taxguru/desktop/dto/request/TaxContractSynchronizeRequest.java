/*
 * Describes a request to synchronise a contract, which gets a Lombok builder like its parent. It
 * also defines a typed result for each contract and a record that summarises a batch.
 */
package cz.quadero.taxguru.desktop.dto.request;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldNameConstants;
import lombok.experimental.SuperBuilder;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@SuperBuilder
@ToString
@FieldNameConstants
public class TaxContractSynchronizeRequest extends  AbstractTaxSynchronizeRequest {
    private String code;
    private String description;
    private UUID clientId;
    private String externalId;


    /**
     * Stores the contract id in the parent's entity id field, and the no-arg constructor leaves
     * the outcome and the id null.
     */
    public static class TaxContractSynchronizeResult extends AbstractTaxSynchronizeResult {
        public TaxContractSynchronizeResult(TaxSynchronizeOutcome type, UUID contractId) {
            super(type, contractId);
        }
        public TaxContractSynchronizeResult(){super();}
    }

    /**
     * Pairs the result list, held in the component named type, with the client id and the failure
     * count.
     */
    public record TaxContractSynchronizeResults(List<TaxContractSynchronizeResult> type, UUID clientId,
                                                int failedCount) {

    }
}
