/*
 * Login page on the login.html template; it adds no behaviour of its own.
 */
package welroren.secsignerext;

import java.sql.Connection;

public class LogoutPage extends LoginPage {

    public LogoutPage(SecSignIdWebServerRequest request, Connection c) {
        super(request, "login.html", c);
    }

}
