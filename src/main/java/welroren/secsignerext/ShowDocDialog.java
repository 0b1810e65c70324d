package welroren.secsignerext;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import welroren.common.GeneralOptions;
import welroren.common.PropertyUtil;

/**
 * Shows one or more documents with an OK button and, when bit 2 of the button flags is set, a save
 * button. The content pane has no layout manager, so componentResized places every child by hand.
 */
public class ShowDocDialog extends BaseDialog implements DocumentPanelListener, ComponentListener {

    private boolean layoutDone;
    private HttpContent[] documents;
    private int selectedIndex;
    private int buttonFlags;

    private ActionButton okButton;
    private ActionButton saveButton;
    private ActionButton cancelButton;
    private DocumentPanel textPanel;

    private ShowDocDialog.ActionHandler listener;
    private StyleFactory factory;

    /**
     * Create a centered show doc dialog.
     *
     * @param parent parent modal window
     * @param title dialog title
     * @param doc document to display
     * @param buttonFlags bit flags, 2 shows a save button
     */
    public ShowDocDialog(Dialog parent, String title, HttpContent doc, int buttonFlags) {
        // A single document is wrapped into a one-element array; the null factory is replaced in
        // buildUi.
        this(null, parent, title, new HttpContent[]{doc}, buttonFlags);
    }

    /**
     * Create a centered show doc dialog.
     *
     * @param parent parent modal window
     * @param title dialog title
     * @param doc document to display
     * @param buttonFlags bit flags, 2 shows a save button
     */
    public ShowDocDialog(Frame parent, String title, HttpContent doc, int buttonFlags) {
        this(null, parent, title, new HttpContent[]{doc}, buttonFlags);
    }

    /**
     * Create a centered show doc dialog.
     *
     * @param factory creates the buttons, may be null
     * @param parent parent modal window
     * @param title dialog title
     * @param docs documents to display
     * @param buttonFlags bit flags, 2 shows a save button
     */
    public ShowDocDialog(StyleFactory factory, Dialog parent, String title, HttpContent[] docs, int buttonFlags) {
        super(parent, title, null);
        this.factory = factory;
        showDocuments(docs, buttonFlags);
    }

    /**
     * Create a centered show doc dialog.
     *
     * @param factory creates the buttons, may be null
     * @param parent parent modal window
     * @param title dialog title
     * @param docs documents to display
     * @param buttonFlags bit flags, 2 shows a save button
     */
    public ShowDocDialog(StyleFactory factory, Frame parent, String title, HttpContent[] docs, int buttonFlags) {
        super(parent, title, null);
        this.factory = factory;
        showDocuments(docs, buttonFlags);
    }

    /**
     * A null array is rejected. The documents reach the panel only later on the event thread,
     * after the constructor has returned, and a failure there is only logged.
     */
    private final void showDocuments(HttpContent[] docs, int buttonFlags) {

        if (null == docs) {
            throw new RuntimeException("No data provided in JShowDocDialog.");
        }

        this.documents = docs;
        this.buttonFlags = buttonFlags;

        buildUi();
        validate();
        update(getGraphics());

        SwingUtilities.invokeLater(() -> {
            try {
                textPanel.setDocuments(docs);
            } catch (Exception ex) {
                Logger.logStackTrace(ex);
            }
        });
    }

    /**
     * Create all visual components and initialize them.
     */
    private final void buildUi() {

        // Options and style factory come from the owning DocSignDialog, or from fresh defaults
        // when there is none.
        getContentPane().setLayout(null);
        getContentPane().setBackground(Color.white);
        getContentPane().setForeground(Color.black);
        setVisible(false);

        DocSignDialog docSignDialog = getDocSignDialog();
        GeneralOptions cfg = null != docSignDialog ? docSignDialog.getOptions()
                : new GeneralOptions(new PropertyUtil());
        if (null == factory) {
            factory = null != docSignDialog ? docSignDialog.getStyleFactory()
                    : new DefaultStyleFactory(null, null);
        }

        okButton = factory.getCaptionStyle(60);
        cancelButton = factory.getBodyStyle(60);
        saveButton = factory.getButtonStyle(71);

        okButton.setToolTipText("OK");
        okButton.setMnemonic('O');

        cancelButton.setVisible(false);

        saveButton.setToolTipText(ErrorCatalog.getText(91000009));
        saveButton.setMnemonic('S');
        saveButton.setVisible(false);

        // the saveButton might be invisible
        getContentPane().add(okButton);
        getContentPane().add(saveButton);
        getContentPane().add(cancelButton);

        // create the document display component
        textPanel = new DocumentPanel(this.factory);
        getContentPane().add(textPanel);

        // set the dialog size
        int dialogWidth = Math.max(300, cfg.getShowDocDialogWidth());
        int dialogHeight = Math.max(300, cfg.getShowDocDialogHeight());

        // make sure screen sizes are not exceeded, take taskbar etc. into account
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Rectangle maxBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(getGraphicsConfiguration());
        int taskBarHeight = screenInsets.bottom + screenInsets.top;
        // Both sides are at least 300, the width is capped once and the height twice. For example, a
        // configured 1000 on a 900 high screen with 40 of insets gives 860, and maximum window
        // bounds of 860 lower it to 810.
        dialogHeight = Math.min(screen.height - taskBarHeight, dialogHeight);
        dialogHeight = Math.min(maxBounds.height - 50, dialogHeight);
        dialogWidth = Math.min(maxBounds.width, dialogWidth);

        setSize(dialogWidth, dialogHeight);

        // apply the background color and register event handlers
        Color bgColor = cfg.getOkDialogDlgBgColor();
        getContentPane().setBackground(bgColor);
        textPanel.setBackground(bgColor);

        listener = new ShowDocDialog.ActionHandler();
        okButton.addActionListener(listener);
        saveButton.addActionListener(listener);
        cancelButton.addActionListener(listener);
        okButton.addKeyListener(listener);
        // Enter is only caught while the OK button has focus.
        addComponentListener(this);
    }

    /**
     * The size is read before super.addNotify because insets become non-zero only once the native
     * peer exists. The dialog then grows by them so the content area keeps the configured size.
     * layoutDone keeps repeated addNotify or show calls from growing and shifting it again.
     */
    @Override
    public void addNotify() {

        // save dialog dimension ...
        Dimension sz = getSize();
        super.addNotify();

        // ... for multiple addNotify()s and/or show() calls, calculating the
        // borders should only happen initially.
        if (layoutDone) {
            return;
        }

        // ... grow the dialog by its insets
        setSize(getInsets().left + getInsets().right + sz.width,
                getInsets().top + getInsets().bottom + sz.height);

        // ... moving the children around by the insets
        for (Component child : getComponents()) {
            Point p = child.getLocation();
            p.translate(getInsets().left, getInsets().top);
            child.setLocation(p);
        }

        layoutDone = true;
        Dimension dlgSize = getSize();

        // after resize, center the dialog on screen
        Dimension screen = getToolkit().getScreenSize();
        // Centers on the primary screen size; for example, a 1920 wide screen and an 820 wide
        // dialog give x 550.
        setLocation((int) Math.round((screen.width - dlgSize.width) / 2.0),
                (int) Math.round((screen.height - dlgSize.height) / 2.0));

        textPanel.requestFocus();
    }

    /**
     * When the dialog is disposed a second time, the listener check skips the removal.
     */
    @Override
    public void dispose() {

        if (null != listener) {

            okButton.removeActionListener(listener);
            saveButton.removeActionListener(listener);
            cancelButton.removeActionListener(listener);
            listener = null;
        }

        this.removeComponentListener(this);
        super.dispose();
    }

    /**
     * Programmatic resizes lay out the children at once, without waiting for a resize event.
     */
    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        componentResized(null);
    }

    /**
     * Enable/disable text edit area.
     *
     * @param enable true to enable editing
     */
    public void setTextEnabled(boolean enable) {
        textPanel.setEditable(enable);
    }

    /**
     * Save the selected document in the file system, with an extension
     * matching its MIME type.
     */
    private final void saveDocument() {

        // The extension comes from the stored file name, or ".txt" when there is none, and the
        // known MIME types override it. For a PDF the chooser filter is "*.pdf;", and ".pdf" is
        // appended if the chosen name lacks it.
        String mime = textPanel.getMimeType();
        String fileName = documents[selectedIndex].getFileName();
        String ext = null != fileName ? FileNameUtils.getExtension(fileName) : ".txt";

        switch (mime) {
            case "text/html":
                ext = ".html";
                break;
            case "text/rtf":
            case "application/rtf":
                ext = ".rtf";
                break;
            case "application/pdf":
                ext = ".pdf";
                break;
            default:
                break;
        }

        String extensions = '*' + ext + ';';
        FileChooserDialog chooser = new FileChooserDialog((Window) getParent(),
                ErrorCatalog.getText(91000009),
                1, extensions);

        if (null !=fileName) {
            chooser.setFileName(fileName);
        }

        chooser.showDialog();
        int answer = chooser.getResult();
        if (answer != JFileChooser.APPROVE_OPTION) {
            return;
        }

        File file = chooser.getSelectedFile();
        if (null == file) {
            return;
        }

        fileName = file.getAbsolutePath();
        if (null == fileName) {
            return;
        }

        if (!fileName.endsWith(ext)) {
            fileName = fileName.concat(ext);
        }

        // The content of the document at selectedIndex is written; a failure is only logged.
        try {
            FileUtil.writeBytes(fileName,
                    documents[selectedIndex].getContent());
        } catch (Exception ex) {
            Logger.logStackTrace(ex);
            Logger.logInfo("Could not write the document to file "
                    + fileName + " : " + ex.getMessage());
        }
    }

    @Override
    public void onSizeChanged(int ew, int eh) {
        // ignore
    }

    @Override
    public void setSelectedIndex(int ti) {
        // saveDocument writes the document at this index.
        this.selectedIndex = ti;
    }

    @Override
    public void onIndexChanged(int ti) {
    }

    @Override
    public void componentResized(ComponentEvent e) {

        // setBounds may run before buildUi has created the children.
        if (null == textPanel || null == okButton) {
            return;
        }

        int borders = getInsets().top + getInsets().bottom;
        int dist = 20;
        // There is a margin of 20 on all sides, and the panel leaves room for the button row below
        // it. For example, a height of 400 with insets summing to 30 gives a panel 280 high, with
        // the buttons at y 320.
        textPanel.setBounds(dist, dist, getWidth() - 2 * dist, getHeight() - 3 * dist - 2 * borders);
        okButton.setLocation(textPanel.getX() + textPanel.getWidth() - okButton.getWidth(),
                textPanel.getX() + textPanel.getHeight() + dist);

        Point buttonNeighbor = new Point(textPanel.getX(), textPanel.getX() + textPanel.getHeight() + dist);
        // The save button becomes visible only here, so it appears with the first layout and is
        // never hidden again.
        if ((buttonFlags & 2) == 2) {
            saveButton.setLocation(buttonNeighbor);
            saveButton.setVisible(true);
        }
    }

    @Override
    public void componentMoved(ComponentEvent e) {
    }

    @Override
    public void componentShown(ComponentEvent e) {
    }

    @Override
    public void componentHidden(ComponentEvent e) {
    }

    /**
     * Event handler for buttons.
     */
    private class ActionHandler extends KeyAdapter implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {

            Object src = e.getSource();

            // Cancel closes the same way as OK; neither reports a choice back.
            if (src == okButton || src == cancelButton) {
                dispose();
            } else if (src == saveButton) {
                saveDocument();
            }
        }

        @Override
        public void keyPressed(KeyEvent e) {
            // 10 is the Enter key
            if (e.getKeyCode() == 10) {
                dispose();
            }
        }

    }
}
