/*
 * Drives a smartcard used for TLS client authentication at a remote signature service, and runs
 * the remote signing protocol on top of that. Card work is done with ISO 7816 APDUs sent through
 * the inherited transmit helpers: application select, chunked certificate reads, PIN verify,
 * change and reset, status-word probes, and a raw hash signature with key reference 1; the
 * document-signing entry points throw instead. The remote path needs setTlsContextProvider first,
 * then authenticateAtBnotk, which stores an ID token and a fresh ephemeral EC key pair in fields
 * and returns the certificates on offer. signHashesRemote reads those fields, fetches activation
 * data once, posts the hashes in batches and writes each returned signature back into its hash
 * item.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

public class BnotkUaCard extends SignCard implements TransportPinCard, PinManagedCard, PinCapableSigner {
  /**
   * Set only after a successful setSignaturePin or verifySignaturePinCallback, and cleared by
   * clearPinState. It is never read back from the card; isSignaturePinVerified asks the card
   * instead.
   */
  private boolean pinVerified;
  /**
   * Every network method checks this for null and throws CertificateException2 before sending, so
   * it must be set before authenticateAtBnotk or signHashesRemote.
   */
  private TlsContextProvider tlsContextProvider;
  /**
   * Base64 of the raw IdP response body. authenticateAtBnotk sets it, fetchCertificates sends it
   * as a bearer token, and requestExtendedIdToken sends it in its JSON body.
   */
  private String idToken;
  /**
   * Replaced on each authenticateAtBnotk call. signHashesRemote refuses to run while it is null
   * and signs every request's activation data with it.
   */
  private EcPrivateKey ephemeralKey;
  /**
   * DER form of the public half of ephemeralKey, built by encodeEphemeralPublicKey and always
   * replaced together with it.
   */
  private byte[] ephemeralPublicKey;

  /**
   * The application is selected right after the superclass set-up, so a channel without it fails
   * with a CardException before the constructor's closing ServiceException is reached.
   */
  protected BnotkUaCard(CardChannel channel) throws CardException, ServiceException {
    super(channel);
    selectApplication();
    throw new ServiceException("Bitte kontaktieren Sie Beispielfirma unter vertrieb@beispielfirma.example, um die Beispielprodukt-Edition mit Unterstützung der BNotK-Fernsignatur zu erhalten.");
  }

  @Override
  public void selectMasterFile() {
    Logger.logInfo("Select master file not possible and not necessary on BNotK UA card.");
  }

  protected void selectApplication() throws CardException, ServiceException {
    // SELECT by AID of the BNotK UA application
    byte[] command = new byte[]{0, -92, 4, 12, 11, -24, 43, 6, 1, 4, 1, -127, -61, 31, 2, 1};
    // The command is CLA 00, INS A4, P1 04 (select by name), P2 0C (no response data) and Lc 11,
    // followed by the 11 identifier bytes.
    byte[] response = this.transmit(command);
    // Java bytes are signed, so -112 is 0x90; only status word 0x9000 counts as success.
    if (response[response.length - 2] != -112 || response[response.length - 1] != 0) {
      throw new CardException(response[response.length - 2], response[response.length - 1], "Cannot select the BNotK UA application.");
    }
  }

  @Override
  public byte[] signDigest(byte[] data, byte[] pin, HashAlgorithm hashAlgorithm, boolean flag, byte[] additionalData) throws ServiceException {
    throw new ServiceException("The BNotK UA card cannot sign document hashes, it can only do TLS client authentication at the BNotK remote signature service.");
  }

  @Override
  public byte[] signWithPin(byte[] data, byte[] pin, HashAlgorithm hashAlgorithm, boolean flag, boolean secondFlag, PinCallback callback) throws ServiceException {
    throw new ServiceException("The BNotK UA card cannot sign document hashes, it can only do TLS client authentication at the BNotK remote signature service.");
  }

  @Override
  public byte[] signDigestWithPin(byte[] data, byte[] pin, HashAlgorithm hashAlgorithm, boolean flag, PinCallback callback) throws ServiceException {
    throw new ServiceException("The BNotK UA card cannot sign document hashes, it can only do TLS client authentication at the BNotK remote signature service.");
  }

  @Override
  public byte[] signDigest(byte[] digest) throws CardException, ServiceException {
    // This is the only signing path that reaches the card. It uses key reference 1 through
    // signDigestInfo, while all the document-signing overloads throw.
    return this.signDigestInfo(digest, 1);
  }

  @Override
  public void signDocumentHashes(byte[] data) throws ServiceException {
    throw new ServiceException("The BNotK UA card cannot sign document hashes, it can only do TLS client authentication at the BNotK remote signature service.");
  }

  @Override
  public void changePinWithCallback(PinCallback callback) throws ServiceException {
    throw new ServiceException("The BNotK UA card cannot sign document hashes, it can only do TLS client authentication at the BNotK remote signature service.");
  }

  @Override
  public void clearPinState() {
    // Resets only the local flag and sends nothing to the card, so a PIN state held on the card is
    // unaffected.
    this.pinVerified = false;
  }

  @Override
  public byte[] getCertificate() throws CardException, ServiceException {
    return this.readCertificate();
  }

  @Override
  public byte[] readCertificate() throws CardException, ServiceException {
    // Reads elementary file 52737 (0xCE01) with the chunked DER reader below.
    return this.readCertificateFile(52737);
  }

  private final byte[] readCertificateFile(int fileId) throws ServiceException, CardException {
    // The first chunk comes from offset 0. Its size depends on readBinary, and the DER header in
    // it decides how many more reads follow.
    byte[] chunk = this.readBinary(fileId, 0);
    // DER SEQUENCE with a two-byte length; read the rest until the whole certificate is there
    if (chunk.length >= 4 && chunk[0] == 48 && chunk[1] == -126) {
      // Total size is the 4 header bytes plus the two length bytes. For example, 30 82 04 A0 gives
      // 4 + 0x04A0 = 1188 bytes, so with 256-byte chunks reads continue at offsets 256, 512, 768
      // and 1024.
      int totalLength = 4 + ((chunk[2] & 255) << 8) + (chunk[3] & 255);
      int offset = chunk.length;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
        out.write(chunk);
        while (offset < totalLength) {
          chunk = this.readBinary(fileId, offset);
          out.write(chunk);
          offset += chunk.length;
        }
      } catch (IOException ex) {
        throw new ServiceException("IOEx in getCertificateFromImplicitlySelectedFile BNotK UA: " + ex.getMessage(), ex);
      }
      return out.toByteArray();
    } else {
      // Any other start, such as a short length form or fewer than 4 bytes, is rejected with the
      // chunk in hex.
      throw new ServiceException("The cert EF does not contain DER: " + DeviceHashCodec.toHexString(chunk));
    }
  }

  @Override
  public void resetPin(byte[] oldPin, byte[] newPin) throws CardException, ServiceException {
    // A reset takes exactly the same path as a change: CHANGE REFERENCE DATA with the old PIN on
    // reference 129 (0x81).
    this.changePin(oldPin, newPin);
  }

  @Override
  public void changePin(byte[] oldPin, byte[] newPin) throws CardException, ServiceException {
    // Only the new PIN is checked against the 6 to 15 signature PIN bounds. The old PIN goes to
    // the card unchecked, so the card judges it.
    if (newPin.length < this.getMinSigPinLength()) {
      throw new ServiceException(1034, ErrorCatalog.getMessage(13000015) + ": " + this.getMinSigPinLength());
    } else if (newPin.length > this.getMaxSigPinLength()) {
      throw new ServiceException(1035, ErrorCatalog.getMessage(13000016) + ": " + this.getMaxSigPinLength());
    } else {
      this.changeReferenceData(oldPin, newPin, 129);
    }
  }

  @Override
  public void verifySignaturePin() throws CardException, ServiceException {
    this.verifyReference(129);
  }

  protected void verifyPinWithReference(byte[] pin, byte reference) throws CardException, ServiceException {
    // Both bounds come from getMinPinLength and getMaxPinLength, 6 and 15. This keeps the single
    // Lc byte below 16.
    if (pin.length < this.getMinPinLength()) {
      throw new ServiceException(1034, ErrorCatalog.getMessage(13000015) + ": " + this.getMinPinLength());
    } else if (pin.length > this.getMaxPinLength()) {
      throw new ServiceException(1035, ErrorCatalog.getMessage(13000016) + ": " + this.getMaxPinLength());
    } else {
      // VERIFY
      byte[] command = new byte[5 + pin.length];
      // VERIFY header: CLA 00, INS 20, P1 00 and P2 set to the PIN reference, followed by Lc and
      // the PIN bytes.
      command[0] = 0;
      command[1] = 32;
      command[2] = 0;
      command[3] = reference;
      command[4] = (byte) pin.length;
      System.arraycopy(pin, 0, command, 5, pin.length);
      byte[] response = this.transmit(command);
      // Masking with 255 turns the signed bytes into 0 to 255, so the status words compare as
      // unsigned values below.
      int sw1 = response[response.length - 2] & 255;
      int sw2 = response[response.length - 1] & 255;
      if (sw1 == 144 && sw2 == 0) {
        return;
      }

      // Any 0x63xx counts as a wrong PIN, and the low nibble is the retry count. For example, 63
      // C2 gives 0xC2 & 15 = 2, and 63 00 gives 0.
      if (99 == sw1) {
        int retries = sw2 & 15;
        throw new ServiceException(603, ErrorCatalog.formatMessage(13000017, "" + retries), retries);
      }

      // 0x6A80 is reported with the same generic message that the final CardException uses, but as
      // a ServiceException with code 603.
      if (sw1 == 106 && sw2 == 128) {
        throw new ServiceException(603, ErrorCatalog.getMessage(13000012));
      }

      // 0x6983 and 0x6984 get their own messages. 0x6984 alone uses code 611.
      if (sw1 == 105 && sw2 == 131) {
        throw new ServiceException(603, ErrorCatalog.getMessage(12000006));
      }

      if (sw1 == 105 && sw2 == 132) {
        throw new ServiceException(611, "Signatur-PIN: " + ErrorCatalog.getMessage(12000012));
      }

      // Every status word not matched above ends here with the raw SW1 and SW2.
      throw new CardException(sw1, sw2, ErrorCatalog.getMessage(13000012));
    }
  }

  protected void verifyPinWithCallback(byte reference, PinCallback callback) throws CardException, ServiceException {
    // Header-only VERIFY, so the PIN does not come from this code. transmitWithPinCallback gets
    // the callback, and its arguments 6 and 15 match the minimum and maximum PIN lengths.
    byte[] command = new byte[]{0, 32, 0, reference};
    byte[] response = this.transmitWithPinCallback(command, 6, (byte) 1, 0, 15, callback);
    int sw1 = response[response.length - 2] & 255;
    int sw2 = response[response.length - 1] & 255;
    // The status words are mapped exactly as in verifyPinWithReference, so both entry paths report
    // the same errors.
    if (sw1 == 144 && sw2 == 0) {
      return;
    }

    if (99 == sw1) {
      int retries = sw2 & 15;
      throw new ServiceException(603, ErrorCatalog.formatMessage(13000017, "" + retries), retries);
    }

    if (sw1 == 106 && sw2 == 128) {
      throw new ServiceException(603, ErrorCatalog.getMessage(13000012));
    }

    if (sw1 == 105 && sw2 == 131) {
      throw new ServiceException(603, ErrorCatalog.getMessage(12000006));
    }

    if (sw1 == 105 && sw2 == 132) {
      throw new ServiceException(611, "Signatur-PIN: " + ErrorCatalog.getMessage(12000012));
    }

    throw new CardException(sw1, sw2, ErrorCatalog.getMessage(13000012));
  }

  private final void changeReferenceData(byte[] oldPin, byte[] newPin, int reference) throws CardException, ServiceException {
    // CHANGE REFERENCE DATA with old and new PIN in the data field
    byte[] command = new byte[5 + oldPin.length + newPin.length];
    // CLA 00, INS 24 (CHANGE REFERENCE DATA), P1 00 and P2 set to the reference; the old and new
    // PINs are simply concatenated in the data field.
    command[0] = 0;
    command[1] = 36;
    command[2] = 0;
    command[3] = (byte) reference;
    // Lc is one byte. With the callers' bounds of 15 digits at most for the new PIN, a 15-digit
    // old PIN gives 30.
    command[4] = (byte) (oldPin.length + newPin.length);
    System.arraycopy(oldPin, 0, command, 5, oldPin.length);
    System.arraycopy(newPin, 0, command, 5 + oldPin.length, newPin.length);
    byte[] response = this.transmit(command);
    // The raw signed bytes are compared here, so -112 stands for 0x90. 99 works unmasked because
    // 0x63 is positive.
    if (response[response.length - 2] == -112 && response[response.length - 1] == 0) {
      return;
    }

    if (99 == response[response.length - 2]) {
      int retries = response[response.length - 1] & 15;
      throw new ServiceException(603, ErrorCatalog.formatMessage(13000017, "" + retries), retries);
    }

    // Unlike the verify paths, 0x6983 and 0x6984 are not mapped and end here as CardException.
    throw new CardException(response[response.length - 2], response[response.length - 1], ErrorCatalog.getMessage(13000012));
  }

  protected byte[] signDigestInfo(byte[] digest, int keyReference) throws CardException, ServiceException {
    byte[] hash;
    try {
      // If the input parses as a DigestInfo, only the bare hash inside is sent to the card.
      DigestInfo digestInfo = DigestEncoder.parseDigestInfo(digest, null);
      hash = digestInfo.getDigest();
    } catch (Exception ex) {
      Logger.logWarning("No hash OID found in digest for BNotK UA card. Will use the digest as hash directly.");
      // Any parse failure falls back to sending the whole input as the hash, so a raw hash of any
      // length is accepted.
      hash = digest;
    }

    // Extended length command: three-byte Lc, the hash, two-byte Le
    byte[] command = new byte[9 + hash.length];
    // The command is CLA 0x80, INS 0x68, P1 set to the key reference and P2 0x30. The command
    // holds 4 header bytes, 3 Lc bytes, the hash and 2 Le bytes, hence 9 + length.
    command[0] = -128;
    command[1] = 104;
    command[2] = (byte) keyReference;
    command[3] = 48;
    // Extended length: a zero byte, then Lc as two bytes. A 32-byte hash gives Lc 00 00 20 and a
    // 41-byte command.
    command[4] = 0;
    command[5] = (byte) (hash.length >> 8);
    command[6] = (byte) (hash.length & 255);
    System.arraycopy(hash, 0, command, 7, hash.length);
    // Le 00 00 in extended form lets the card return a signature of any length.
    command[7 + hash.length] = 0;
    command[7 + hash.length + 1] = 0;
    byte[] response = this.transmit(command);
    if (response[response.length - 2] == -112 && response[response.length - 1] == 0) {
      // Everything before the trailing status word is returned as the signature.
      byte[] signature = new byte[response.length - 2];
      System.arraycopy(response, 0, signature, 0, response.length - 2);
      return signature;
    }

    throw new CardException(response[response.length - 2], response[response.length - 1], ErrorCatalog.getMessage(13000022));
  }

  protected static byte[] decipher(byte[] data, int keyReference) throws ServiceException {
    throw new ServiceException("decrypt not implemented yet with BNotK UA card");
  }

  @Override
  public byte[] decrypt(byte[] data) throws ServiceException {
    return decipher(data, 130);
  }

  @Override
  public int getMinPinLength() {
    // These bounds (6 to 15) are enforced by verifyPinWithReference and by the transport-PIN
    // overload of changeReferenceData.
    return 6;
  }

  @Override
  public int getMaxPinLength() {
    return 15;
  }

  @Override
  public int getMinSigPinLength() {
    // The signature PIN bounds are enforced only by changePin and resetPin.
    return 6;
  }

  @Override
  public int getMaxSigPinLength() {
    return 15;
  }

  @Override
  public int getMinTransportPinLength() {
    return 6;
  }

  @Override
  public int getMinNewPinLength() {
    return 6;
  }

  @Override
  public int getMinResetPinLength() {
    return 6;
  }

  @Override
  public int getMinUnblockPinLength() {
    return 6;
  }

  @Override
  public void setPin(byte[] transportPin, byte[] newPin) throws CardException, ServiceException {
    // The byte -127 selects the transport-PIN overload below. It checks lengths and then casts
    // -127 to int, which the command writes back as 0x81, the same P2 that changePin reaches with
    // 129.
    this.changeReferenceData(transportPin, newPin, (byte) -127);
  }

  @Override
  public void unblockPin(byte[] transportPin, byte[] newPin) throws CardException, ServiceException {
    // Identical to setPin: an unblock is a CHANGE REFERENCE DATA from the transport PIN to the new
    // PIN.
    this.changeReferenceData(transportPin, newPin, (byte) -127);
  }

  private final void changeReferenceData(byte[] transportPin, byte[] newPin, byte reference) throws CardException, ServiceException {
    // The transport PIN must be exactly 6 bytes, and the new PIN must be 6 to 15. Only then is the
    // int overload called, which does the APDU.
    if (transportPin.length != 6) {
      throw new ServiceException(1034, "Transport PIN length must be exactly 6");
    } else if (newPin.length < this.getMinPinLength()) {
      throw new ServiceException(1034, "minimal PIN length: " + this.getMinPinLength());
    } else if (newPin.length > this.getMaxPinLength()) {
      throw new ServiceException(1035, "maximal PIN length: " + this.getMaxPinLength());
    } else {
      this.changeReferenceData(transportPin, newPin, (int) reference);
    }
  }

  @Override
  public void ensurePinVerified() throws CardException, ServiceException {
    // ensurePinVerified, verifyPin and verifyPinOnly all end in the same PIN-pad VERIFY on
    // reference 129.
    this.verifyPin();
  }

  @Override
  public void verifyPinOnly() throws CardException, ServiceException {
    this.verifyReference(129);
  }

  @Override
  public boolean supportsPinVerification() {
    return true;
  }

  /**
   * 36864 is 0x9000, that is SW1 144 and SW2 0. Any other status word, including 0x6984, gives
   * false.
   */
  private final boolean isPinVerifiedFor(byte reference) throws ServiceException {
    return getStatusWord(reference) == 36864;
  }

  @Override
  public boolean isSignatureAuthorized() throws ServiceException {
    return this.isSignaturePinVerified();
  }

  @Override
  public boolean isSignaturePinVerified() throws ServiceException {
    // Sends a header-only VERIFY for reference 0x81, so the answer comes from the card and not
    // from pinVerified.
    return isPinVerifiedFor((byte) -127);
  }

  @Override
  public void verifyPin() throws CardException, ServiceException {
    this.verifyReference(129);
  }

  private final void verifyReference(int reference) throws CardException, ServiceException {
    // Header-only VERIFY: the PIN is entered through transmitWithPinPad, whose arguments 6 and 15
    // match the PIN length bounds.
    byte[] command = new byte[]{0, 32, 0, (byte) reference};
    byte[] response = this.transmitWithPinPad(command, 6, 0, (byte[]) null, (byte) 1, 0, 15);
    // Unlike setSignaturePin, success here leaves pinVerified unchanged.
    if (response[response.length - 2] == -112 && response[response.length - 1] == 0) {
      return;
    }

    if (99 == response[response.length - 2]) {
      int retries = response[response.length - 1] & 15;
      throw new ServiceException(603, ErrorCatalog.formatMessage(13000017, "" + retries), retries);
    }

    // Status words other than 0x9000 and 0x63xx, including 0x6983 and 0x6984, become a
    // CardException with the 13000018 message.
    throw new CardException(response[response.length - 2], response[response.length - 1], ErrorCatalog.getMessage(13000018));
  }

  @Override
  public void setSignaturePin(byte[] pin) throws ServiceException, CardException {
    // The flag is set only when verifyPinWithReference returns, because every failing status word
    // throws before that point.
    this.verifyPinWithReference(pin, (byte) -127);
    this.pinVerified = true;
  }

  @Override
  public boolean verifySignaturePinCallback(PinCallback callback) throws ServiceException, CardException {
    // Either the method returns true or an exception is thrown. false is never returned.
    this.verifyPinWithCallback((byte) -127, callback);
    this.pinVerified = true;
    return true;
  }

  @Override
  public boolean isPinVerified() {
    return this.pinVerified;
  }

  @Override
  public void setSignaturePinReference(byte[] puk, byte[] newPin) throws CardException, ServiceException {
    this.setSignatureKey(puk, newPin);
  }

  @Override
  public void unsupportedOperation() throws ServiceException {
    throw new ServiceException(ErrorCatalog.getMessage(13000063));
  }

  @Override
  public boolean isSignaturePinBlocked() throws ServiceException {
    return isPinBlockedFor((byte) -127);
  }

  private final boolean isPinBlockedFor(byte reference) throws ServiceException {
    int statusWord = getStatusWord(reference);
    // 25536 is 0x63C0, a wrong-PIN status with 0 tries left, and 27011 is 0x6983. Any other status
    // word, including a 0x63Cx with tries left, counts as not blocked.
    return statusWord == 25536 || statusWord == 27011;
  }

  // A VERIFY without data only reports the PIN state in the status word
  private final int getStatusWord(byte reference) throws ServiceException {
    byte[] command = new byte[]{0, 32, 0, reference};
    byte[] response = this.transmit(command);
    // The two bytes are combined as SW1 << 8 | SW2. For example, 69 83 gives 27011, which
    // isPinBlockedFor treats as blocked.
    int sw1 = response[response.length - 2] & 255 & 255;
    int sw2 = response[response.length - 1] & 255 & 255;
    return sw1 << 8 | sw2;
  }

  @Override
  public boolean isTransportPinRequired() {
    return false;
  }

  @Override
  public boolean isSignaturePinLocked() throws ServiceException {
    // Runs the same probe as isSignaturePinBlocked, so the two always agree.
    return isPinBlockedFor((byte) -127);
  }

  public static int getDefaultMinPinLength() {
    // These defaults (8 to 15) are applied only to the PUK length in setSignatureKey, not to PINs.
    return 8;
  }

  public static int getDefaultMaxPinLength() {
    return 15;
  }

  @Override
  public void setSignatureKey(byte[] puk, byte[] newPin) throws ServiceException, CardException {
    if (puk.length < getDefaultMinPinLength()) {
      throw new ServiceException(1034, ErrorCatalog.getMessage(13000015) + ": " + getDefaultMinPinLength());
    } else if (puk.length > getDefaultMaxPinLength()) {
      throw new ServiceException(1035, ErrorCatalog.getMessage(13000016) + ": " + getDefaultMaxPinLength());
    } else {
      // RESET RETRY COUNTER
      byte[] command = new byte[5 + puk.length];
      // RESET RETRY COUNTER: CLA 00, INS 2C, P1 01 and P2 0x81, with only the PUK in the data
      // field.
      command[0] = 0;
      command[1] = 44;
      command[2] = 1;
      command[3] = -127;
      command[4] = (byte) puk.length;
      System.arraycopy(puk, 0, command, 5, puk.length);
      byte[] response = this.transmit(command);
      int sw1 = response[response.length - 2] & 255;
      int sw2 = response[response.length - 1] & 255;
      if (sw1 == 144 && sw2 == 0) {
        return;
      }

      // The status word mapping follows verifyPinWithReference, except that 0x6A80 is not singled
      // out and falls through to CardException.
      if (99 == sw1) {
        int retries = sw2 & 15;
        throw new ServiceException(603, ErrorCatalog.formatMessage(13000017, "" + retries), retries);
      }

      if (sw1 == 105 && sw2 == 131) {
        throw new ServiceException(603, ErrorCatalog.getMessage(12000006));
      }

      if (sw1 == 105 && sw2 == 132) {
        throw new ServiceException(611, "Signatur-PIN: " + ErrorCatalog.getMessage(12000012));
      }

      throw new CardException(sw1, sw2, ErrorCatalog.getMessage(13000012));
    }
  }

  @Override
  public void unsupportedKeyOperation() throws ServiceException {
    throw new ServiceException(ErrorCatalog.getMessage(13000063));
  }

  @Override
  public boolean isSignatureSupported() {
    return true;
  }

  @Override
  public boolean isDecryptionSupported() {
    return false;
  }

  @Override
  public boolean isAuthenticationSupported() {
    return true;
  }

  @Override
  public String getTypeName() {
    return "PIN";
  }

  @Override
  public int getMaxSignatureSize() {
    return 80;
  }

  @Override
  public boolean requiresPin() {
    return true;
  }

  @Override
  public int getMaxPinRetries() {
    return Integer.MAX_VALUE;
  }

  @Override
  public String getCardName() {
    return "BNotK UA";
  }

  public void setTlsContextProvider(TlsContextProvider provider) {
    // It can be replaced at any time. Each remote call reads it at the moment it sends.
    tlsContextProvider = provider;
  }

  public void signHashesRemote(SignatureRequest[] requests, RemoteCertificate certificate, HashAlgorithm hashAlgorithm, Random random)
      throws CertificateException2 {
    // These checks throw NullPointerException, not CertificateException2, when authenticateAtBnotk
    // has not run successfully before.
    Objects.requireNonNull(idToken, "The BNotK ID token is still null. Cannot sign.");
    Objects.requireNonNull(ephemeralKey, "Our ephemeral secp521r1 key is still null. Cannot sign at BNotK.");
    Objects.requireNonNull(ephemeralPublicKey, "Our public ephemeral secp521r1 key is still null. Cannot sign at BNotK.");
    // A null certificate, or one without a wrapped key ID, also stops here with
    // NullPointerException.
    String id = null == certificate ? null : certificate.getWrappedKeyId();
    Objects.requireNonNull(id, "The BNotK HSM wrapped key ID is still null. Cannot sign at BNotK.");
    // The activation data is fetched once per call and reused for every batch.
    Asn1Sequence sad = requestExtendedIdToken(this.idToken, ephemeralPublicKey);
    // Requests are sent in batches of at most 100
    for (int offset = 0; ; ) {
      // Batches count requests, not hashes, since a request may carry several hash items. 250
      // requests give batches of 100, 100 and 50, then batchSize 0 ends the loop. An empty array
      // still fetches the activation data but sends nothing.
      int batchSize = Math.min(100, requests.length - offset);
      if (batchSize < 1) break;
      sendSignatureRequest(sad, id, ephemeralKey, requests, offset, batchSize, hashAlgorithm, random);
      offset += batchSize;
    }
  }

  public RemoteCertificate[] authenticateAtBnotk(Random random) throws CertificateException2 {
    Logger.logInfo("Will authenticate at the BNotK remote signature service using the inserted authentication smartcard.");
    String url = "https://login.bnotk.de/auth/realms/RemoteSignature/auth/tls";
    if (null == tlsContextProvider) {
      throw new CertificateException2(false, "Could not send a message to the BNotK IdP at "
          + url + " since no TLS client context provider has been set.");
    } else {
      // The provider's TLS context is reset before the IdP request, so the exchange does not reuse
      // state from an earlier connection.
      this.tlsContextProvider.getTlsContext().reset();
      HttpContent httpResponse;
      try {
        httpResponse = HttpRequest.request(
            url,
            "GET",
            null,
            null,
            "application/json",
            false,
            false,
            this.tlsContextProvider.getTlsContext(),
            0,
            3,
            null,
            false);
      } catch (Exception ex) {
        throw new CertificateException2(false, "Could not send a message to the BNotK IdP at " + url + ": " + ex.getMessage(), ex);
      }
      // The response body is not parsed. Its bytes are Base64-encoded as they are and kept as the
      // token.
      idToken = Base64Util.encode(httpResponse.getBody());
      // Each authentication makes a new ephemeral key pair. Later signHashesRemote calls use the
      // pair from the latest successful authentication.
      ephemeralKey = generateEphemeralKey(random);
      ephemeralPublicKey = encodeEphemeralPublicKey(ephemeralKey);
      // The certificates are fetched only after the token and key fields are set, so a failure
      // here still leaves them set.
      return fetchCertificates();
    }
  }

  private final RemoteCertificate[] fetchCertificates() throws CertificateException2 {
    String url = "https://eid.bnotk.de/KeyManager/api/resources/certificates?application=RemoteSignature";
    if (null == tlsContextProvider) {
      throw new CertificateException2(false, "Could not send a message to the BNotK key manager at "
          + url + " since no TLS client context provider has been set.");
    } else {
      // The ID token stored by authenticateAtBnotk is sent as a bearer token.
      Map<String, String> headers = Collections.singletonMap("Authorization", "Bearer " + idToken);
      HttpContent httpResponse;
      try {
        httpResponse = HttpRequest.request(
            url,
            "GET",
            headers,
            null,
            "application/json",
            false,
            false,
            tlsContextProvider.getTlsContext(),
            0,
            Integer.MAX_VALUE,
            null,
            false);
      } catch (Exception ex) {
        throw new CertificateException2(false, "Could not query the certificates at the BNotK key manager at " + url + ": " + ex.getMessage(), ex);
      }
      ArrayList<RemoteCertificate> certificates = new ArrayList<>();
      String responseText = null;
      try {
        String charset = httpResponse.getCharset();
        // The body is decoded with the charset the response declares, or with UTF-8 when it
        // declares none.
        responseText = new String(httpResponse.getBody(),null == charset ? "UTF-8" : charset);
        JsonObject jsonResponse = JsonParser.parse(responseText);
        JsonArray certArray = jsonResponse.getArray("array");
        if (null == certArray) {
          throw new CertificateException2(false, "Missing 'array' in BNotK get-certificates response at " + url + ": " + responseText);
        }
        // An empty list raises a user-facing message, in German, saying the remote signature
        // access may not be activated yet.
        if (certArray.size() < 1) {
          throw new CertificateException2(false, "Die BNotK hat Ihren Fernsignaturzugang evtl. noch nicht aktiviert. Sie können es später erneut versuchen oder bei der BNotK nachfragen." +
                  " Details: The 'array' in the BNotK get-certificates response at " + url + " is empty: " + responseText);
        }
        Logger.logInfo("The BNotK remote signature service reports " + certArray.size() + " signature certificates.");
        for (int idx = 0; idx < certArray.size(); ++idx) {
          JsonObject certObj = certArray.getObject(idx);
          JsonArray links = certObj.getArray("links");
          if (null == links) {
            throw new CertificateException2(false, "The first certificate in the BNotK get-certificates response at " + url + " does not contain links: " + responseText);
          }
          String wrappedKeyId = null;
          // All links are scanned. If several have type hsm-wrapped-key, the last one wins.
          for (int i = 0; i < links.size(); i++) {
            JsonObject link = links.getObject(i);
            String linkId = link.getString("id");
            String type = link.getString("type");
            if ("hsm-wrapped-key".equals(type)) {
              wrappedKeyId = linkId;
            }
          }
          String certB64 = certObj.getString("value");
          if (null == certB64) {
            throw new CertificateException2(false, "The first certificate in the BNotK get-certificates response at " + url + " does not contain a value: " + responseText);
          }
          byte[] certDer = Base64Util.decode(certB64);
          X509Cert x509;
          try {
            x509 = new X509Cert(certDer);
          } catch (Exception ex) {
            throw new CertificateException2(false, "The first certificate in the BNotK get-certificates response at " + url + " does not contain a value that cannot be parsed as DER encoded X.509 certificate: " + ex.getMessage() + ": " + responseText, ex);
          }
          // An expired certificate is only skipped with a warning. A missing wrapped key ID is
          // checked only for certificates that are still valid.
          if (x509.getNotAfter().before(new Date())) {
            Logger.logWarning("Skipping the BNotK offered signature certificate of " + x509.getSubject() + " since it has expired on " + x509.getNotAfter() + " already.");
          } else {
            if (null == wrappedKeyId) {
              throw new CertificateException2(false, "No hsm-wrapped-key found in the BNotK get-certificates response from " + url + ": " + responseText);
            }
            RemoteCertificate rc = new RemoteCertificate(x509,wrappedKeyId);
            certificates.add(rc);
          }
        }
      } catch (JsonException ex) {
        throw new CertificateException2(false, "Unparseable response for the BNotK get-certificates request from " + url + ": " + responseText + ": " + ex.getMessage(), ex);
      } catch (UnsupportedEncodingException ex) {
        throw new CertificateException2(false, "Unsupported encoding of the BNotK get-certificates response from " + url + ": " + responseText + ": " + ex.getMessage(), ex);
      }
      // If every offered certificate has expired, the loop succeeds but this check still fails the
      // call.
      if (certificates.isEmpty()) {
        throw new CertificateException2(false, "No valid signature certificate found in the BNotK get-certificates response from " + url + ".");
      } else {
        return certificates.toArray(new RemoteCertificate[0]);
      }
    }
  }

  private static EcPrivateKey generateEphemeralKey(Random rnd) throws CertificateException2 {
    try {
      EcKeyGenerator keyGen = new EcKeyGenerator();
      // Any generator failure is wrapped in CertificateException2, so callers see one exception
      // type.
      return keyGen.generateKeyPair(rnd);
    } catch (Exception ex) {
      throw new CertificateException2(false, "Ephemeral ECDH secp521r1 key generation for BNotK remote signature failed: " + ex.getMessage(), ex);
    }
  }

  private static byte[] encodeEphemeralPublicKey(EcPrivateKey ephPri) throws CertificateException2 {
    try {
      // Builds SEQUENCE { SEQUENCE { curve OID }, BIT STRING }, where the curve OID comes from the
      // key's own parameters.
      Asn1Sequence seq = new Asn1Sequence(true);
      Asn1Sequence root = new Asn1Sequence(true);
      seq.add(root);
      String curveOid = ephPri.getPublicKey().getParameters().getOid();
      root.add(OidRegistry.lookup(curveOid));
      byte[] pubkeyBytes = ephPri.getPublicKey().getEncodedPoint();
      // Leading byte of the bit string: no unused bits
      byte[] bsBytes = new byte[pubkeyBytes.length + 1];
      // The copy starts at index 1, so byte 0 stays 0, which is the unused-bits count of the BIT
      // STRING. A 65-byte point gives 66 content bytes.
      System.arraycopy(pubkeyBytes, 0, bsBytes, 1, pubkeyBytes.length);
      seq.add(new Asn1BitString(bsBytes));
      byte[] der = seq.getEncoded();
      return der;
    } catch (Exception ex) {
      throw new CertificateException2(false, "Ephemeral ECDH secp521r1 key encoding for BNotK remote signature failed: " + ex.getMessage(), ex);
    }
  }

  private final Asn1Sequence requestExtendedIdToken(String token, byte[] publicKey) throws CertificateException2 {
    String url = "https://login.bnotk.de/auth/realms/RemoteSignature/id-token/sad";
    Map<String, String> json = new HashMap<>();
    // The JSON body carries the ID token and the Base64 of the DER public key, which ties the
    // returned activation data to the ephemeral key.
    json.put("idToken", token);
    json.put("sadPublicKey", Base64Util.encode(publicKey));
    byte[] body = JsonWriter.toJson(json).getBytes(StandardCharsets.UTF_8);
    if (null == this.tlsContextProvider) {
      throw new CertificateException2(false, "Could not send a message to the BNotK at "
          + url + " since no TLS client context provider has been set.");
    } else {
      HttpContent httpResponse;
      try {
        httpResponse = HttpRequest.request(
            url,
            "POST",
            null,
            body,
            "application/json",
            false,
            true,
            this.tlsContextProvider.getTlsContext(),
            0,
            Integer.MAX_VALUE,
            null,
            false);
      } catch (Exception ex) {
        throw new CertificateException2(false, "BNotK extend ID token request at " + url + " failed: " + ex.getMessage(), ex);
      }
      byte[] responseBody = httpResponse.getBody();
      try {
        // The DER reply is returned as an ASN.1 sequence. sendSignatureRequest embeds it unchanged
        // as the first element of each request.
        return (Asn1Sequence) Asn1Decoder.decode(responseBody);
      } catch (ParseException ex) {
        throw new CertificateException2(false, "The received extended BNotK ID token " + DeviceHashCodec.toHexString(responseBody) + " is no DER encoded ASN.1 sequence: " + ex.getMessage(), ex);
      }
    }
  }

  private final void sendSignatureRequest(Asn1Sequence signatureActivationData, String keyId, EcPrivateKey ephemeralKey, SignatureRequest[] requests, int offset, int count, HashAlgorithm hashAlgorithm, Random random) throws CertificateException2 {
    // The activation payload is SEQUENCE { activation data, UTF8String key ID, AlgorithmIdentifier
    // of the hash algorithm, SEQUENCE of OCTET STRING hashes }.
    Asn1Sequence sad = new Asn1Sequence(true);
    sad.add(signatureActivationData);
    sad.add(new Asn1Utf8String(keyId));
    Asn1AlgorithmIdentifier digestAlg = new Asn1AlgorithmIdentifier(hashAlgorithm.getOid(), null);
    sad.add(digestAlg);
    Asn1Sequence hashes = new Asn1Sequence(true);
    sad.add(hashes);
    // Hashes are added request by request and item by item for requests[offset] up to
    // requests[offset + count - 1]. The reply is mapped back in the same order.
    for (int i = offset; i < offset + count; i++) {
      SignatureRequest req = requests[i];
      SignatureHashItem[] hashItems = req.getHashItems();
      for (SignatureHashItem si : hashItems) {
        Asn1OctetString hs = new Asn1OctetString(si.getHash());
        hashes.add(hs);
      }
    }
    Logger.logInfo("Sending " + hashes.size() + " hashes to the BNotK remote signature service.");
    EcdsaSigner ecdsaSigner = new EcdsaSigner(ephemeralKey.getPublicKey().getParameters());
    byte[] signature;
    try {
      // The DER of the whole payload is hashed with HashUtils and then ECDSA-signed with the
      // ephemeral private key.
      HashUtils hashUtils = new HashUtils();
      hashUtils.update(sad.getEncoded());
      byte[] hash = hashUtils.digest();
      EccSignatureValue sig = ecdsaSigner.sign(ephemeralKey.getPrivateKey(), hash, random);
      signature = sig.getEncoded();
      // The fresh signature is decoded and checked against the ephemeral public key. A mismatch
      // throws and is wrapped below, so no request leaves with a bad signature.
      if (!ecdsaSigner.verify((Asn1Sequence) Asn1Decoder.decode(signature), hash, ephemeralKey.getPublicKey())) {
        throw new ServiceException("Could not verify my own ephemeral key's signature for the BNotK SAD.");
      }
    } catch (Exception ex) {
      throw new CertificateException2(false, "ECDSA signature of BNotK signature authentication data failed: " + ex.getMessage(), ex);
    }
    Asn1Sequence authenticatedSad = new Asn1Sequence(true);
    authenticatedSad.add(sad);
    // The signature goes into a BIT STRING with 0 unused bits, next to the payload it covers.
    Asn1BitString signatureBs = new Asn1BitString((byte) 0, signature);
    authenticatedSad.add(signatureBs);
    byte[] requestBody = authenticatedSad.getEncoded();
    String url = "https://eid.bnotk.de/ServerSigningApplication/api/signing";
    if (null == this.tlsContextProvider) {
      throw new CertificateException2(false, "Could not send a signature request to the BNotK at "
          + url + " since no TLS client context provider has been set.");
    } else {
      HttpContent httpResponse;
      try {
        httpResponse = HttpRequest.request(
            url,
            "POST",
            null,
            requestBody,
            "application/octet-stream",
            false,
            false,
            this.tlsContextProvider.getTlsContext(),
            0,
            Integer.MAX_VALUE,
            null,
            false);
      } catch (Exception ex) {
        throw new CertificateException2(false, "BNotK signature request at " + url + " failed: " + ex.getMessage(), ex);
      }
      String responseText = null;
      try {
        String charset = httpResponse.getCharset();
        // The charset handling is the same as for the certificate list: the declared charset, or
        // UTF-8 when none is declared.
        responseText = new String(httpResponse.getBody(), null == charset ? "UTF-8" : charset);
        JsonObject jsonResp = JsonParser.parse(responseText);
        JsonArray signatures = jsonResp.getArray("array");
        if (null == signatures) {
          throw new CertificateException2(false, "Missing signature 'array' in the BNotK signature response from " + url + ": " + responseText);
        }
        // The counts must match exactly, because signatures are assigned by position and not by
        // any ID.
        if (signatures.size() != hashes.size()) {
          throw new CertificateException2(false, "The 'array' in the BNotK signature response at " + url + " contains " + signatures.size() + " entries but we had sent " + hashes.size() + " hashes to be signed there. Response: " + responseText);
        }
        Logger.logInfo("The BNotK remote signature service has returned " + signatures.size() + " signatures.");
        int idx = 0;
        // Walks the batch in the order the hashes were added. For example, requests holding 2 and
        // 3 items get indices 0 to 1 and 2 to 4.
        for (int i = offset; i < offset + count; i++) {
          SignatureRequest req = requests[i];
          for (SignatureHashItem si : req.getHashItems()) {
            JsonValue sigVal = signatures.getValue(idx);
            String sigB64 = sigVal.asString();
            // Each Base64 string is decoded and stored in its own hash item, so results go back to
            // the caller through the requests array.
            si.setSignature(Base64Util.decode(sigB64));
            idx++;
          }
        }
      } catch (JsonException ex) {
        throw new CertificateException2(false, "Unparseable response for the BNotK signature request at " + url + ": " + responseText + ": " + ex.getMessage(), ex);
      } catch (UnsupportedEncodingException ex) {
        throw new CertificateException2(false, "Unsupported encoding of the BNotK signature response at " + url + ": " + responseText + ": " + ex.getMessage(), ex);
      }
    }
  }
}
