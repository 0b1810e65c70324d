package welroren.secsignerext;

/**
 * A soft key signer that returns the name given to its constructor as its
 * encrypted password and the encoded name as its plain password.
 */
public class NamedSignUnit extends SoftKeySigner {
  
  /**
   * The name given to the constructor.
   */
  private String name;

  /**
   * Creates a signer from a key file source.
   * 
   * @param source     The source of the key file.
   * @param smsAlias   The alias of the key.
   * @param name       The name of this signer.
   * @param smsPass    The password that protects the key file.
   * @throws ServiceException in case of errors.
   */
  public NamedSignUnit(KeyFileSource source, String smsAlias, String name, String smsPass) throws ServiceException {
    // Set before loading, because the password methods below read name.
    this.name = name;
    loadFromSource(
        source,
        smsAlias,
        smsPass,
        RequestContext.current().getServerConfig(),
        RequestContext.getSecureRandom()
        );
  }
  /**
   * Creates a signer from key data in memory.
   * 
   * @param smsAlias     The alias of the key.
   * @param id           The ID of the key.
   * @param encryptedSMS The encrypted key data.
   * @param certChain    A certificate chain.
   * @param name         The name of this signer.
   * @param smsPW        The password of the key data.
   * @param password     A further password of the key data.
   * @param isEncrypted  <code>true</code> if the password is encrypted.
   * @throws ServiceException in case of errors.
   */
  public NamedSignUnit(String smsAlias, Long id, byte[] encryptedSMS, byte[] certChain, String name, String smsPW, String password, boolean isEncrypted) throws ServiceException {
    // Set before initFromKeyData for the same reason as above.
    this.name = name;
    initFromKeyData(
        smsAlias,
        id,
        encryptedSMS,
        certChain,
        smsPW,
        password,
        isEncrypted,
        RequestContext.current().getServerConfig(),
        RequestContext.getSecureRandom()
        );
  }

  @Override
  protected String getPlainPassword() {
    // The plain password is the encoded name, so both passwords derive from the constructor's
    // name.
    String plainPassword = Base64Util.encode(name);
    return plainPassword;
  }

  @Override
  protected String getEncryptedPassword() {
    return name;
  }

}
