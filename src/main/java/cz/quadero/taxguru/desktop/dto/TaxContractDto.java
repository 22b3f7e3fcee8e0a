/*
 * Contract as the server sends it, holding only the inherited id.
 */
package cz.quadero.taxguru.desktop.dto;

import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@NoArgsConstructor
@ToString(callSuper = true)
public class TaxContractDto extends AbstractDto {
}
