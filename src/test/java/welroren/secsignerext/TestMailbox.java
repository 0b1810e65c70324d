package welroren.secsignerext;

import java.io.BufferedInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.util.List;

/**
 * A test mailbox: the gateway's own SmtpSession takes one mail on the relay socket and keeps it as
 * {sender, recipients, eml} in the list ({exception} if the session fails).
 */
final class TestMailbox {

    private TestMailbox() {
    }

    /** Starts the session thread; join it after sending. */
    static Thread receive(ServerSocket relay, RequestContext context, List<Object[]> mailbox) {
        MailProcessor processor = new MailProcessor() {
            @Override
            public void storeMail(Long orgId, int operation, String sender, String[] recipients, byte[] eml, Connection connection) {
                mailbox.add(new Object[] { sender, recipients, eml });
            }

            @Override
            public Long checkSmtpLogin(String smtpUserName, String smtpPin, Connection connection) {
                return null;
            }
        };
        Thread session = new Thread(() -> {
            Connection c = null;
            try (Socket socket = relay.accept()) {
                c = context.acquireConnection();
                new SmtpSession(socket, new BufferedInputStream(socket.getInputStream()), socket.getOutputStream(),
                        "relay.test", socket.getInetAddress(), 10000, processor, context, c, 0);
            } catch (Exception e) {
                mailbox.add(new Object[] { e });
            } finally {
                context.release(c);
            }
        });
        session.start();
        return session;
    }
}
