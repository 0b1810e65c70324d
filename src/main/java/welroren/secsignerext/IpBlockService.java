/*
 * Declares the IP blocker's configuration contract: loading and saving the block settings,
 * applying them to the blocker, converting between editable text and the stored byte form of IP
 * range lists, and starting the background cleanup.
 */
package welroren.secsignerext;

import java.net.UnknownHostException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.IpBlockConfig;

public interface IpBlockService {

    @NotNull
    IpBlockConfig getIpBlockConfig()
            throws DaoException;

    void saveIpBlockConfig(@NotNull IpBlockConfig ipBlockConfig)
            throws DaoException;

    void initIpBlocker()
            throws DaoException, UnknownHostException;

    /**
     * Making UTF-8 default encoding
     */
    @NotNull
    String bytesToString(byte[] bytes);

    byte[] stringToBytes(@Nullable String string);

    @NotNull
    List<IpRange> bytesToIpRanges(byte[] bytes)
            throws UnknownHostException;

    void startCleanupTask();
}
