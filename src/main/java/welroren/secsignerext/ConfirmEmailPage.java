/*
 * Renders the e-mail confirmation login template through LoginPage, without a database connection.
 */
package welroren.secsignerext;

public class ConfirmEmailPage extends LoginPage {
    public ConfirmEmailPage(SecSignIdWebServerRequest WebServerRequest) {
        super(WebServerRequest, "login/ConfirmEmail.html", null);
    }
}
