/*
 * Describes a request to synchronise a tax centre for a client, the typed result for each centre,
 * and a record that summarises a batch.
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

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@ToString
@FieldNameConstants
public class TaxCentreSynchronizeRequest extends  AbstractTaxSynchronizeRequest{
    private String code;
    private String description;
    private UUID clientId;
    private String externalId;


    /**
     * The centre id becomes the parent's entity id.
     */
    public static class TaxCentreSynchronizeResult extends AbstractTaxSynchronizeResult {
        public TaxCentreSynchronizeResult(TaxSynchronizeOutcome type, UUID centreId) {
            super(type, centreId);
        }
        public TaxCentreSynchronizeResult(){super();}
    }

    /**
     * Bundles the per-centre results, held in the component named type, with the client id and a
     * count of failures.
     */
    public record TaxCentreSynchronizeResults(List<TaxCentreSynchronizeResult> type, UUID clientId,
                                              int failedCount) {

    }
}
