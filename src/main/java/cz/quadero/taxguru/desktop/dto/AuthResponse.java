/*
 * Login reply whose access token SecurityContext keeps for later calls.
 */
package cz.quadero.taxguru.desktop.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class AuthResponse {

    private String accessToken;
}
