/*
 * A client of the accountant. Its id names the client's data folders and filters its documents. A
 * null unitPath excludes it from Pohoda runs, and company supplies the ico of its result rows.
 */
package cz.quadero.taxguru.desktop.dto;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@NoArgsConstructor
@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class TaxClientDto extends AbstractDto {

    private String name;
    private String note;
    private String color;
    private String avatar;
    private String period;
    private String unitPath;
    private boolean valid;
    private CoreCompanyDto company;
    private TaxAccountantDto accountant;
    private CoreUserDto user;
}
