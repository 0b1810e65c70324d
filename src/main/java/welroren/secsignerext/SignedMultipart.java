package welroren.secsignerext;

public class SignedMultipart extends MultipartPart {

  /**
   * Parameters follow the "signed" subtype. micAlgo is put inside quotes exactly as given.
   */
  public SignedMultipart(MimePart parent, String micAlgo) {
    super(parent, "signed");
    setMimeTypeCode(9);
    parameters = "; protocol=\"application/x-pkcs7-signature\"; micalg=\"" + micAlgo + '"';
    return;
  }// End of SignedMultipart(MimePart, String)


  /**
   * Set the signature to this <code>SignedMultipart</code>.
   *
   * @param body           the body part to sign
   * @param signature      the CMS signature for the given body part to sign
   */
  public void setSignature(MimePart body, byte [] signature) {

    // Remove any old sub object children:
    int noParts = getChildCount();
    // Children are removed from the end so the remaining indices stay valid.
    for (int i = noParts - 1; i >= 0; i--)
      remove(i);

    // The signed body sits at index 0 and the signature at index 1.
    insert(body, 0);

    // Insert the signature into this SignedMultipart
    MimePart2 signatureMime = new MimePart2(this, 10, signature, 2,
      "smime.p7s");
    signatureMime.setDisposition("attachment");
    insert(signatureMime, 1);

    return;
  }// End of setSignature(MimePart, byte[])

}// End of class SignedMultipart
