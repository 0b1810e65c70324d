/*
 * Sends one message through each of two provider settings to the same loopback stub, which records
 * what it accepts. One setting has a WebSMS access token and the other a Nexmo key and request
 * signing secret. The stub's received list then holds both messages in order, and a wrong secret
 * ends in ServiceException.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import smsgateway.SmsGatewayStub;
import welroren.user.bo.SmsProvConfig;

/**
 * A one-time password SMS goes over HTTP to the org's gateway (the stand-in on loopback), through
 * either provider; wrong credentials are refused.
 */
class SmsSenderTest {

    @Test
    void otpSmsReachesTheGatewayOfBothProviders() throws Exception {
        try (SmsGatewayStub gateway = new SmsGatewayStub(0, "tok", "key", "secret")) {
            SmsProvConfig webSms = new SmsProvConfig();
            webSms.setWebSmsAccessToken("tok");
            webSms.setSenderNameOrNmbr("SecSign");
            SmsMessage otp = new SmsMessage("+49 170 1234567", "Your one-time password: 123456");
            new SmsSender(webSms, gateway.getUrl(), 1L, 7L, 5000).send(otp);
            assertEquals(SmsSender.WEBSMS, otp.getGatewayId());

            SmsProvConfig nexmo = new SmsProvConfig();
            nexmo.setNexmoApiKey("key");
            nexmo.setNexmoReqSigSecret("secret");
            new SmsSender(nexmo, gateway.getUrl(), 1L, 7L, 5000).send(new SmsMessage("0049 170 1234567", "Code & more: 654321"));

            assertEquals(2, gateway.getReceived().size());
            // Both "+49 170 1234567" and "0049 170 1234567" arrive as 491701234567, without the
            // plus, the leading 00 or the spaces.
            assertEquals("491701234567", gateway.getReceived().get(0).to);
            assertEquals("Your one-time password: 123456", gateway.getReceived().get(0).text);
            assertEquals("SecSign", gateway.getReceived().get(0).sender);
            assertEquals("491701234567", gateway.getReceived().get(1).to);
            // The ampersand reaches the gateway unchanged.
            assertEquals("Code & more: 654321", gateway.getReceived().get(1).text);

            nexmo.setNexmoReqSigSecret("wrong");
            assertThrows(ServiceException.class, () -> new SmsSender(nexmo, gateway.getUrl(), 1L, 7L, 5000)
                    .send(new SmsMessage("+491701234567", "x")));
            // The stub does not count the refused request, so it still holds two messages.
            assertEquals(2, gateway.getReceived().size());
        }
    }
}
