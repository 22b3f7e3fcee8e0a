/*
 * Carries a tax centre's code, name, note, owning client, default flag and external identifier
 * between layers, with Lombok generating the builder, accessors and toString.
 */
package cz.quadero.taxguru.desktop.dto;

import java.util.Objects;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldNameConstants;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@NoArgsConstructor
@ToString
@FieldNameConstants
@Getter
@Setter
public class TaxCentreDto extends AbstractDto {

    private String code;
    private String name;
    private String note;
    private TaxClientDto client;

    /**
     * Starts false when the object is made through the no-args constructor.
     */
    private boolean useAsDefault = false;

    private String externalId;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TaxCentreDto that)) return false;
        if (!super.equals(o)) return false;
        return Objects.equals(getId(), that.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), getId());
    }
}
