package welroren.secsignerext;

import java.sql.Connection;

/**
 * Login page on "login.html".
 */
public class LoginPage2 extends LoginPage {

    public LoginPage2(SecSignIdWebServerRequest request, Connection c) {
        super(request, "login.html", c);
    }

}
