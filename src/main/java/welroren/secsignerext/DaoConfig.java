package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.function.Supplier;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserId;

/**
 * The thread serving one client connection, and the user context that DAOs work in: the
 * organisation of the connection's origin host and the user who authenticated on it. DAOs get it
 * as their second constructor argument; outside a connection thread {@link #getInstance()} gives
 * the system context, which has no socket, user or organisation.
 */
public class DaoConfig extends Thread {

    private static final DaoConfig SYSTEM = new DaoConfig(null, null);

    protected final Socket socket;

    private final Long originHost;

    private final long creationTime = System.currentTimeMillis();

    private volatile UserId user;

    private volatile Long dataProcessId;

    private volatile UserId clientCertUser;

    /**
     * @param socket the client socket, null for the system context
     * @param originHost the organisation id of the host the client addressed, if known
     */
    public DaoConfig(Socket socket, Long originHost) {
        this.socket = socket;
        this.originHost = originHost;
    }

    /**
     * The context of the current thread: the connection it serves, else the system context.
     */
    public static DaoConfig getInstance() {
        Thread thread = Thread.currentThread();
        return thread instanceof DaoConfig ? (DaoConfig) thread : SYSTEM;
    }

    /** Writes an audit record with the action code through the process logger. */
    public void writeAuditEntry(Connection con, Long orgId, int code, String message, Long startTime,
                                String boAffected, Long idAffected, String boAffected2) {
        Logger.getInstance().logToDbFull(con, orgId, code, message, startTime, boAffected, idAffected, boAffected2);
    }

    public long getCreationTime() {
        return creationTime;
    }

    public Long getOriginHost() {
        return originHost;
    }

    public UserId getUserId() {
        return user;
    }

    public Long getSessionUserId() {
        UserId current = user;
        return current == null ? null : current.getId();
    }

    public void setUser(UserId user) {
        this.user = user;
    }

    /**
     * The data process the current request works for, if one was set.
     */
    public Long getDataProcessId() {
        return dataProcessId;
    }

    public void setDataProcessId(Long dataProcessId) {
        this.dataProcessId = dataProcessId;
    }

    public InetAddress getRemoteAddress() {
        return socket.getInetAddress();
    }

    public InetAddress getLocalAddress() {
        return socket.getLocalAddress();
    }

    protected InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    protected OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    protected void ensureSocketOpen(Socket clientSocket) throws SocketException {
        if (clientSocket.isClosed() || !clientSocket.isConnected()) {
            throw new SocketException("Socket closed");
        }
    }

    public boolean isInputShutdown() {
        return socket.isInputShutdown();
    }

    public boolean isOutputShutdown() {
        return socket.isOutputShutdown();
    }

    public boolean isSocketClosed() {
        return socket.isClosed();
    }

    /**
     * The certificate a TLS client authenticated with, or null.
     */
    public X509Certificate getClientCertificate() {
        if (!(socket instanceof SSLSocket)) {
            return null;
        }
        try {
            Certificate[] chain = ((SSLSocket) socket).getSession().getPeerCertificates();
            return chain.length > 0 && chain[0] instanceof X509Certificate ? (X509Certificate) chain[0] : null;
        } catch (SSLPeerUnverifiedException e) {
            return null;
        }
    }

    /**
     * Whether the TLS client authenticated with a certificate that is (unless allowExpired) in its
     * validity period and is stored, not revoked, as a certificate of a user id (of the given type,
     * if one is given). That user id is then {@link #getClientCertUser()}.
     */
    public boolean hasValidClientCert(Long certificateTypeId, boolean allowExpired, Connection connection) throws SQLException {
        clientCertUser = null;
        X509Certificate certificate = getClientCertificate();
        if (certificate == null) {
            return false;
        }
        try {
            if (!allowExpired) {
                certificate.checkValidity();
            }
            byte[] encoded = certificate.getEncoded();
            UserCertificate filter = new UserCertificate();
            filter.setSubjectCommonName(commonName(certificate));
            filter.setCertificateTypeId(certificateTypeId);
            for (UserCertificate stored : dao(UserCertificate::new).findMatching(filter, connection)) {
                if (stored.getRevocationDate() == null && Arrays.equals(encoded, stored.getCertificate())) {
                    clientCertUser = dao(UserId::new).findById(stored.getUserIdId(), connection);
                    return clientCertUser != null;
                }
            }
            Logger.logWarning("The client certificate of " + certificate.getSubjectX500Principal() + " belongs to no user id");
        } catch (CertificateException e) {
            Logger.logWarning("Invalid client certificate of " + certificate.getSubjectX500Principal() + ": " + e.getMessage());
        }
        return false;
    }

    /**
     * The user id whose certificate {@link #hasValidClientCert} accepted last, or null.
     */
    public UserId getClientCertUser() {
        return clientCertUser;
    }

    private static String commonName(X509Certificate certificate) {
        try {
            for (Rdn rdn : new LdapName(certificate.getSubjectX500Principal().getName()).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    return rdn.getValue().toString();
                }
            }
        } catch (InvalidNameException e) {
            Logger.logWarning("Cannot parse the subject of the client certificate: " + e.getMessage());
        }
        return null;
    }

    private static <T extends BusinessObject> BaseDao<T> dao(Supplier<T> entity) {
        return new BaseDao<T>(RequestContext.current(), getInstance()) {
            @Override
            protected T newEntity() {
                return entity.get();
            }
        };
    }

    /**
     * The file below the configured server root that the path of the request line names, or null
     * when the path leaves the root or no root is configured.
     */
    public File resolveFile(String requestLine) {
        String root = RequestContext.current().getServerConfig().getServerRoot();
        if (root == null) {
            return null;
        }
        int query = requestLine.indexOf('?');
        String path = query < 0 ? requestLine : requestLine.substring(0, query);
        File rootDir = new File(root).getAbsoluteFile().toPath().normalize().toFile();
        File file = new File(rootDir, path).toPath().normalize().toFile();
        return file.toPath().startsWith(rootDir.toPath()) ? file : null;
    }
}
