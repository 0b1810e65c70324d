/*
 * Holds the data for a portfolio's signature status: its state, documents, title, date and signer
 * summaries. All of it is set once in the constructor and read through getters.
 */
package welroren.secsignerext;

import java.util.Date;
import java.util.List;

public class SignatureStatusView {
  private PortfolioState step;
  private List<DocumentInfo> documents;
  private String title;
  private Date date;
  private List<SignerSummary> signers;


  public SignatureStatusView(
    PortfolioState stepParam,
    List<DocumentInfo> documentsParam,
    String titleParam,
    Date dateParam,
    List<SignerSummary> signersParam)
  {
    this.step = stepParam;
    this.documents = documentsParam;
    this.title = titleParam;
    this.date = dateParam;
    this.signers = signersParam;
  }

  public PortfolioState getStep(){
    return this.step;
  }

  public List<DocumentInfo> getDocuments(){
    return this.documents;
  }

  public String getTitle(){
    return title;
  }

  public Date getDate(){
    return date;
  }

  /**
   * Package-private and final, so only code in this package can read the signers and no subclass
   * can override this.
   */
  final List<SignerSummary> getSigners() {
    return signers;
  }
}
