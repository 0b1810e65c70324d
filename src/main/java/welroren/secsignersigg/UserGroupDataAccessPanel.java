/*
 * Swing page that lets a user assign data items to the selected user group by moving nodes between
 * two trees. The right tree holds the available items, loaded lazily from the controller a few
 * levels at a time; the left tree holds the assigned ones. On init the available tree is built
 * first, then the group's stored accesses are found in it, loading subtrees as needed, and moved
 * across; the assigned tree's leaves at that moment become the saved snapshot. The arrow buttons
 * move whole subtrees and prune ancestors left empty. Saving diffs the current assigned leaves
 * against the snapshot by data item id, sends additions and removals to the controller, commits
 * and opens the group selection page.
 */
package welroren.secsignersigg;

import welroren.secsignerext.ActionButton;
import welroren.secsignerext.ArrowIcon;
import welroren.secsignerext.BasePage;
import welroren.secsignerext.ConfirmDialog;
import welroren.secsignerext.FormLabel;
import welroren.secsignerext.SecSignerController;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import welroren.user.bo.UserGroup;
import welroren.workflow.bo.DataItem;
import welroren.workflow.bo.DataItemAccess;
import welroren.secsignerext.Logger;

public class UserGroupDataAccessPanel extends BasePage {
	// panel constants
	private static int PANEL_WIDTH	= 630;
	/**
	 * All bounds in initComponents are derived from these sizes; the page itself is made 100
	 * pixels taller than PANEL_HEIGHT.
	 */
	private static int PANEL_HEIGHT	= 507;
	// component declarations
	ArrowIcon arrowImage				= new ArrowIcon();
	JLabel titleLabel			= new JLabel();
	JLabel mandantLabel			= new JLabel();
	JLabel mandantValue			= new JLabel();
	JLabel userGroupLabel		= new JLabel();
	JLabel userGroupValue		= new JLabel();
	FormLabel infoText		= new FormLabel();
	ActionButton addButton		= new ActionButton();
	ActionButton removeButton	= new ActionButton();
	ActionButton saveButton		= new ActionButton();
	// components
	JTree availableTree;
	/**
	 * Both trees hold DefaultMutableTreeNodes whose user objects are TreeItems; nodes moved
	 * between them share the same TreeItem instance.
	 */
	JTree assignedTree;
	/**
	 * Nodes are inserted and removed through these models, which notifies the trees of each
	 * change.
	 */
	DefaultTreeModel availableTreeModel;
	DefaultTreeModel assignedTreeModel;
	// listeners
	private TreeDoubleClickListener treeMouseHandler = new TreeDoubleClickListener();
	// internal state
	private ArrayList<DataItemAccess> assignedAccesses = new ArrayList<>();

	@Override
	public void initComponents() {
		super.initComponents();
		// With PANEL_WIDTH 630: (615 - 95) / 2 = 260 pixels per tree, leaving a 95-pixel gap
		// between x 275 and 370 for the arrow buttons.
		int listWidth = ((PANEL_WIDTH - 15) - 95) / 2;
		int buttonWidth = 32;
		// Centres the 32-pixel buttons in the content width: 15 + 583 / 2 = 306, inside the gap
		// between the two scroll panes.
		int buttonX = 15 + ((PANEL_WIDTH - 15) - 32) / 2;
		// Integer division gives 507 / 2 - 507 / 10 = 253 - 50 = 203; the remove button sits 36
		// pixels below.
		int buttonY = (PANEL_HEIGHT / 2) - (PANEL_HEIGHT / 10);

		// base panel
		setSize(PANEL_WIDTH, PANEL_HEIGHT + 100);
		setLayout(null);
		setBackground(new Color(241, 245, 245));

		setSize(PANEL_WIDTH, PANEL_HEIGHT + 100);

		try {
			// If the Windows look and feel cannot be loaded, the exception is ignored and the
			// current look and feel stays.
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (Exception e) {
		}

		// components
		// arrow image
		add(arrowImage);
		arrowImage.setBounds(0, 36, 13, 11);
		// title label
		titleLabel.setText(
				"Zuordnung der Datenzugriffsrechte zu einer Benutzergruppe.");
		add(titleLabel);
		titleLabel.setForeground(Color.black);
		titleLabel.setFont(new Font("Dialog", Font.BOLD, 12));
		titleLabel.setBounds(15, 30, PANEL_WIDTH - 15, 24);
		// mandant label/value
		mandantLabel.setText("Mandant:");
		add(mandantLabel);
		mandantLabel.setForeground(Color.black);
		mandantLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		mandantLabel.setBounds(15, 55, 108, 24);
		mandantValue.setText("...");
		add(mandantValue);
		mandantValue.setForeground(Color.black);
		mandantValue.setFont(new Font("Dialog", Font.BOLD, 12));
		mandantValue.setBounds(123, 55, (PANEL_WIDTH - 15) - 108, 24);
		// user group label/value
		userGroupLabel.setText("Benutzergruppe:");
		add(userGroupLabel);
		userGroupLabel.setForeground(Color.black);
		userGroupLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		userGroupLabel.setBounds(15, 79, 108, 24);
		userGroupValue.setText("...");
		add(userGroupValue);
		userGroupValue.setForeground(Color.black);
		userGroupValue.setFont(new Font("Dialog", Font.BOLD, 12));
		userGroupValue.setBounds(123, 79, (PANEL_WIDTH - 15) - 108, 24);
		// info text
		infoText.setLayout(null);
		try {
			infoText.setText("...");
		} catch (Exception ex) {
		}
		add(infoText);
		infoText.setBackground(Color.white);
		infoText.setFont(new Font("Dialog", Font.PLAIN, 12));
		infoText.setBounds(15, 109, PANEL_WIDTH - 15, 40);

		// available data accesses scroll pane
		initAvailableTree();
		// initAvailableTree above must run before initAssignedTree below, because initAssignedTree
		// loads the group's stored accesses by finding and moving nodes out of the available tree.
		JScrollPane availableAccessesPane = new JScrollPane(availableTree);
		// The available pane sits at the right edge, x = 630 - 260 = 370. Both panes start at y
		// 149, just under the info text (109 + 40), and are 507 - 173 = 334 pixels tall.
		availableAccessesPane.setBounds(PANEL_WIDTH - listWidth, 149, listWidth,
				(PANEL_HEIGHT - 55 - 24 - 30 - 40 - 24));
		add(availableAccessesPane);

		// assigned data accesses scroll pane
		initAssignedTree();
		JScrollPane assignedAccessesPane = new JScrollPane(assignedTree);
		assignedAccessesPane.setBounds(15, 149, listWidth,
				(PANEL_HEIGHT - 55 - 24 - 30 - 40 - 24));
		add(assignedAccessesPane);

		// add button
		addButton.setText("<");
		// The '<' button moves from the right (available) tree to the left (assigned) one; '>'
		// moves back.
		addButton.setContentAreaFilled(false);
		addButton.setOpaque(false);
		addButton.setBorderPainted(true);
		addButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		add(addButton);
		addButton.setBounds(buttonX, buttonY, buttonWidth, 18);

		// remove button
		removeButton.setText(">");
		removeButton.setContentAreaFilled(false);
		removeButton.setOpaque(false);
		removeButton.setBorderPainted(true);
		removeButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		add(removeButton);
		removeButton.setBounds(buttonX, buttonY + 36, buttonWidth, 18);

		// save button
		saveButton.setActionCommand("Speichern");
		saveButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		add(saveButton);
		// Save shares the bottom row y = 507 - 18 = 489 with the cancel button, placed flush right
		// at x 560.
		saveButton.setBounds(PANEL_WIDTH - 70, PANEL_HEIGHT - 18, 70, 18);

		/***************** layout ************************************************************************************/
		setSize(PANEL_WIDTH, PANEL_HEIGHT + 100);
		arrowImage.setBounds(0, 36, 13, 11);
		titleLabel.setBounds(15, 30, PANEL_WIDTH - 15, 24);
		mandantLabel.setBounds(15, 55, 108, 24);
		mandantValue.setBounds(123, 55, (PANEL_WIDTH - 15) - 108, 24);
		userGroupLabel.setBounds(15, 79, 108, 24);
		userGroupValue.setBounds(123, 79, (PANEL_WIDTH - 15) - 108, 24);
		infoText.setBounds(15, 109, PANEL_WIDTH - 15, 40);
		availableAccessesPane.setBounds(PANEL_WIDTH - listWidth, 149, listWidth,
				(PANEL_HEIGHT - 55 - 24 - 30 - 40 - 24));
		assignedAccessesPane.setBounds(15, 149, listWidth,
				(PANEL_HEIGHT - 55 - 24 - 30 - 40 - 24));
		addButton.setBounds(buttonX, buttonY, buttonWidth, 18);
		removeButton.setBounds(buttonX, buttonY + 36, buttonWidth, 18);
		saveButton.setBounds(PANEL_WIDTH - 70, PANEL_HEIGHT - 18, 70, 18);

		/***************** listeners and hyperlinks ******************************************************************/
		// navigation buttons
		getCancelButton().setBounds(15, PANEL_HEIGHT - 18, 74, 18);

		// images and linked gif-files
		arrowImage.setResourceBase(getMainController().getContext().getResourceBase());
		arrowImage.setImage("gfx/pfeil.gif");

		addButton.setResourceBase(getMainController().getContext().getResourceBase());
		addButton.setImage("gfx/b_pfeile_links_off.gif");
		addButton.setRolloverImage("gfx/b_pfeile_links_on.gif");

		removeButton.setResourceBase(getMainController().getContext().getResourceBase());
		removeButton.setImage("gfx/b_pfeile_rechts_off.gif");
		removeButton.setRolloverImage("gfx/b_pfeile_rechts_on.gif");

		saveButton.setResourceBase(getMainController().getContext().getResourceBase());
		saveButton.setImage("gfx/b_speichern_off.gif");
		saveButton.setRolloverImage("gfx/b_speichern_on.gif");

		// listeners
		MoveButtonListener moveButtonListener = new MoveButtonListener();
		// One listener instance serves both arrow buttons and tells them apart by event source.
		addButton.addActionListener(moveButtonListener);
		removeButton.addActionListener(moveButtonListener);
		SaveListener saveListener = new SaveListener();
		saveButton.addActionListener(saveListener);
	} // end of initComponents

	@Override
	public void loadData() {
		// The cancel button is hidden and disabled while this page shows; onHide restores it.
		JButton bt = getCancelButton();
		bt.setVisible(false);
		bt.setEnabled(false);
		try {
			mandantValue.setText(getMainController().getContext().getMandant()
					.getName());
			// Needs a user group already selected in the controller; with none, group.getName()
			// throws and the error dialog is shown.
			UserGroup group = getUserGroupController().getSelectedUserGroup();
			userGroupValue.setText(group.getName());
			infoText.setText(
					"Bitte wählen Sie die Datenzugriffsrechte, die der Benutzergruppe '" +
							group.getName() + "' erlaubt werden sollen, aus " +
							"dem rechten Baum aus und ordnen Sie diese dem linken Baum zu.");
		} catch (Exception ex) {
			// refreshPage below still runs after an error has been shown.
			new ConfirmDialog(getFrame(), "Fehler beim Anzeigen des Benutzers. Technische Ursache: " + ex).show();
		}
		refreshPage();
	} // end of loadData

	@Override
	public void onHide() {
		// The current cursor is saved and put back after the buttons are restored, with the wait
		// cursor shown in between.
		Cursor crs = getCursor();
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		JButton bt = getCancelButton();
		bt.setVisible(true);
		bt.setEnabled(true);
		saveButton.setVisible(true);
		saveButton.setEnabled(true);
		setCursor(crs);
	}

	/**
	 * Walks the whole tree breadth first and returns every non-root node without children. Any
	 * childless node counts, so a node whose children were never loaded is returned like a real
	 * leaf. In the assigned tree these leaves are what applyChanges treats as the current
	 * assignment.
	 */
	private static ArrayList<DefaultMutableTreeNode> collectLeafNodes(JTree tree) {
		ArrayList<DefaultMutableTreeNode> leaves = new ArrayList<>();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) (tree
				.getModel()).getRoot();
		Enumeration nodeEnum = root.breadthFirstEnumeration();
		while (nodeEnum.hasMoreElements()) {
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) nodeEnum
					.nextElement();
			// the root node is also a leaf; check for parent to skip it.
			if (n.isLeaf() && (n.getParent() != null)) {
				leaves.add(n);
			}
		}
		return leaves;
	}

	/**
	 * Builds a new writable access for the node's item and the currently selected user group; the
	 * node's user object must be a TreeItem.
	 */
	private final DataItemAccess toDataItemAccess(DefaultMutableTreeNode node) {
		DataItem di = ((TreeItem) node.getUserObject()).getDataItem();
		DataItemAccess dia = new DataItemAccess();
		dia.setDataItemId(di.getId());
		dia.setUserGroupId(getUserGroupController().getSelectedUserGroup().getId());
		dia.setReadOnly(Boolean.FALSE);
		return dia;
	}

	/**
	 * Appends one new access per node to target, in source order, and returns that same list, so
	 * callers can fill a fresh list or the snapshot field.
	 */
	private final List<DataItemAccess> appendAccesses(
			List<DataItemAccess> target, List<DefaultMutableTreeNode> source) {
		for (DefaultMutableTreeNode n : source) {
			target.add(toDataItemAccess(n));
		}
		return target;
	}

	/**
	 * Both kinds are reduced to the data item id as an int; any other object type fails with a
	 * ClassCastException.
	 */
	private final int getDataItemId(final Object o) {
		// accepts either a tree node holding a DataItem or a DataItemAccess
		if (o instanceof DefaultMutableTreeNode) {
			return ((TreeItem) ((DefaultMutableTreeNode) o).getUserObject())
					.getDataItem().getId().intValue();
		} else {
			return ((DataItemAccess) o).getDataItemId().intValue();
		}
	}

	/**
	 * Removes at most one element of items whose data item id equals itemB's, so duplicates go one
	 * per call. Example: items with ids [4, 7, 4] and itemB id 4 leave [7, 4].
	 */
	private final void removeMatchingAccess(List items, Object itemB) {
		for (int i = 0; i < items.size(); i++) {
			int aDIId = getDataItemId(items.get(i));
			int bDIId = getDataItemId(itemB);
			if (aDIId == bDIId) {
				items.remove(i);
				return; // remove only the first match
			}
		}
	}

	/**
	 * Multiset difference by data item id: each element of match removes at most one element from
	 * items. The lists may hold different types, nodes or DataItemAccess, since getDataItemId
	 * handles both.
	 */
	private final void removeAllMatching(List items, List match) {
		for (Object o : match) {
			removeMatchingAccess(items, o);
		}
	}

	@Override
	public boolean applyChanges() {
		// Diffs the assigned tree's current leaves against assignedAccesses, the snapshot from the
		// last load or save. Example: snapshot ids {3, 5}, current leaves {5, 7}: leaves minus
		// snapshot gives {7} to add, snapshot minus leaves gives {3} to remove, and the snapshot
		// becomes {5, 7}. Always returns true.
		SecSignerController controller = getUserGroupController();
		// Get current state from trees
		ArrayList<DefaultMutableTreeNode> curAssignedLeaves = collectLeafNodes(assignedTree);
		// The shallow clones are taken before the first removeAllMatching shrinks
		// curAssignedLeaves, so the second diff still sees every current leaf and the whole
		// snapshot.
		List<DefaultMutableTreeNode> assignedDiffMatches = (List<DefaultMutableTreeNode>) curAssignedLeaves
				.clone();
		List<DataItemAccess> assignedDiffItems = (List<DataItemAccess>) assignedAccesses.clone();

		// Compose changes between current state and saved state
		// First: remove duplicates so only the ones that were moved to the target tree are saved as new ones
		removeAllMatching(curAssignedLeaves, assignedAccesses);

		// Convert the matched items to a DataItemAccess persistable list
		final List<DataItemAccess> assignedAdd = appendAccesses(
				new ArrayList<>(), curAssignedLeaves);
		// Only leaves without a counterpart in the snapshot are sent; the list may be empty.
		controller.addDataItemAccesses(assignedAdd);

		// Removed by removing the matched entries from the original list
		removeAllMatching(assignedDiffItems, assignedDiffMatches);
		controller.removeDataItemAccesses(assignedDiffItems);

		// Reinitialize saved state
		assignedAccesses = new ArrayList<>();
		// The snapshot is rebuilt from the tree rather than from the add and remove lists, so a
		// second save without moves finds no differences.
		ArrayList<DefaultMutableTreeNode> curAssignedLeaves2 = collectLeafNodes(assignedTree);
		appendAccesses(assignedAccesses, curAssignedLeaves2);

		return true;
	}

	/**
	 * Returns the wizard controller, a SecSignerController.
	 */
	public SecSignerController getUserGroupController() {
		return super.getMainController();
	}

	/**
	 * Node user object for both trees: toString supplies the label the JTree shows, and the marked
	 * flag is read by expandNode and expandAndFindNode to skip reloading.
	 */
	private class TreeItem {
		private DataItem dataItem;
		private boolean marked;

		TreeItem(DataItem dataItem) {
			this.dataItem = dataItem;
		}

		public DataItem getDataItem() {
			return dataItem;
		}

		/**
		 * @param marked Indicates that the children of this item have been loaded
		 */
		public TreeItem setMarked(boolean marked) {
			this.marked = marked;
			return this;
		}

		public boolean isMarked() {
			return marked;
		}

		@Override
		public String toString() {
			return dataItem.getName();
		}
	}

	private final void initAssignedTree() {
		// tree init
		final DataItem root = new DataItem();
		root.setName("Zugeordnete Datenzugriffsrechte");
		// The root is a synthetic item with id 0; copyAncestorPath never copies path index 0, so
		// the two roots stand for each other.
		root.setId(0L);
		DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(
				new TreeItem(root));
		assignedTreeModel = new DefaultTreeModel(rootNode);

		TreeSelectionModel tsmAssigned = new DefaultTreeSelectionModel();
		// Single selection, since the move buttons read only one selection path per tree.
		tsmAssigned.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

		assignedTree = new JTree(assignedTreeModel);
		assignedTree.setSelectionModel(tsmAssigned);
		// Separate listener instances are registered for selection and expansion; only the
		// expansion callback does anything.
		assignedTree.addTreeSelectionListener(new TargetTreeListener());
		assignedTree.addTreeExpansionListener(new TargetTreeListener());
		assignedTree.addMouseListener(treeMouseHandler);
		assignedTree.setRootVisible(true);
		assignedTree.setVisible(true);
		TreePath root2 = new TreePath(rootNode);
		assignedTree.setSelectionPath(root2);

		// Fills this tree and the assignedAccesses snapshot from stored accesses, reading the
		// available tree, which must already exist.
		loadAssignedAccesses();
		expandToNode(assignedTree, rootNode);

	} // end of initAssignedTree

	private final void initAvailableTree() {
		// tree init
		// root item id defaults to 0
		final DataItem root = new DataItem();
		root.setName("Verfügbare Datenzugriffsrechte");
		root.setId(0L);
		DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(
				new TreeItem(root));
		availableTreeModel = new DefaultTreeModel(rootNode);

		TreeSelectionModel tsmAvailable = new DefaultTreeSelectionModel();
		tsmAvailable.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

		availableTree = new JTree(availableTreeModel);
		availableTree.setSelectionModel(tsmAvailable);
		availableTree.addTreeSelectionListener(new SourceTreeListener());
		availableTree.addTreeExpansionListener(new SourceTreeListener());
		availableTree.addMouseListener(treeMouseHandler);
		availableTree.setRootVisible(true);
		availableTree.setVisible(true);
		TreePath root2 = new TreePath(rootNode);
		availableTree.setSelectionPath(root2);

		// Loads four levels below item id 0 and expands the root; deeper nodes load when the user
		// expands them, through SourceTreeListener.
		expandNode(availableTree, rootNode, 4);
	} // end of initAvailableTree

	/**
	 * Detaches every child of node through the model, last index first so remaining indices stay
	 * valid. Before each child goes, the children of its own children are removed recursively. The
	 * node itself stays in place; a null node does nothing.
	 */
	private static void removeChildNodes(DefaultTreeModel model, DefaultMutableTreeNode node) {
		if (node == null) {
			return;
		}
		int childCount = model.getChildCount(node);
		for (int j = childCount - 1; j >= 0; j--) {
			MutableTreeNode child = (MutableTreeNode) model.getChild(node, j);
			int childBelowChildCount = model.getChildCount(child);
			for (int h = childBelowChildCount - 1; h >= 0; h--) {
				removeChildNodes(model, (DefaultMutableTreeNode) model.getChild(child, h));
			}
			model.removeNodeFromParent(child);
		}
	}

	/**
	 * Replaces root's children with a fresh load from the controller. With expandLevels > 0 it
	 * fetches that many levels and returns at once if the node is marked; with zero or less it
	 * always reloads the complete subtree. A null result leaves the node unmarked and unchanged.
	 */
	private final void expandNode(final JTree tree, final DefaultMutableTreeNode root, int expandLevels) {
		if (root == null) {
			return;
		}
		TreeItem ti = (TreeItem) root.getUserObject();
		// load the children only once unless a complete load is requested
		if (expandLevels <= 0 || !ti.isMarked()) {
			DefaultTreeModel tm = (DefaultTreeModel) tree.getModel();

			Long itemId = ti.getDataItem().getId();
			// A null id is sent to the controller as 0, the id the synthetic roots use.
			int itemIdLong = itemId == null ? 0 : itemId.intValue();

			// limited depth when levels are given, complete subtree otherwise
			List complete;
			if (expandLevels > 0) {
				complete = getUserGroupController().getDataItemTree(itemIdLong, expandLevels);
			} else {
				complete = getUserGroupController().getCompleteDataItemTree(itemIdLong);
			}

			if (complete != null) {
				// Marked before inserting and before expandToNode fires expansion events, so a
				// re-entrant expandNode call from SourceTreeListener for this node finds it marked
				// and returns.
				ti.setMarked(true);
				removeChildNodes(tm, root);
				// The result alternates entries: an even index holds a DataItem, the next index
				// that item's child list in the same format, possibly null. Example: [A, [C,
				// null], B, null] gives children A and B, with C under A.
				for (int i = 0; i < complete.size(); i += 2) {
					TreeItem item = new TreeItem((DataItem) complete.get(i));
					DefaultMutableTreeNode node = new DefaultMutableTreeNode(item);
					tm.insertNodeInto(node, root, tm.getChildCount(root));
					// The depth counter starts at 1 for limited loads and stays zero or negative
					// for complete loads; addChildNodes uses it to decide which nodes count as
					// loaded.
					addChildNodes(tm, (List) complete.get(i + 1),
							node, expandLevels > 0 ? 1 : expandLevels);
				}
				// Only limited loads expand the view; complete loads leave expansion unchanged.
				if (expandLevels > 0) {
					expandToNode(tree, root);
				}
			}
		}
	}

	/**
	 * Expands the path from the root to the specified node
	 */
	private static void expandToNode(final JTree tree, final DefaultMutableTreeNode node) {
		// The expanded path includes node itself, so its children become visible; expandPath may
		// fire expansion listeners, which on the available tree call expandNode again.
		if (node != null) {
			DefaultTreeModel rootNode = (DefaultTreeModel) tree.getModel();
			TreeNode[] tn = rootNode.getPathToRoot(node);
			tree.expandPath(new TreePath(tn));
		}
	}

	private final void addChildNodes(final DefaultTreeModel model,
			final List list,
			final DefaultMutableTreeNode root,
			final int recurse) {
		// Inserts each item of the alternating list under root and recurses into its child list,
		// raising a positive depth by one per level and passing zero or negative depth unchanged.
		// Root is marked even when its list is null.
		if (list != null) {
			for (int i = 0; i < list.size(); i += 2) {
				DefaultMutableTreeNode node = new DefaultMutableTreeNode(
						new TreeItem((DataItem) list.get(i)));
				model.insertNodeInto(node, root, model.getChildCount(root));
				// Trace for a four-level load: first-level children get depth 1, then 2, 3, 4;
				// depths 1 and 2 pass depth + 1 < 4 and are marked, depths 3 and 4 are not, so
				// expanding those later fetches again. A complete load keeps depth at 0 or -1, so
				// every node is marked.
				addChildNodes(model, (List) list.get(i + 1), node,
						recurse > 0 ? recurse + 1 : recurse);
			}
		}
		// Mark as loaded if not the deepest loaded level:
		if (recurse + 1 < 4) {
			((TreeItem) root.getUserObject()).setMarked(true);
		}
	}

	/**
	 * Returns true if the two specified nodes contain {@link DataItem}s with the same id.
	 */
	private final boolean hasSameDataItem(final DefaultMutableTreeNode a, final DefaultMutableTreeNode b) {
		// Ids are compared as int values; a missing node, item or id on either side yields false,
		// so such nodes never match.
		if (a != null && b != null) {
			DataItem diA = ((TreeItem) a.getUserObject()).getDataItem();
			DataItem diB = ((TreeItem) b.getUserObject()).getDataItem();
			if (diA != null && diB != null) {
				Long aId = diA.getId();
				Long bId = diB.getId();
				return aId != null && bId != null
						&& aId.intValue() == bId.intValue();
			}
		}
		return false;
	}

	/**
	 * Searches a child with the same {@link DataItem} contained in the specified node
	 *
	 * @param parent The node to search within for the child with the specified contained {@link DataItem}
	 * @param compare The node to compare contained child items with.
	 */
	private final DefaultMutableTreeNode findChildWithSameItem(DefaultMutableTreeNode parent, DefaultMutableTreeNode compare) {
		// Only direct children are checked, in order; the first match is returned, null when none
		// matches.
		final Enumeration children = parent.children();
		while (children.hasMoreElements()) {
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) children
					.nextElement();
			if (hasSameDataItem(compare, n)) {
				return n;
			}
		}
		return null;
	}

	private static DefaultMutableTreeNode copyNodeWithItem(final DefaultMutableTreeNode source) {
		DefaultMutableTreeNode n = new DefaultMutableTreeNode();
		// The copy shares the source's TreeItem object, so its DataItem and marked flag are common
		// to both trees.
		n.setUserObject(source.getUserObject());
		return n;
	}

	/**
	 * Builds a single path in the target tree for the specified node in the source
	 */
	private final void copyAncestorPath(
			final JTree source,
			final JTree target,
			final DefaultMutableTreeNode node) {
		if (source == null || target == null || node == null) {
			return;
		}
		// copy the path of this node to the target
		DefaultTreeModel sourceModel = (DefaultTreeModel) source.getModel();
		DefaultTreeModel targetModel = (DefaultTreeModel) target.getModel();

		// path[0] is the source root; each later element is matched by data item id among the
		// current target node's children. Example: source path root/A/B with target root already
		// holding A: A is reused and only a copy of B is inserted under it.
		TreeNode[] path = sourceModel.getPathToRoot(node);
		DefaultMutableTreeNode targetPathNode = (DefaultMutableTreeNode) targetModel
				.getRoot();

		// skip i = 0 because it is the root that is already in the target tree
		for (int i = 1; i < path.length; i++) {
			DefaultMutableTreeNode leafCopy = copyNodeWithItem((DefaultMutableTreeNode) path[i]);

			DefaultMutableTreeNode intermediateNode = findChildWithSameItem(targetPathNode, leafCopy);
			if (intermediateNode == null) {
				// add this specific node when it's not in the target
				targetModel.insertNodeInto(leafCopy, targetPathNode,
						targetModel.getChildCount(targetPathNode));
				// Descending into the new copy lets the next path element be matched or created
				// under it.
				targetPathNode = leafCopy;
			} else {
				targetPathNode = intermediateNode;
			}
		}
	}

	/**
	 * Removes the specified node and all its children from the source tree.
	 * This method also scans and removes empty parent nodes up the way as so to mimic the result of
	 * dragging a node between trees.
	 */
	private static void removeNodeFully(JTree available, DefaultMutableTreeNode stripNode) {
		DefaultTreeModel avModel = (DefaultTreeModel) available.getModel();
		// The parent is read first, since removeNodeFromParent detaches stripNode from it.
		DefaultMutableTreeNode parent = (DefaultMutableTreeNode) stripNode.getParent();

		// Remove children
		removeChildNodes(avModel, stripNode);

		// A root has no parent: its children are cleared but the root stays and nothing is pruned.
		if (parent != null) {
			avModel.removeNodeFromParent(stripNode);
			pruneEmptyParents(avModel, parent);
		}
	}

	/**
	 * Scans upward removing all empty nodes starting from the specified node
	 */
	private static void pruneEmptyParents(DefaultTreeModel model, DefaultMutableTreeNode origParentNode) {
		// Removes origParentNode if it has no children and is not the root, then repeats on its
		// parent, stopping at the first ancestor that still has children or at the root. Example:
		// root/A/B after B is moved away: A is empty and removed, then root is reached and kept.
		final DefaultMutableTreeNode parentOfRemoved = (DefaultMutableTreeNode) origParentNode.getParent();
		final int parentNodeChildCount = origParentNode.getChildCount();

		if (parentNodeChildCount == 0 && parentOfRemoved != null) {
			model.removeNodeFromParent(origParentNode);
			pruneEmptyParents(model, parentOfRemoved);
		}
	}

	/**
	 * Consumes the enumeration up to the first node whose item id, as an int, equals sampleItemId;
	 * null if none.
	 */
	private final DefaultMutableTreeNode findNodeByItemId(final Enumeration search, final int sampleItemId) {
		while (search.hasMoreElements()) {
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) search
					.nextElement();
			DataItem di = ((TreeItem) n.getUserObject()).getDataItem();
			if (di != null) {
				Long id = di.getId();
				if (id != null && id.intValue() == sampleItemId) {
					return n;
				}
			}
		}
		return null;
	}

	/**
	 * Looks for the item among loaded nodes first. Otherwise it visits, breadth first, each node
	 * that is not marked but whose parent is, loads that node's complete subtree and searches it,
	 * returning the first hit. The root is never loaded here since it has no parent; null when the
	 * item is not found anywhere.
	 */
	private final DefaultMutableTreeNode expandAndFindNode(DefaultMutableTreeNode availableRoot, int assignedId) {
		// Scan current tree state for the dataitem
		DefaultMutableTreeNode match = findNodeByItemId(availableRoot.breadthFirstEnumeration(), assignedId);
		if (match != null) {
			return match;
		}

		// Scan for unloaded nodes below loaded parents; load their complete subtree
		// and search it for the dataitem
		Enumeration tred = availableRoot.breadthFirstEnumeration();
		while (tred.hasMoreElements()) {
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) tred.nextElement();
			TreeItem nItem = (TreeItem) n.getUserObject();

			DefaultMutableTreeNode parent = (DefaultMutableTreeNode) n.getParent();
			if (parent != null) {
				TreeItem parentItem = (TreeItem) parent.getUserObject();
				if (!nItem.isMarked() && parentItem.isMarked()) {
					// Node has not yet been marked as loaded
					expandNode(availableTree, n, -1); // expand all
					match = findNodeByItemId(n.breadthFirstEnumeration(), assignedId);
					if (match != null) {
						return match;
					}
				}
			}
		}
		return match;
	}

	private final void loadAssignedAccesses() {
		SecSignerController controller = getUserGroupController();
		// The selected group's id must be non-null; -1 means no group and loads nothing.
		int selectedUserGroup = controller.getSelectedUserGroup().getId().intValue();
		Logger.debug("selected usergroup id = " + selectedUserGroup);

		if (selectedUserGroup != -1) {
			List assigned = controller.getDataItemAccesses(selectedUserGroup);
			if (assigned != null) {
				DefaultMutableTreeNode availableRoot = (DefaultMutableTreeNode) availableTree
						.getModel().getRoot();
				java.util.Iterator di = assigned.iterator();
				while (di.hasNext()) {
					DataItemAccess dia = (DataItemAccess) di.next();
					// Each stored access is located in the available tree, loading subtrees on
					// demand; accesses whose item is not found are skipped and so are absent from
					// the snapshot below.
					DefaultMutableTreeNode match = expandAndFindNode(availableRoot, dia.getDataItemId().intValue());
					if (match != null) {
						// Moving the match takes its whole loaded subtree across, so an access to
						// an inner item also assigns the descendants loaded under it.
						moveSubtree(availableTree, assignedTree, match);
					}
				}

				// The Assigned tree now contains a number of leaf nodes that are to be considered "saved" items
				ArrayList<DefaultMutableTreeNode> curAssignedLeaves = collectLeafNodes(assignedTree);
				appendAccesses(assignedAccesses, curAssignedLeaves);
			}
		}
	}

	/**
	 * Moves the specified node and all its leaves from the given tree to the other.
	 * Parent nodes left empty in the source are removed.
	 */
	private final void moveSubtree(final JTree source, final JTree target, final DefaultMutableTreeNode moveRoot) {
		// depthFirstEnumeration visits every node of the subtree, moveRoot last, and each gets its
		// ancestor path built in target, so inner nodes are copied too. All copying happens before
		// removal, because copyAncestorPath reads ancestors from the source model.
		Enumeration enumeration = moveRoot.depthFirstEnumeration();
		while (enumeration.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) enumeration
					.nextElement();
			copyAncestorPath(source, target, node);
		}
		removeNodeFully(source, moveRoot);
	}

	/**
	 * Handler for the save button of the UserGroup-DataAccess screen
	 *
	 */
	class SaveListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Only events from the save button trigger a save.
			if (e.getSource() == saveButton) {
				saveAccesses(e);
			}
		} // end of actionPerformed
	} // end of SaveListener

	/**
	 * Performs saving and navigates to the user group selection
	 */
	final void saveAccesses(ActionEvent e) {
		// applyChanges sends adds and removals to the controller, commit follows, and only then
		// does the page switch to the group selection.
		BusyCursorGuard b = new BusyCursorGuard();
		b.begin(saveButton);
		applyChanges();
		getUserGroupController().commit();
		b.end();
		showPage("PKIUserGroupSelection");
	} // end of saveAccesses

	private class TreeDoubleClickListener extends MouseAdapter {
		public TreeDoubleClickListener() {
			super();
		}

		@Override
		public void mouseClicked(MouseEvent me) {
			// One handler serves both trees; any source other than the available tree is taken as
			// the assigned tree.
			JTree tree = me.getSource() == availableTree ? availableTree : assignedTree;
			int row = tree.getRowForLocation(me.getX(), me.getY());
			TreePath path = tree.getPathForLocation(me.getX(), me.getY());
			// Only a double click on an existing row opens a dialog with the item's name and
			// description; without a description the text is just the prefix.
			if (row != -1) {
				if (me.getClickCount() == 2 && path != null) {
					DefaultMutableTreeNode tn = (DefaultMutableTreeNode) path
							.getLastPathComponent();
					DataItem di = ((TreeItem) tn.getUserObject()).getDataItem();
					if (di != null) {
						String beschreibung = di.getDescription();
						String msg = "Beschreibung: ";
						if (beschreibung != null) {
							msg += beschreibung;
						}
						new ConfirmDialog(
								getFrame(), di.getName(), msg).show();
					}
				}
			}
		}
	}

	private class TargetTreeListener implements TreeSelectionListener, TreeExpansionListener {
		TargetTreeListener() {
		}

		@Override
		public void valueChanged(final TreeSelectionEvent e) {
		}

		@Override
		public void treeExpanded(final TreeExpansionEvent e) {
			// Assigned nodes are never loaded from the controller on expansion; this only
			// re-expands the path from the root to the expanded node.
			final TreePath path = e.getPath();
			final DefaultMutableTreeNode root = (DefaultMutableTreeNode) path.getLastPathComponent();
			expandToNode(assignedTree, root);
		}

		@Override
		public void treeCollapsed(final TreeExpansionEvent e) {
		}
	}

	private class SourceTreeListener implements TreeSelectionListener, TreeExpansionListener {
		SourceTreeListener() {
		}

		@Override
		public void valueChanged(final TreeSelectionEvent e) {
		}

		@Override
		public void treeExpanded(final TreeExpansionEvent e) {
			final TreePath path = e.getPath();
			final DefaultMutableTreeNode root = (DefaultMutableTreeNode) path.getLastPathComponent();
			// Lazy loading: expanding an unmarked node in the available tree fetches four levels
			// below it; marked nodes are left as they are.
			expandNode(availableTree, root, 4);
		}

		@Override
		public void treeCollapsed(final TreeExpansionEvent e) {
		}
	}

	private class MoveButtonListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			if (source == addButton) {
				BusyCursorGuard b = new BusyCursorGuard();
				b.begin(addButton);
				TreePath availableSelection = availableTree
						.getSelectionPath();
				DefaultMutableTreeNode dnAvailable = null;
				if (availableSelection != null) {
					dnAvailable = (DefaultMutableTreeNode) availableSelection
							.getLastPathComponent();
				}

				// With nothing selected or the root selected the button does nothing. The complete
				// subtree is loaded first so the move carries every descendant, not only the
				// levels loaded so far.
				if (dnAvailable != null && dnAvailable.getParent() != null) {
					expandNode(availableTree, dnAvailable, -1);
					moveSubtree(availableTree, assignedTree, dnAvailable);
				}
				b.end();
			} else if (source == removeButton) {
				BusyCursorGuard b = new BusyCursorGuard();
				b.begin(removeButton);
				TreePath assignedSelection = assignedTree.getSelectionPath();
				DefaultMutableTreeNode dnAssigned = null;
				if (assignedSelection != null) {
					dnAssigned = (DefaultMutableTreeNode) assignedSelection
							.getLastPathComponent();
				}

				if (dnAssigned != null && dnAssigned.getParent() != null) {
					// Before moving back, the node's children in the assigned tree are replaced by
					// its complete subtree from the controller, so the whole subtree returns;
					// copyAncestorPath merges it by id with nodes the available tree already has.
					expandNode(assignedTree, dnAssigned, -1);
					moveSubtree(assignedTree, availableTree, dnAssigned);
				}
				b.end();
			}
		}
	}

}
