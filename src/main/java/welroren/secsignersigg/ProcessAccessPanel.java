/*
 * Lets a user assign server processes to a user group by moving nodes between two trees. The left
 * tree lists all processes and loads them from the controller on demand. The right tree holds the
 * processes the group is allowed. At build time the group's stored accesses are found in the left
 * tree, moved across, and their leaves recorded in originalAccesses. The arrow buttons move a
 * selected subtree either way: each path is copied into the other tree, then the source node is
 * removed and any ancestors left empty are pruned. On save, applyChanges diffs the right tree's
 * leaves against originalAccesses, sends additions and removals to the controller and resets that
 * baseline; then the controller saves and the group selection page is shown.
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

import welroren.user.bo.UserGroup;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.ProcessAccess;
import welroren.secsignerext.Logger;

public class ProcessAccessPanel extends BasePage {
	/**
	 * Panel size in pixels; every position in initComponents is derived from these two, and the
	 * page itself is made 100 pixels taller than panelHeight.
	 */
	private static int panelWidth  = 630;
	private static int panelHeight = 507;
	ArrowIcon arrowLabel = new ArrowIcon();
	JLabel titleLabel = new JLabel();
	JLabel tenantLabel = new JLabel();
	JLabel tenantValueLabel = new JLabel();
	JLabel userGroupLabel = new JLabel();
	JLabel userGroupValueLabel = new JLabel();
	FormLabel infoArea = new FormLabel();
	/**
	 * Left tree of all server processes; nodes moved to the right tree are removed from it.
	 */
	JTree allTree;
	/**
	 * Right tree of the processes allowed for the user group; only its leaves count as accesses
	 * when saving.
	 */
	JTree assignedTree;
	ActionButton assignButton = new ActionButton();
	ActionButton removeButton = new ActionButton();
	ActionButton saveButton = new ActionButton();
	DefaultTreeModel allTreeModel;
	DefaultTreeModel assignedTreeModel;
	/**
	 * One handler serves both trees and picks the tree from the event source.
	 */
	private TreeMouseHandler mouseHandler = new TreeMouseHandler();
	/**
	 * Baseline of accesses as last loaded or saved, built from the right tree's leaves;
	 * applyChanges diffs against it and then rebuilds it.
	 */
	private ArrayList<ProcessAccess> originalAccesses = new ArrayList<ProcessAccess>();

	/**
	 * Builds and places all components, builds both trees (which already loads data from the
	 * controller) and wires the button listeners.
	 */
	@Override
	public void initComponents() {
		super.initComponents();
		// The two trees share the width left after the 15-pixel margin and a 95-pixel gap for the
		// arrow buttons: (630-15-95)/2 = 260 each, so the left tree spans 15 to 275 and the right
		// one 370 to 630.
		int treeWidth = (panelWidth-15-95)/2;
		int buttonWidth = 32;
		// Centres the 32-pixel buttons in the space right of the margin: 15+(630-15-32)/2 = 15+291
		// = 306, inside the gap between the trees.
		int buttonX = 15+(panelWidth-15-buttonWidth)/2;
		// Integer division gives 507/2-507/10 = 253-50 = 203; the remove button sits 36 pixels
		// lower, at 239.
		int buttonY = panelHeight/2-panelHeight/10;

		setSize(panelWidth, panelHeight+100);
		setLayout(null);
		setBackground(new Color(241, 245, 245));
		setSize(panelWidth, panelHeight+100);

		try {
			// If this look and feel cannot be set, the exception is ignored and the current one
			// stays in use.
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch(Exception ex) {
		}

		// Alle Elemente erzeugen (und Startzustand von Elementen setzen)
		add(arrowLabel);
		arrowLabel.setBounds(0, 36, 13, 11);

		titleLabel.setText("Zuordnung der Servervorgänge zu einer Benutzergruppe");
		add(titleLabel);
		titleLabel.setForeground(Color.black);
		titleLabel.setFont(new Font("Dialog", Font.BOLD, 12));
		titleLabel.setBounds(15, 30, panelWidth-15, 24);
		
		tenantLabel.setText("Mandant:");
		add(tenantLabel);
		tenantLabel.setForeground(Color.black);
		tenantLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		tenantLabel.setBounds(15, 55, 108, 24);

		tenantValueLabel.setText("...");
		add(tenantValueLabel);
		tenantValueLabel.setForeground(Color.black);
		tenantValueLabel.setFont(new Font("Dialog", Font.BOLD, 12));
		tenantValueLabel.setBounds(123, 55, panelWidth-15-108, 24);

		userGroupLabel.setText("Benutzergruppe:");
		add(userGroupLabel);
		userGroupLabel.setForeground(Color.black);
		userGroupLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		userGroupLabel.setBounds(15, 79, 108, 24);

		userGroupValueLabel.setText("...");
		add(userGroupValueLabel);
		userGroupValueLabel.setForeground(Color.black);
		userGroupValueLabel.setFont(new Font("Dialog", Font.BOLD, 12));
		userGroupValueLabel.setBounds(123, 79, panelWidth-15-108, 24);

		infoArea.setLayout(null);
		try {
			infoArea.setText(
				"...");
		} catch(Exception e) {
		}
		add(infoArea);
		infoArea.setBackground(Color.white);
		infoArea.setFont(new Font("Dialog", Font.PLAIN, 12));
		infoArea.setBounds(15, 109, panelWidth-15, 40);

		// The left tree must be built before the right one, because loading the group's accesses
		// searches allTree and moves nodes out of it.
		buildAllTree();
		JScrollPane sp1 = new JScrollPane(allTree);
		// Height is 507-55-24-30-40-24 = 334 pixels, starting right below the info area, which
		// ends at 109+40 = 149.
		sp1.setBounds(15, 149, treeWidth, panelHeight-55-24-30-40-24);
		add(sp1);

		buildAssignedTree();
		JScrollPane sp2 = new JScrollPane(assignedTree);
		// x = 630-260 = 370, so the right tree ends flush with the panel's right edge.
		sp2.setBounds(panelWidth-treeWidth, 149, treeWidth, panelHeight-55-24-30-40-24);
		add(sp2);

		assignButton.setText("<");
		assignButton.setContentAreaFilled(false);
		assignButton.setOpaque(false);
		assignButton.setBorderPainted(true);
		assignButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		add(assignButton);
		assignButton.setBounds(buttonX, buttonY, buttonWidth, 18);

		removeButton.setText(">");
		removeButton.setContentAreaFilled(false);
		removeButton.setOpaque(false);
		removeButton.setBorderPainted(true);
		removeButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		add(removeButton);
		removeButton.setBounds(buttonX, buttonY+36, buttonWidth, 18);

		saveButton.setActionCommand("Speichern");
		saveButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		add(saveButton);
		saveButton.setBounds(panelWidth-70, panelHeight-18, 70, 18);

		// In Position und Größe anpassen
		setSize(panelWidth, panelHeight+100);

		arrowLabel.setBounds(0, 36, 13, 11);
		titleLabel.setBounds(15, 30, panelWidth-15, 24);
		tenantLabel.setBounds(15, 55, 108, 24);
		tenantValueLabel.setBounds(123, 55, panelWidth-15-108, 24);
		userGroupLabel.setBounds(15, 79, 108, 24);
		userGroupValueLabel.setBounds(123, 79, panelWidth-15-108, 24);
		infoArea.setBounds(15, 109, panelWidth-15, 40);
		assignButton.setBounds(buttonX, buttonY, buttonWidth, 18);
		removeButton.setBounds(buttonX, buttonY+36, buttonWidth, 18);
		saveButton.setBounds(panelWidth-70, panelHeight-18, 70, 18);
		// The base page's cancel button goes bottom left, on the same row as the save button at
		// 630-70 = 560.
		getCancelButton().setBounds(15, panelHeight-18, 74, 18);

		arrowLabel.setResourceBase(getMainController().getContext().getResourceBase());
		arrowLabel.setImage("gfx/pfeil.gif");
		assignButton.setResourceBase(getMainController().getContext().getResourceBase());
		assignButton.setImage("gfx/b_pfeile_rechts_off.gif");
		assignButton.setRolloverImage("gfx/b_pfeile_rechts_on.gif");
		removeButton.setResourceBase(getMainController().getContext().getResourceBase());
		removeButton.setImage("gfx/b_pfeile_links_off.gif");
		removeButton.setRolloverImage("gfx/b_pfeile_links_on.gif");
		saveButton.setResourceBase(getMainController().getContext().getResourceBase());
		saveButton.setImage("gfx/b_speichern_off.gif");
		saveButton.setRolloverImage("gfx/b_speichern_on.gif");

		// One listener handles both arrow buttons and tells them apart by the event source.
		ArrowActionListener arrowListener = new ArrowActionListener();
		assignButton.addActionListener(arrowListener);
		removeButton.addActionListener(arrowListener);
		SaveActionListener saveListener = new SaveActionListener();
		saveButton.addActionListener(saveListener);
	}

	/**
	 * Fills the tenant and user group labels and the instruction text, and hides the base page's
	 * cancel button while this page is shown.
	 */
	@Override
	public void loadData() {
		JButton b = getCancelButton();
		b.setVisible(false);
		b.setEnabled(false);
		try {
			tenantValueLabel.setText(getMainController().getContext().getMandant().getName());
			UserGroup ug = getController().getUserGroup();
			userGroupValueLabel.setText(ug.getName());
			infoArea.setText(
				"Bitte wählen Sie die Vorgänge, die der Benutzergruppe '" + ug.getName() +
				"' erlaubt werden sollen, aus dem linken Baum aus und ordnen Sie diese " +
				"dem rechten Baum zu."
			);
		} catch(Exception e) {
			// Any failure while reading the tenant or the group is shown in a dialog with the
			// exception text; the page is still refreshed afterwards.
			ConfirmDialog d = new ConfirmDialog(getFrame(),
				"Fehler beim Anzeigen des Benutzers. " +
				"Technische Ursache: " + e);
			d.show();
		}
		refreshPage();
	}

	/**
	 * Makes the cancel button visible and enabled again (loadData hid it) and the save button too,
	 * with a wait cursor shown meanwhile and the previous cursor restored.
	 */
	@Override
	public void onHide() {
		Cursor defaultCursor = getCursor();
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		JButton b = getCancelButton();
		b.setVisible(true);
		b.setEnabled(true);
		saveButton.setVisible(true);
		saveButton.setEnabled(true);
		setCursor(defaultCursor);
	}
	
	/**
	 * Returns every leaf except the root, in breadth-first order; the root is left out even when
	 * it has no children, so an empty tree yields an empty list. Inner nodes only carry the path,
	 * so only leaves stand for stored accesses.
	 */
	private static ArrayList<DefaultMutableTreeNode> collectLeaves(JTree tree) {
		ArrayList<DefaultMutableTreeNode> leaves = new ArrayList<DefaultMutableTreeNode>();
		Enumeration<?> e =
			((DefaultMutableTreeNode)(tree.getModel().getRoot())).breadthFirstEnumeration();
		while (e.hasMoreElements()) {
			DefaultMutableTreeNode n = (DefaultMutableTreeNode)(e.nextElement());
			if ((n.isLeaf()) && (n.getParent()!=null)) {
				leaves.add(n);
			}
		}
		return leaves;
	}

	/**
	 * Erzeugt für den Prozess eines Baumknotens ein {@link ProcessAccess}-Objekt für die
	 * gewählte Benutzergruppe.
	 * 
	 * @param node der Baumknoten, mit dem das {@link DataProcess}-Objekt assoziiert ist (Daten-Anteil
	 * 		von {@link ProcessNode})
	 * 
	 * @return das neue {@link ProcessAccess}-Objekt
	 */
	private final ProcessAccess toProcessAccess(DefaultMutableTreeNode node) {
		ProcessNode pn = (ProcessNode)(node.getUserObject());
		DataProcess p = pn.getProcess();
		ProcessAccess a = new ProcessAccess();
		a.setDataProcessId(p.getId());
		a.setUserGroupId(getController().getUserGroup().getId());
		// Each access is built as not yet existing; the group id is read from the controller at
		// call time.
		a.setExisting(Boolean.FALSE);
		return a;
	}

	/**
	 * Appends one new ProcessAccess per node to l and returns that same list, so callers can pass
	 * a fresh list or fill an existing one such as originalAccesses.
	 */
	private final List<ProcessAccess> toProcessAccesses(List<ProcessAccess> l, List<DefaultMutableTreeNode> las) {
		for (DefaultMutableTreeNode lf : las) {
			l.add(toProcessAccess(lf));
		}
		return l;
	}

	/**
	 * Accepts either a tree node wrapping a ProcessNode or a ProcessAccess, so the diff can
	 * compare both kinds by process id; any other type fails the cast.
	 */
	private final int getProcessId(Object o) {
		if (o instanceof DefaultMutableTreeNode) {
			return ((ProcessNode)(((DefaultMutableTreeNode)o).getUserObject())).getProcess().getId().intValue();
		} else {
			return ((ProcessAccess)o).getDataProcessId().intValue();
		}
	}

	/**
	 * Removes only the first entry whose process id matches lf and stops there, so duplicates
	 * remain; without a match the list is unchanged.
	 */
	private final void removeProcess(List clone, Object lf) {
		for (int i=0; i<clone.size(); i++) {
			int pid2 = getProcessId(clone.get(i));
			int pid1 = getProcessId(lf);
			if (pid1==pid2) {
				clone.remove(i);
				return;
			}
		}
	}

	/**
	 * In-place difference: for each entry of otherProcesses, one matching element of original is
	 * dropped.
	 */
	private final void removeProcesses(List original, List otherProcesses) {
		for (Object lf : otherProcesses) {
			removeProcess(original, lf);
		}
	}
	
	/**
	 * Diffs the current right tree against originalAccesses. Example: original ids {3,5} and
	 * leaves {5,7} give additions {7} and removals {3}. It always returns true.
	 */
	@Override
	public boolean applyChanges() {
		SecSignerController ac = getController();
		ArrayList<DefaultMutableTreeNode> assignedLeaves = collectLeaves(assignedTree);
		// removeProcesses mutates assignedLeaves, so this copy keeps the full leaf list for the
		// second diff.
		List assignedLeavesClone = (List)(assignedLeaves.clone());

		// Copy that will be cut down to the removals, leaving originalAccesses itself intact.
		List ooc = (List)(originalAccesses.clone());
		removeProcesses(assignedLeaves, originalAccesses);
		// After the ids already stored are dropped, the leaves left over become new accesses.
		ac.addProcessAccesses(toProcessAccesses(new ArrayList<ProcessAccess>(), assignedLeaves));
		removeProcesses(ooc, assignedLeavesClone);
		// The accesses removed are the ProcessAccess objects held in the baseline.
		ac.removeProcessAccesses(ooc);
		
		// Rebuilds the baseline from the tree, so a later call only sends changes made after this
		// one.
		originalAccesses = new ArrayList<ProcessAccess>();
		assignedLeaves = collectLeaves(assignedTree);
		toProcessAccesses(originalAccesses, assignedLeaves);
		return true;
	}

	/**
	 * Gibt den Controller dieser Wizard-Seite zurück.
	 * 
	 * @return der Controller dieses Panels.
	 */
	public SecSignerController getController() {
		return super.getMainController();
	}
	
	/******************************************************************************************************************
	/*
	/*	Hilfsfunktionen
	/*
	/******************************************************************************************************************/

	private final void buildAssignedTree() {
		// A placeholder process with id 0 is the root of each tree. Both roots share that id, so
		// copyPathToTree can start at the target root and match paths from their second element.
		DataProcess mTop = new DataProcess();
		mTop.setName("Erlaubte Servervorgänge");
		mTop.setId(Long.valueOf(0L));
		ProcessNode pnTop = new ProcessNode(mTop);
		DefaultMutableTreeNode aTop = new DefaultMutableTreeNode(pnTop);
		assignedTreeModel = new DefaultTreeModel(aTop);
		
		DefaultTreeSelectionModel selectionModel = new DefaultTreeSelectionModel();
		// Single selection, so the arrow buttons always act on one node.
		selectionModel.setSelectionMode(DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);

		assignedTree = new JTree(assignedTreeModel);
		assignedTree.setSelectionModel(selectionModel);
		assignedTree.addTreeSelectionListener(new AssignedTreeListener());
		assignedTree.addTreeExpansionListener(new AssignedTreeListener());
		assignedTree.addMouseListener(mouseHandler);
		assignedTree.setRootVisible(true);
		assignedTree.setVisible(true);
		assignedTree.setSelectionPath(new TreePath(aTop));

		// Needs allTree to exist; fills this tree from the group's stored accesses and sets the
		// baseline.
		loadAssignedAccesses();
		expandToNode(assignedTree, aTop);
	}

	private final void buildAllTree() {
		DataProcess mTop = new DataProcess();
		mTop.setName("Alle Servervorgänge");
		mTop.setId(Long.valueOf(0L));
		ProcessNode pnTop = new ProcessNode(mTop);
		DefaultMutableTreeNode aTop = new DefaultMutableTreeNode(pnTop);
		allTreeModel = new DefaultTreeModel(aTop);
		
		DefaultTreeSelectionModel selectionModel = new DefaultTreeSelectionModel();
		selectionModel.setSelectionMode(DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);

		allTree = new JTree(allTreeModel);
		allTree.setSelectionModel(selectionModel);
		allTree.addTreeSelectionListener(new AllTreeListener());
		allTree.addTreeExpansionListener(new AllTreeListener());
		allTree.addMouseListener(mouseHandler);
		allTree.setRootVisible(true);
		allTree.setVisible(true);
		allTree.setSelectionPath(new TreePath(aTop));

		// Loads four levels below the root process id 0 up front; deeper levels load on expansion.
		loadChildren(allTree, aTop, 4);
	}

	/**
	 * Removes all descendants bottom-up through the model so the JTree is told of each removal;
	 * node me itself stays, and null does nothing.
	 */
	private static void clearChildren(DefaultTreeModel model, DefaultMutableTreeNode me) {
		if (me!=null) {
			for (int i=model.getChildCount(me)-1; i>=0; i--) {
				MutableTreeNode child = (MutableTreeNode)(model.getChild(me, i));
				for (int j=model.getChildCount(child)-1; j>=0; j--) {
					clearChildren(model, (DefaultMutableTreeNode)(model.getChild(child, j)));
				}
				model.removeNodeFromParent(child);
			}
		}
	}

	/**
	 * @param child der Knoten, dessen Kinder geladen werden
	 * @param maxLevel die Anzahl der zusätzlich zum aktuellen Knoten zu holenden Level; Werte kleiner
	 * 		oder gleich 0 bewirken, dass alle Level nachgeladen werden
	 */
	private final void loadChildren(JTree tree, DefaultMutableTreeNode child, int maxLevel) {
		if (child==null) {
			return;
		}
		ProcessNode pn = (ProcessNode)(child.getUserObject());
		// With a positive depth, already loaded nodes are skipped. A full load (maxLevel <= 0)
		// always fetches again and replaces the children.
		if ((maxLevel>0) && (pn.isLoaded())) {
			return;
		}
		DefaultTreeModel model = (DefaultTreeModel)(tree.getModel());
		Long processId = pn.getProcess().getId();
		// A missing id is treated as 0, the id of the placeholder root.
		int id = (processId==null)?0:processId.intValue();
		// The controller's result is read as alternating pairs: a DataProcess at each even index,
		// followed by the list of its children in the same format, or null for none.
		List childList;
		if (maxLevel>0) {
			childList = getController().getProcessTree(id, maxLevel);
		} else {
			childList = getController().getCompleteProcessTree(Integer.valueOf(id));
		}
		// On a null result the node stays unloaded, so a later expansion tries again.
		if (childList==null) {
			return;
		}
		
		pn.setLoaded(true);
		// Existing children are replaced, so reloading does not duplicate nodes.
		clearChildren(model, child);
		for (int i=0; i<childList.size(); i+=2) {
			ProcessNode pn2 = new ProcessNode((DataProcess)(childList.get(i)));
			DefaultMutableTreeNode n2 = new DefaultMutableTreeNode(pn2);
			model.insertNodeInto(n2, child, model.getChildCount(child));
			// A partial load starts the level counter at 1 for the first level; a full load passes
			// its value on unchanged.
			addChildren(model, (List)(childList.get(i+1)), n2, (maxLevel>0)?1:(maxLevel));
		}
		if (maxLevel>0) {
			expandToNode(tree, child);
		}
	}
	
	private static void expandToNode(JTree tree, DefaultMutableTreeNode node) {
		if (node==null) {
			return;
		}
		DefaultTreeModel model = (DefaultTreeModel)(tree.getModel());
		TreeNode[] tna = model.getPathToRoot(node);
		TreePath tp = new TreePath(tna);
		tree.expandPath(tp);
	}

	/**
	 * Recursively inserts a pair list below parent, then marks parent loaded unless its level
	 * counter has reached 3. With the counter starting at 1, levels 1 and 2 are marked (2 and 3
	 * are below 4), level 3 is not (4 >= 4), so those nodes fetch again when expanded. A counter
	 * of 0 or less never changes, so a full load marks every node.
	 */
	private final void addChildren(DefaultTreeModel model, List children, DefaultMutableTreeNode parent, int maxLevel) {
		if (children!=null) {
			for (int i=0; i<children.size(); i+=2) {
				DefaultMutableTreeNode n2 = new DefaultMutableTreeNode(
					new ProcessNode((DataProcess)(children.get(i)))
				);
				model.insertNodeInto(n2, parent, model.getChildCount(parent));
				addChildren(model, (List)(children.get(i+1)), n2, (maxLevel>0)?(maxLevel+1):(maxLevel));
			}
		}
		if ((maxLevel+1)>=4) {
			return;
		}
		ProcessNode pn = (ProcessNode)(parent.getUserObject());
		pn.setLoaded(true);
	}
	
	/**
	 * @param node1 der Suchknoten; darf null sein
	 * @param node2 der Vergleichsknoten; darf null sein
	 * 
	 * @return true, wenn die Prozesse von node1 und node2 dieselbe ID besitzen.
	 */
	private final boolean sameProcess(DefaultMutableTreeNode node1, DefaultMutableTreeNode node2) {
		if ((node1==null) || (node2==null)) {
			return false;
		}
		DataProcess dp1 = ((ProcessNode)(node1.getUserObject())).getProcess();
		DataProcess dp2 = ((ProcessNode)(node2.getUserObject())).getProcess();
		if ((dp1==null) || (dp2==null)) {
			return false;
		}
		Long id1 = dp1.getId();
		Long id2 = dp2.getId();
		if ((id1==null) || (id2==null)) {
			return false;
		}
		return id1.intValue()==id2.intValue();
	}
	
	/**
	 * Looks only among the direct children of parent; the first child with the same process id
	 * wins, and null means none.
	 */
	private final DefaultMutableTreeNode findChildWithProcess(DefaultMutableTreeNode parent,
			DefaultMutableTreeNode searched) {
		DefaultMutableTreeNode tn;
		Enumeration<?> e = parent.children();
		while (e.hasMoreElements()) {
			tn = (DefaultMutableTreeNode)(e.nextElement());
			if (sameProcess(searched, tn)) {
				return tn;
			}
		}
		return null;
	}

	/**
	 * The new node has no children and shares the source's ProcessNode, so both trees see the same
	 * loaded flag.
	 */
	private static DefaultMutableTreeNode copyNode(DefaultMutableTreeNode source) {
		DefaultMutableTreeNode target = new DefaultMutableTreeNode();
		target.setUserObject(source.getUserObject());
		return target;
	}
	
	/**
	 * Kopiert den Pfad des Baums <code>source</code> <code>node</code> ausgehend bis zum
	 * obersten Element in den Graph <code>target</code>. Existiert ein Knoten im Pfad von
	 * <code>source</code> bereits in <code>target</code>, so wird diese Instanz übernommen.
	 * 
	 * @param source der Baum aus dem kopiert wird
	 * @param target der Baum in den kopiert wird
	 * @param node das unterste Element, das kopiert werden soll
	 */
	private final void copyPathToTree(JTree source, JTree target, DefaultMutableTreeNode node) {
		if ((source==null) || (target==null) || (node==null)) {
			return;
		}
		DefaultTreeModel targetModel = (DefaultTreeModel)(target.getModel());
		DefaultTreeModel sourceModel = (DefaultTreeModel)(source.getModel());
		
		// Path from the source root down to node; index 0 is the source root, which the target
		// root stands for, so the loop starts at 1. Example: for root, A, B with A already in
		// target, A is reused and B is inserted under it.
		TreeNode tna[] = sourceModel.getPathToRoot(node);
		DefaultMutableTreeNode current = (DefaultMutableTreeNode)(targetModel.getRoot());
		for (int i=1; i<tna.length; i++) {
			DefaultMutableTreeNode dmtn = copyNode((DefaultMutableTreeNode)(tna[i]));
			DefaultMutableTreeNode parent = findChildWithProcess(current, dmtn);
			if (parent==null) {
				targetModel.insertNodeInto(dmtn, current, targetModel.getChildCount(current));
				current = dmtn;
			} else {
				current = parent;
			}
		}
	}
	
	/**
	 * Löscht einen Knoten samt Unterbaum sowie alle Vorfahren, die danach keine Kinder mehr haben.
	 * 
	 * @param tree der Baum, aus dem das Element gehen soll
	 * @param node der Knoten, dessen Löschung zu bewirken ist
	 */
	private static void removeNodeAndEmptyParents(JTree tree, DefaultMutableTreeNode node) {
		DefaultTreeModel model = (DefaultTreeModel)(tree.getModel());
		// The parent is read before the node is detached, so pruning can start from it.
		DefaultMutableTreeNode parent = (DefaultMutableTreeNode)(node.getParent());
		clearChildren(model, node);
		// The root has no parent, so for it only the children are cleared and the node itself
		// stays.
		if (parent!=null) {
			model.removeNodeFromParent(node);
			pruneEmptyParents(model, parent);
		}
	}

	/**
	 * Walks upward, removing each node that has no children left; it stops at the first node with
	 * children or at the root, which has no parent and is never removed.
	 */
	private static void pruneEmptyParents(DefaultTreeModel model, DefaultMutableTreeNode node) {
		DefaultMutableTreeNode parent = (DefaultMutableTreeNode)(node.getParent());
		if ((node.getChildCount()==0) && (parent!=null)) {
			model.removeNodeFromParent(node);
			pruneEmptyParents(model, parent);
		}
	}
	/**
	 * Returns the first node from the enumeration whose process id equals processId, skipping
	 * nodes with no process or id; the enumeration is consumed.
	 */
	private final DefaultMutableTreeNode findNodeById(Enumeration<?> e,
			int processId) {
		DefaultMutableTreeNode tn;
		while (e.hasMoreElements()) {
			tn = (DefaultMutableTreeNode)(e.nextElement());
			DataProcess dp = ((ProcessNode)(tn.getUserObject())).getProcess();
			if (dp==null) {
				continue;
			}
			Long id = dp.getId();
			if (id==null) {
				continue;
			}
			if (id.intValue()==processId) {
				return tn;
			}
		}
		return null;
	}
	
	// Sucht den Knoten und lädt dabei noch nicht geladene Teilbäume vollständig nach
	private final DefaultMutableTreeNode findNodeInTree(DefaultMutableTreeNode parent, int process_id) {
		DefaultMutableTreeNode tn = findNodeById(parent.breadthFirstEnumeration(), process_id);
		if (tn!=null) {
			return tn;
		}
		DefaultMutableTreeNode tn2;
		// Second pass: each frontier node (not loaded, parent loaded) gets its whole subtree
		// loaded from the controller and searched, and the first match is returned.
		Enumeration<?> enu = parent.breadthFirstEnumeration();
		while (enu.hasMoreElements()) {
			tn = (DefaultMutableTreeNode)(enu.nextElement());
			ProcessNode pn = (ProcessNode)(tn.getUserObject());
			tn2 = (DefaultMutableTreeNode)(tn.getParent());
			// The root has no parent and is skipped.
			if (tn2==null) {
				continue;
			}
			ProcessNode pn2 = (ProcessNode)(tn2.getUserObject());
			if (!pn.isLoaded() && pn2.isLoaded()) {
				loadChildren(allTree, tn, -1);
				tn2 = findNodeById(tn.breadthFirstEnumeration(), process_id);
				if (tn2!=null) {
					return tn2;
				}
			}
		}
		return null;
	}
	
	/**
	 * Moves the node of each stored access, with its subtree, from the left tree to the right one,
	 * loading parts of the left tree as needed; accesses whose process is not found are skipped.
	 */
	private final void loadAssignedAccesses() {
		SecSignerController ac = getController();
		int userGroupId = ac.getUserGroup().getId().intValue();
		Logger.debug("selected usergroup id = " + userGroupId);
		// An id of -1 leaves the right tree and the baseline empty.
		if (userGroupId==-1) {
			return;
		}
		List assignedAccess = ac.getProcessAccesses(userGroupId);
		if (assignedAccess==null) {
			return;
		}
		DefaultMutableTreeNode root = (DefaultMutableTreeNode)(allTree.getModel().getRoot());
		DefaultMutableTreeNode node;
		for (Object o : assignedAccess) {
			ProcessAccess a = (ProcessAccess)o;
			node = findNodeInTree(root, a.getDataProcessId().intValue());
			if (node==null) {
				continue;
			}
			moveSubtree(allTree, assignedTree, node);
		}
		// The baseline comes from the tree's leaves, not from the stored list, so a stored access
		// on an inner process is recorded as its leaves.
		ArrayList<DefaultMutableTreeNode> assignedLeaves = collectLeaves(assignedTree);
		toProcessAccesses(originalAccesses, assignedLeaves);
	}
	
	/**
	 * Copies each node of the subtree, node itself last, by rebuilding its path from the source
	 * root in target, so target gets the whole subtree with its ancestors. Then node leaves the
	 * source and any ancestors left empty are pruned.
	 */
	private final void moveSubtree(JTree source, JTree target, DefaultMutableTreeNode node) {
		Enumeration<?> enu = node.depthFirstEnumeration();
		while (enu.hasMoreElements()) {
			DefaultMutableTreeNode tn = (DefaultMutableTreeNode)(enu.nextElement());
			copyPathToTree(source, target, tn);
		}
		removeNodeAndEmptyParents(source, node);
	}
	
	private class ArrowActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			Object o = e.getSource();
			if (o==assignButton) {
				BusyCursorGuard g = new BusyCursorGuard();
				g.begin(assignButton);
				TreePath tp = allTree.getSelectionPath();
				DefaultMutableTreeNode node = null;
				if (tp!=null) {
					node = (DefaultMutableTreeNode)(tp.getLastPathComponent());
				}
				// Without a selection, or with the root selected (no parent), nothing moves.
				if ((node!=null) && (node.getParent()!=null)) {
					// Loads the complete subtree first, so parts not yet loaded move along instead
					// of being left out of the right tree.
					loadChildren(allTree, node, -1);
					moveSubtree(allTree, assignedTree, node);
				}
				g.end();
			} else if (o==removeButton) {
				BusyCursorGuard g = new BusyCursorGuard();
				g.begin(removeButton);
				TreePath tp = assignedTree.getSelectionPath();
				DefaultMutableTreeNode node = null;
				if (tp!=null) {
					node = (DefaultMutableTreeNode)(tp.getLastPathComponent());
				}
				if ((node!=null) && (node.getParent()!=null)) {
					// In the right tree this fetches the node's full subtree from the controller
					// and replaces its children before they move back.
					loadChildren(assignedTree, node, -1);
					moveSubtree(assignedTree, allTree, node);
				}
				g.end();
			}
		}
	}

	/**
	 * Expansion in the right tree only expands the node's path again; nothing is fetched, since
	 * this tree is filled by moves.
	 */
	private class AssignedTreeListener implements TreeSelectionListener, TreeExpansionListener {
		@Override
		public void valueChanged(TreeSelectionEvent treeselectionevent) {
		}

		@Override
		public void treeExpanded(TreeExpansionEvent treeexpansionevent) {
			DefaultMutableTreeNode tn = (DefaultMutableTreeNode)
				(treeexpansionevent.getPath().getLastPathComponent());
			expandToNode(assignedTree, tn);
		}

		@Override
		public void treeCollapsed(TreeExpansionEvent treeexpansionevent) {
		}
	}

	/**
	 * Expansion in the left tree loads up to four levels below the node, skipped if it is already
	 * loaded.
	 */
	private class AllTreeListener implements TreeSelectionListener, TreeExpansionListener {
		@Override
		public void valueChanged(TreeSelectionEvent treeselectionevent) {
		}

		@Override
		public void treeExpanded(TreeExpansionEvent treeexpansionevent) {
			DefaultMutableTreeNode tn = (DefaultMutableTreeNode)
				(treeexpansionevent.getPath().getLastPathComponent());
			loadChildren(allTree, tn, 4);
		}

		@Override
		public void treeCollapsed(TreeExpansionEvent treeexpansionevent) {
		}
	}
	
	/**
	 * On a double-click on a row, shows a dialog titled with the process name and its description;
	 * events from any source other than allTree are taken as coming from assignedTree.
	 */
	private class TreeMouseHandler extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			JTree tree = null;
			if (e.getSource()==allTree) {
				tree = allTree;
			} else {
				tree = assignedTree;
			}
			int row = tree.getRowForLocation(e.getX(), e.getY());
			TreePath treepath = tree.getPathForLocation(e.getX(), e.getY());
			if ((row!=-1) && (e.getClickCount()==2) && (treepath!=null)) {
				DefaultMutableTreeNode dmtn =
					(DefaultMutableTreeNode)((treepath.getLastPathComponent()));
				ProcessNode pn = (ProcessNode)(dmtn.getUserObject());
				DataProcess p = pn.getProcess();
				if (p!=null) {
					String s = p.getDescription();
					String message = "Beschreibung: ";
					if (s!=null) {
						message += s;
					}
					String title = p.getName();
					ConfirmDialog md = new ConfirmDialog(getFrame(), title, message);
					md.show();
				}
			}
		}
	}

	// Speichert die Zuordnung und wechselt zur Auswahl der Benutzergruppe
	void onSave(ActionEvent ae) {
		// applyChanges hands the additions and removals to the controller before it saves; the
		// page switch follows.
		BusyCursorGuard g = new BusyCursorGuard();
		g.begin(saveButton);
		applyChanges();
		getController().save();
		g.end();
		showPage("PKIUserGroupSelection");
	}
	
	class SaveActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource()==saveButton) {
				onSave(e);
			}
		}
	}
	
	/**
	 * User object of every tree node: the DataProcess plus a loaded flag that loadChildren and
	 * addChildren use to avoid fetching again; copies in both trees share one instance.
	 */
	private class ProcessNode {
		private DataProcess process;
		private boolean loaded;
		
		ProcessNode(DataProcess p) {
			process = p;
		}
		
		public DataProcess getProcess() {
			return process;
		}
		
		public ProcessNode setLoaded(boolean l) {
			loaded = l;
			return this;
		}
		
		public boolean isLoaded() {
			return loaded;
		}
		
		@Override
		public String toString() {
			// The JTree shows this text as the node's label.
			return process.getName();
		}
	}
}
