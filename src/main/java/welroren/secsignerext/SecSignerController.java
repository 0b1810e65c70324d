package welroren.secsignerext;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import welroren.bo.Org;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.SecPKIAdmin;
import welroren.user.bo.PersonDataChoice;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.DataItemAccess;
import welroren.workflow.bo.ProcessAccess;

/**
 * The administration console: one window whose content is one of several named pages
 * ({@link BasePage}), the Mandant and user group the pages work on, and the calls the pages make
 * to the PKI server through the {@link ClientContext}. Access changes of the user group pages are
 * collected and sent by {@link #save()} and {@link #commit()}.
 */
public class SecSignerController implements PageContext {
	private final ClientContext client;
	private final Org mandant;
	private final SecPKIAdmin currentUser;
	private final URL resourceBase;
	private final ImageResources imageResources;
	private final Properties tableSettings;
	private StyleFactory styleFactory;

	private final CardLayout cards = new CardLayout();
	private final JPanel pagePanel = new JPanel(this.cards);
	private final Map<String, Supplier<? extends BasePage>> factories = new HashMap<String, Supplier<? extends BasePage>>();
	private final Map<String, BasePage> pages = new LinkedHashMap<String, BasePage>();
	private final Map<String, String> aliases = new HashMap<String, String>();
	private final Deque<String> history = new ArrayDeque<String>();
	private String currentPageName;
	private JFrame frame;

	private UserGroup selectedUserGroup;
	private PersonDataType personDataField;
	private final List<ProcessAccess> addedProcessAccesses = new ArrayList<ProcessAccess>();
	private final List<ProcessAccess> removedProcessAccesses = new ArrayList<ProcessAccess>();
	private final List<DataItemAccess> addedDataItemAccesses = new ArrayList<DataItemAccess>();
	private final List<DataItemAccess> removedDataItemAccesses = new ArrayList<DataItemAccess>();

	/**
	 * @param resourceBase where "gfx/..." images are looked up; null shows text buttons.
	 * @param imageResources the theme archive; may be null.
	 */
	public SecSignerController(ClientContext client, Org mandant, SecPKIAdmin currentUser, URL resourceBase,
			ImageResources imageResources, Properties tableSettings) {
		this.client = client;
		this.mandant = mandant;
		this.currentUser = currentUser;
		this.resourceBase = resourceBase;
		this.imageResources = imageResources;
		this.tableSettings = null == tableSettings ? new Properties() : tableSettings;
		this.pagePanel.setPreferredSize(new Dimension(720, 600));
	}

	//----------------------------------------------------------------------
	// pages and window
	//----------------------------------------------------------------------

	/**
	 * Adds a page under its name. The page is created, and builds its components, each time it is
	 * entered from another page, so it shows the current selection only.
	 */
	public void addPage(String name, Supplier<? extends BasePage> factory) {
		this.factories.put(name, factory);
	}

	private BasePage buildPage(String name) {
		BasePage page = this.pages.get(name);
		if (null != page && !name.equals(this.currentPageName)) {
			this.pagePanel.remove(page);
			page = null;
		}
		if (null == page && this.factories.containsKey(name)) {
			page = this.factories.get(name).get();
			page.setMainController(this);
			page.initComponents();
			this.pages.put(name, page);
			this.pagePanel.add(page, name);
		}
		return page;
	}

	/**
	 * Makes showPage(alias) show the page called name.
	 */
	public void addAlias(String alias, String name) {
		this.aliases.put(alias, name);
	}

	/**
	 * Hides the current page and shows the named one after updating its title and loading its data.
	 *
	 * @return false, after logging, if no page has that name.
	 */
	public boolean showPage(String name) {
		final String target = this.aliases.getOrDefault(name, name);
		final BasePage page = buildPage(target);
		if (null == page) {
			Logger.logWarning("No console page named " + name);
			return false;
		}
		if (null != this.currentPageName && !this.currentPageName.equals(target)) {
			this.pages.get(this.currentPageName).onHide();
			this.history.push(this.currentPageName);
		}
		this.currentPageName = target;
		page.updateTitle();
		page.loadData();
		this.cards.show(this.pagePanel, target);
		return true;
	}

	/**
	 * Shows the page shown before the current one; stays if there is none.
	 */
	public void goBack() {
		if (this.history.isEmpty()) {
			return;
		}
		final String previous = this.history.pop();
		showPage(previous);
		// showPage pushed the page just left; going back does not make it a target of the next back
		this.history.pop();
	}

	public String getCurrentPageName() {
		return this.currentPageName;
	}

	/** @return the page if it is built. */
	public BasePage getPage(String name) {
		return this.pages.get(this.aliases.getOrDefault(name, name));
	}

	/** The panel holding the pages; the window's content. */
	public JPanel getPagePanel() {
		return this.pagePanel;
	}

	/**
	 * Creates the console's window around the pages (once) and shows it.
	 */
	public JFrame openWindow(String title) {
		if (null == this.frame) {
			this.frame = new JFrame(title);
			this.frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			this.frame.setContentPane(this.pagePanel);
			this.frame.pack();
			this.frame.setLocationRelativeTo(null);
		}
		this.frame.setVisible(true);
		return this.frame;
	}

	/** @return the console's window; null until {@link #openWindow(String)}. */
	public Frame getFrame() {
		return this.frame;
	}

	//----------------------------------------------------------------------
	// PageContext
	//----------------------------------------------------------------------

	public PageContext getContext() {
		return this;
	}

	@Override
	public PageContext getEnvironment() {
		return this;
	}

	public ClientContext getClient() {
		return this.client;
	}

	@Override
	public Org getMandant() {
		return this.mandant;
	}

	@Override
	public SecPKIAdmin getCurrentUser() {
		return this.currentUser;
	}

	@Override
	public URL getResourceBase() {
		return this.resourceBase;
	}

	@Override
	public ImageResources getImageResources() {
		return this.imageResources;
	}

	@Override
	public Properties getTableSettings() {
		return this.tableSettings;
	}

	@Override
	public StyleFactory getStyleFactory() {
		return this.styleFactory;
	}

	public void setStyleFactory(StyleFactory styleFactory) {
		this.styleFactory = styleFactory;
	}

	private Long mandantId() {
		return null == this.mandant ? null : this.mandant.getId();
	}

	//----------------------------------------------------------------------
	// trusted CAs
	//----------------------------------------------------------------------

	/** @return the trusted CAs assigned to the Mandant; null if the request failed. */
	public AccessListResponse getTrustedCAAccesses() {
		return this.client.call(new ConsoleRequest("GetTrustedCAAccesses", mandantId()), AccessListResponse.class);
	}

	/**
	 * @param assign ids of the CAs to assign to the Mandant.
	 * @param unassign ids of the CAs to take from the Mandant.
	 */
	public SecPKIResponse assignTrustedCAs(Integer[] assign, Integer[] unassign) {
		return this.client.call(new ConsoleRequest("AssignTrustedCAs", mandantId(), assign, unassign), SecPKIResponse.class);
	}

	public SecPKIResponse startCrlSchedules(CrlScheduleRequest request) {
		if (null != this.mandant && null == request.getOrgShortName()) {
			request.setOrgShortName(this.mandant.getShortName());
		}
		return this.client.call(request, SecPKIResponse.class);
	}

	//----------------------------------------------------------------------
	// person data choices
	//----------------------------------------------------------------------

	/** Selects the person data field whose choices the person data page edits. */
	public void setPersonDataField(PersonDataType personDataField) {
		this.personDataField = personDataField;
	}

	public String getPersonDataFieldName() {
		return null == this.personDataField ? "" : this.personDataField.getDescription();
	}

	private Long personDataFieldId() {
		return null == this.personDataField ? null : this.personDataField.getId();
	}

	/** @return the choices of the selected field; null if the request failed. */
	public PersonDataChoice[] getPersonDataChoices() {
		final ListResponse r = this.client.call(new ConsoleRequest("GetPersonDataChoices", personDataFieldId()), ListResponse.class);
		if (null == r || 0 != r.getStatusCode() || null == r.getList()) {
			return null;
		}
		return (PersonDataChoice[]) r.getList().toArray(new PersonDataChoice[0]);
	}

	public SecPKIResponse setPersonDataChoices(PersonDataChoice[] choices) {
		for (PersonDataChoice c : choices) {
			if (null == c.getPersonDataTypeId()) {
				c.setPersonDataTypeId(personDataFieldId());
			}
		}
		return this.client.call(new ConsoleRequest("SetPersonDataChoices", personDataFieldId(), choices), SecPKIResponse.class);
	}

	//----------------------------------------------------------------------
	// user group accesses
	//----------------------------------------------------------------------

	/**
	 * Selects the user group the group pages work on.
	 */
	public void setSelectedUserGroup(UserGroup userGroup) {
		this.selectedUserGroup = userGroup;
	}

	public UserGroup getSelectedUserGroup() {
		return this.selectedUserGroup;
	}

	public UserGroup getUserGroup() {
		return this.selectedUserGroup;
	}

	private List listOf(ConsoleRequest request) {
		final ListResponse r = this.client.call(request, ListResponse.class);
		return null == r || 0 != r.getStatusCode() ? null : r.getList();
	}

	/** @return the processes the group may start; null if the request failed. */
	public List getProcessAccesses(int userGroupId) {
		return listOf(new ConsoleRequest("GetProcessAccesses", Integer.valueOf(userGroupId)));
	}

	/**
	 * @return pairs of a process below id and the list of its children, maxLevel levels deep.
	 */
	public List getProcessTree(int id, int maxLevel) {
		return listOf(new ConsoleRequest("GetProcessTree", Integer.valueOf(id), Integer.valueOf(maxLevel)));
	}

	/** @return like {@link #getProcessTree(int, int)}, all levels. */
	public List getCompleteProcessTree(Integer id) {
		return listOf(new ConsoleRequest("GetCompleteProcessTree", id));
	}

	public void addProcessAccesses(List<ProcessAccess> accesses) {
		this.addedProcessAccesses.addAll(accesses);
	}

	public void removeProcessAccesses(List accesses) {
		this.removedProcessAccesses.addAll(accesses);
	}

	/**
	 * Sends the collected process access changes; they are kept for another try if it failed.
	 */
	public SecPKIResponse save() {
		final SecPKIResponse r = this.client.call(new ConsoleRequest("SaveProcessAccesses",
				new ArrayList<ProcessAccess>(this.addedProcessAccesses),
				new ArrayList<ProcessAccess>(this.removedProcessAccesses)), SecPKIResponse.class);
		if (null != r && 0 == r.getStatusCode()) {
			this.addedProcessAccesses.clear();
			this.removedProcessAccesses.clear();
		}
		return r;
	}

	/** @return the data items the group may read; null if the request failed. */
	public List getDataItemAccesses(int userGroupId) {
		return listOf(new ConsoleRequest("GetDataItemAccesses", Integer.valueOf(userGroupId)));
	}

	public List getDataItemTree(int id, int maxLevel) {
		return listOf(new ConsoleRequest("GetDataItemTree", Integer.valueOf(id), Integer.valueOf(maxLevel)));
	}

	public List getCompleteDataItemTree(int id) {
		return listOf(new ConsoleRequest("GetCompleteDataItemTree", Integer.valueOf(id)));
	}

	public void addDataItemAccesses(List<DataItemAccess> accesses) {
		this.addedDataItemAccesses.addAll(accesses);
	}

	public void removeDataItemAccesses(List<DataItemAccess> accesses) {
		this.removedDataItemAccesses.addAll(accesses);
	}

	/**
	 * Sends the collected data item access changes; they are kept for another try if it failed.
	 */
	public SecPKIResponse commit() {
		final SecPKIResponse r = this.client.call(new ConsoleRequest("SaveDataItemAccesses",
				new ArrayList<DataItemAccess>(this.addedDataItemAccesses),
				new ArrayList<DataItemAccess>(this.removedDataItemAccesses)), SecPKIResponse.class);
		if (null != r && 0 == r.getStatusCode()) {
			this.addedDataItemAccesses.clear();
			this.removedDataItemAccesses.clear();
		}
		return r;
	}
}
