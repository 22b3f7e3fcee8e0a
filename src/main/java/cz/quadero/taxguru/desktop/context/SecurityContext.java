package cz.quadero.taxguru.desktop.context;

import cz.quadero.taxguru.desktop.dto.AuthResponse;

import lombok.Getter;
import lombok.Setter;

import org.springframework.stereotype.Component;

/**
 * Holds the login of the user: its token goes with every call to the server.
 */
@Component
@Getter
@Setter
public class SecurityContext {

    private volatile AuthResponse authResponse;
}
