/*
 * Username and password of a login request, with Lombok accessors.
 */
package cz.quadero.taxguru.desktop.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class AuthRequest {

    private String username;
    private String password;
}
