/*
 * Describes a request to synchronise pre-accounting data for a client, its typed result and a
 * record that summarises a batch. It follows the same shape as the other synchronise requests.
 */
package cz.quadero.taxguru.desktop.dto.request;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldNameConstants;

@AllArgsConstructor
@Getter
@Setter
@ToString
@FieldNameConstants
public class TaxPreAccountingSynchronizeRequest extends AbstractTaxSynchronizeRequest{
    private String code;
    private String description;
    private UUID clientId;
    private String externalId;

    /**
     * Written by hand instead of through Lombok, it gives an empty request whose fields are all
     * null.
     */
    public TaxPreAccountingSynchronizeRequest(){ super(); }

    public static class TaxPreAccountingSynchronizeResult extends AbstractTaxSynchronizeResult {
        /**
         * The pre-accounting id is kept as the parent's entity id.
         */
        public TaxPreAccountingSynchronizeResult(TaxSynchronizeOutcome type, UUID preAccountingId) {
            super(type, preAccountingId);
        }
        public TaxPreAccountingSynchronizeResult(){super();}
    }

    public record TaxPreAccountingSynchronizeResults(List<TaxPreAccountingSynchronizeResult> type, UUID clientId,
                                                     int failedCount) {

    }
}
