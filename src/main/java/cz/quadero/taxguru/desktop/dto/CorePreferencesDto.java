/*
 * A user's preference from the server: a key, one plain string value and the owning user. Equality
 * includes the inherited id.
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
public class CorePreferencesDto extends AbstractDto {

    private String prefKey;
    private String simpleValue;
    private CoreUserDto user;
}
