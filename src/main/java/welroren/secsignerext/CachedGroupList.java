package welroren.secsignerext;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A group list as kept in a cache: an unchangeable copy, so that callers adding the cached
 * groups to their own lists cannot alter the cached entry.
 */
public final class CachedGroupList extends AbstractList<DirectoryGroup> {

    private final List<DirectoryGroup> groups;

    private CachedGroupList(List<DirectoryGroup> groups) {
        this.groups = groups;
    }

    /**
     * A cached copy of the groups; an empty list for null.
     */
    public static CachedGroupList of(Collection<? extends DirectoryGroup> groups) {
        return new CachedGroupList(
                groups == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(groups)));
    }

    @Override
    public DirectoryGroup get(int index) {
        return groups.get(index);
    }

    @Override
    public int size() {
        return groups.size();
    }
}
