/*
 * Builds the dialogs of a signature-verification wizard by name. createDialog maps each known name
 * to a builder that wires the dialog to this router and the shared VerifierModel and initialises
 * it. The builder then attaches a freshly built menu panel and sets the next and previous dialog
 * names and the step number. The router records the last dialog name except for the OCSP and Info
 * dialogs, which lets Info point back to the dialog that opened it. verifySignatureDialog creates
 * the VerifierState that setCloseOnFinish later passes to the model.
 */
package welroren.secsignerext;

public final class WizardDialogRouter extends DialogRouter {
    /**
     * Shared by every dialog and panel this router builds; only the constructor assigns it.
     */
    private VerifierModel dialogContext;
    /**
     * Null until a verify-signature dialog is built; each such build replaces it with a new state.
     */
    private VerifierState dialogState;

    /**
     * @param dialogContext the model all dialogs built by this router share
     */
    public WizardDialogRouter(VerifierModel dialogContext) {
        this.dialogContext = dialogContext;
    }

    @Override
    public WizardDialog createDialog(String name) {
        // A null name returns null without touching the current dialog name.
        WizardDialog dialog = null;
        boolean findUser = true;

        if (null != name) {
            switch (name) {
                case "Decrypt":
                    dialog = this.decryptDialog();
                    break;
                case "DlgDragAndDrop":
                    dialog = this.dragAndDropDialog();
                    break;
                case "DlgInitVerifier":
                    dialog = this.initVerifierDialog();
                    break;
                case "DlgOCSP":
                    findUser = false;
                    dialog = this.ocspDialog();
                    break;
                case "DlgSelectCert":
                    dialog = this.selectCertDialog();
                    break;
                case "DlgSelectSigner":
                    dialog = this.selectSignerDialog();
                    break;
                case "DlgShowDocument":
                    dialog = this.showDocumentDialog(false);
                    break;
                case "ShowDocFromInit":
                    dialog = this.showDocumentDialog(true);
                    break;
                case "DlgShowDokumentSelectSigner":
                    dialog = this.selectDocumentSignerDialog();
                    break;
                case "DlgVerifySignature":
                    dialog = this.verifySignatureDialog();
                    break;
                case "DlgEvidence":
                    dialog = this.evidenceDialog();
                    break;
                case "VerifySigDetail":
                    dialog = this.verifySigDetailDialog();
                    break;
                case "Info":
                    findUser = false;
                    dialog = this.infoDialog();
                    break;
                // An unknown name throws instead of returning null, and the message names the id
                // and this router.
                default:
                    throw new NullPointerException("Dialog-ID '" + name + "' not defined in " + this);
            }

            // the OCSP and Info dialogs do not change the current dialog name
            if (findUser) {
                // The name is recorded after the builder has run, so a builder that reads the
                // current name still sees the previous dialog's name.
                this.currentDialogName = name;
            }
        }

        return dialog;
    }

    /**
     * Each call builds a new VersionMenuPanel; the router and model are set before buildLayout.
     */
    private final DialogPanel newDialogContext() {
        VersionMenuPanel context = new VersionMenuPanel();
        context.setRouter(this);
        context.setModel(this.dialogContext);
        context.buildLayout();
        return context;
    }

    private final WizardDialog decryptDialog() {
        DecryptDialog dialog = new DecryptDialog();
        dialog.setRouter(this);
        dialog.setModel(this.dialogContext);
        // No next or previous dialog and step 0; unlike the other builders, no title is set.
        dialog.initialize();
        dialog.setPanel(this.newDialogContext());
        dialog.setNextDialog(null);
        dialog.setPreviousDialog(null);
        dialog.setStep(0);
        return dialog;
    }

    private final WizardDialog dragAndDropDialog() {
        DragAndDropDialog dialog = new DragAndDropDialog();
        dialog.setRouter(this);
        dialog.setModel(this.dialogContext);
        dialog.initialize();
        dialog.setTitle(translate(10270010));
        dialog.setPanel(this.newDialogContext());
        // Leads forward to signature verification; the drag-and-drop and init-verifier dialogs are
        // built identically apart from their class.
        dialog.setNextDialog("DlgVerifySignature");
        dialog.setPreviousDialog(null);
        dialog.setStep(0);
        return dialog;
    }

    private final WizardDialog initVerifierDialog() {
        InitVerifierDialog dialog = new InitVerifierDialog();
        dialog.setRouter(this);
        dialog.setModel(this.dialogContext);
        dialog.initialize();
        dialog.setTitle(translate(10270010));
        dialog.setPanel(this.newDialogContext());
        dialog.setNextDialog("DlgVerifySignature");
        dialog.setPreviousDialog(null);
        dialog.setStep(0);
        return dialog;
    }

    private final WizardDialog selectSignerDialog() {
        SelectSignerDialog dialog = new SelectSignerDialog();
        dialog.setRouter(this);
        // Preselection is switched off before the model is set and the dialog is initialised.
        dialog.setPreselect(false);
        dialog.setModel(this.dialogContext);
        dialog.initialize();
        dialog.setPanel(this.newDialogContext());
        dialog.setNextDialog(null);
        // Back leads to the init-verifier dialog only when the model says verification started
        // there; otherwise there is no previous dialog.
        dialog.setPreviousDialog(this.dialogContext.isStartedFromInitVerifier() ? "DlgInitVerifier" : null);
        dialog.setStep(1);
        return dialog;
    }

    private final WizardDialog verifySignatureDialog() {
        VerifySignatureDialog dialog = new VerifySignatureDialog();
        this.dialogState = new VerifierState();
        dialog.setRouter(this);
        dialog.setModel(this.dialogContext);
        // initialize verifies the document, so the verification has finished after it
        dialog.initialize();
        // The state is marked finished only after initialize returns; if initialize throws,
        // dialogState stays unfinished.
        this.dialogState.setFinished(true);
        dialog.setTitle(translate(91000053));
        dialog.setPanel(this.newDialogContext());
        dialog.setNextDialog(null);
        dialog.setPreviousDialog(null);
        dialog.setStep(1);
        return dialog;
    }

    private final WizardDialog verifySigDetailDialog() {
        VerifySigDetailDialog dialog = new VerifySigDetailDialog(70, 40);
        dialog.setRouter(this);
        dialog.setModel(this.dialogContext);
        dialog.initialize();
        dialog.setTitle(translate(91000053));
        dialog.setPanel(this.newDialogContext());
        dialog.setNextDialog(null);
        // Detail returns to the verification overview, and the evidence dialog returns to this
        // detail dialog, forming the back chain DlgEvidence, VerifySigDetail, DlgVerifySignature.
        dialog.setPreviousDialog("DlgVerifySignature");
        dialog.setStep(1);
        return dialog;
    }

    private final WizardDialog evidenceDialog() {
        EvidenceDialog dialog = new EvidenceDialog();
        dialog.setRouter(this);
        dialog.setModel(this.dialogContext);
        dialog.initialize();
        dialog.setTitle(translate(10360001));
        dialog.setPanel(this.newDialogContext());
        dialog.setNextDialog(null);
        dialog.setPreviousDialog("VerifySigDetail");
        dialog.setStep(1);
        return dialog;
    }

    private final WizardDialog ocspDialog() {
        OcspDialog dialog = new OcspDialog();
        dialog.setRouter(this);
        dialog.setModel(this.dialogContext);
        dialog.initialize();
        dialog.setTitle(translate(91000054));
        dialog.setPanel(this.newDialogContext());
        dialog.setNextDialog(null);
        dialog.setPreviousDialog("DlgVerifySignature");
        dialog.setStep(2);
        return dialog;
    }

    private final WizardDialog selectDocumentSignerDialog() {
        // Built from ShowDocumentDialog like showDocumentDialog, but forward leads to signer
        // selection and there is no way back.
        ShowDocumentDialog dialog = new ShowDocumentDialog();
        dialog.setRouter(this);
        dialog.setModel(this.dialogContext);
        dialog.initialize();
        dialog.setTitle(translate(10270013));
        dialog.setPanel(this.newDialogContext());
        dialog.setNextDialog("DlgSelectSigner");
        dialog.setPreviousDialog(null);
        dialog.setStep(2);
        return dialog;
    }

    private final WizardDialog showDocumentDialog(boolean isFirstVerifyStep) {
        ShowDocumentDialog dialog = new ShowDocumentDialog();
        dialog.setRouter(this);
        dialog.setModel(this.dialogContext);
        dialog.initialize();
        dialog.setTitle(translate(10270013));
        dialog.setPanel(this.newDialogContext());
        dialog.setNextDialog(null);
        // ShowDocFromInit passes true and returns to the init-verifier dialog; DlgShowDocument
        // passes false and returns to signature verification.
        dialog.setPreviousDialog(isFirstVerifyStep ? "DlgInitVerifier" : "DlgVerifySignature");
        dialog.setStep(2);
        return dialog;
    }

    private final WizardDialog selectCertDialog() {
        SelectCertDialog dialog = new SelectCertDialog();
        dialog.setRouter(this);
        dialog.setModel(this.dialogContext);
        dialog.initialize();
        dialog.setTitle(translate(10270014));
        dialog.setPanel(this.newDialogContext());
        dialog.setNextDialog(null);
        dialog.setPreviousDialog("DlgVerifySignature");
        dialog.setStep(2);
        return dialog;
    }

    private final WizardDialog infoDialog() {
        InfoDialog dialog = new InfoDialog(40, 40);
        dialog.setRouter(this);
        dialog.setModel(this.dialogContext);
        dialog.initialize();
        dialog.setPanel(this.newDialogContext());
        dialog.setNextDialog(null);
        // Back leads to whichever dialog name was recorded last, because building Info does not
        // record its own name.
        dialog.setPreviousDialog(this.getCurrentDialogName());
        // Info alone uses step -1. The others use 0 for entry dialogs, 1 for verification, signer
        // selection, detail and evidence, and 2 for document, certificate and OCSP dialogs.
        dialog.setStep(-1);
        return dialog;
    }

    /**
     * Looks up the catalog text for a message number; every title in this router comes from it.
     */
    public static String translate(int msg) {
        return ErrorCatalog.getText(msg);
    }

    public void setCloseOnFinish(boolean s) throws ServiceException {
        // Passes the state of the latest verify-signature dialog, so the close-on-finish flag
        // applies to that verification.
        this.dialogContext.setCloseOnFinish(this.dialogState, s);
    }
}
