/*
 * Arranges a flat list of portal folders into a tree and answers path and tree queries over it.
 * The constructor first indexes every folder by ID, then attaches each folder to its parent, so
 * parents may appear in the list after their children. Exactly one folder without a parent must
 * end up as root. buildTree walks from that root and lets the caller supply each node's map,
 * adding a "children" list to it.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.PortalFolder;

public class PortalFolderTree
{
	private PortalFolder rootFolder;
	@NotNull
	private Map<Long, PortalFolder> foldersById;


	public PortalFolderTree(@NotNull List<PortalFolder> folders)
	{
		Objects.requireNonNull(folders, "Cannot create portal folder tree. Folder list is null");

		// Collectors.toMap throws IllegalStateException on two folders with the same ID.
		this.foldersById = folders
			.stream()
			.collect(Collectors.toMap(PortalFolder::getId, Function.identity()));

		folders.forEach(this::addFolder);

		if(this.rootFolder == null)
			throw new NullPointerException("Cannot create portal folder tree. Root folder not found.");
	}


	private final void addFolder(@NotNull PortalFolder folder)
	{
		Objects.requireNonNull(folder, "Cannot add null to portal folder tree.");

		// A folder without a parent becomes the root; with several such folders the last one in
		// the list wins.
		if(folder.getParentFolderId() == null)
			this.rootFolder = folder;
		else
			this.getFolder(folder.getParentFolderId()).addSubFolder(folder);
	}


	@NotNull
	private final PortalFolder getFolder(Long folderId)
	{
		// Throws instead of returning null, so every caller can use the result directly.
		return Objects.requireNonNull(this.foldersById.get(folderId), "No portal folder with ID '" + folderId + "' in portal folder tree.");
	}


	@NotNull
	public List<String> getFolderPath(Long folderId)
	{
		final LinkedList<String> path = new LinkedList<>();
		PortalFolder folder = this.getFolder(folderId);

		path.addFirst(folder.getName());
		// The walk stops at the root or at a folder that names itself as parent. For a root "Home"
		// with child "Docs", asking for "Docs" gives [Home, Docs].
		while((folder.getParentFolderId() != null) && !Objects.equals(folder.getParentFolderId(), folder.getId()))
		{
			folder = this.getFolder(folder.getParentFolderId());
			path.addFirst(folder.getName());
		}

		return path;
	}


	@NotNull
	public Map<String, Object> buildTree(Function<PortalFolder,
									   Map<String, Object>> nodeInfoGetter)
	{
		final Map<String, Object> tree = new LinkedHashMap<>();
		// The root node is copied into a LinkedHashMap so the result keeps the order of the
		// caller's map.
		tree.putAll(this.buildNode(this.rootFolder, nodeInfoGetter));
		return tree;
	}


	@NotNull
	private final Map<String,
					  Object> buildNode(PortalFolder folder,
										Function<PortalFolder, Map<String, Object>> nodeInfoGetter)
	{
		if(folder == null)
			return Collections.emptyMap();

		// The map from nodeInfoGetter must be mutable, since "children" is put into it.
		final Map<String, Object> node = nodeInfoGetter.apply(folder);
		node.put("children", this.buildChildren(folder.getSubFolders(), nodeInfoGetter));
		return node;
	}


	@NotNull
	private final List<Map<String, Object>> buildChildren(List<PortalFolder> subFolders,
														  Function<PortalFolder, Map<String, Object>> nodeInfoGetter)
	{
		// A folder without a subfolder list gets an empty, immutable children list.
		if(subFolders == null)
			return Collections.emptyList();

		final List<Map<String, Object>> children = new ArrayList<>(subFolders.size());
		for(PortalFolder subFolder : subFolders)
			children.add(this.buildNode(subFolder, nodeInfoGetter));

		return children;
	}
}
