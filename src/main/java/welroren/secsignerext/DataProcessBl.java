package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.workflow.bo.DataProcess;

/**
 * The data processes (rights) as a tree of DataProcess rows: each row holds one part of the dotted
 * right name as short name and the id of its parent, so "welroren.secsignid.rest.v1.User.getUserList"
 * is the path of short names from the root "welroren" down to "getUserList".
 */
public class DataProcessBl extends BaseDao<DataProcess> {

    /** The prefix of the cache keys of resolved processes. */
    static final String CACHE_KEY_PREFIX = "dataprocess::";

    /** The root process of the PKI administration rights. */
    static final String PKI_ADMIN_PROCESS = "SecPKIAdm";

    /** The processes by full name, once {@link #initialize} loaded the tree; null before. */
    private Map<String, DataProcess> processesByName;

    public DataProcessBl(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected DataProcess newEntity() {
        return new DataProcess();
    }

    public DataProcess findDataProcess(String fullName, Connection connection) throws SQLException {
        return findDataProcess(fullName, null, connection);
    }

    /**
     * Returns the process with the dotted full name, with its full name set, or null when the tree
     * has no such path. Resolved processes are kept in the cache, when one is given.
     */
    public DataProcess findDataProcess(String fullName, Map<String, BusinessObject> cache, Connection connection) throws SQLException {
        if (!StringUtil.hasText(fullName)) {
            return null;
        }
        if (processesByName != null) {
            return processesByName.get(fullName);
        }
        final String key = CACHE_KEY_PREFIX + fullName;
        if (cache != null && cache.get(key) instanceof DataProcess) {
            return (DataProcess) cache.get(key);
        }
        DataProcess process = null;
        for (final String shortName : fullName.split("\\.")) {
            process = findChild(process, shortName, connection);
            if (process == null) {
                return null;
            }
        }
        process.setFullName(fullName);
        if (cache != null) {
            cache.put(key, process);
        }
        return process;
    }

    /**
     * Returns the full names of the process and all processes below it, or an empty list when
     * there is no process with this name.
     */
    public List<String> findNamesBelow(String fullName, Connection connection) throws SQLException {
        final List<String> names = new ArrayList<>();
        final DataProcess process = findDataProcess(fullName, connection);
        if (process != null) {
            collectNames(process.getId(), fullName, names, connection);
        }
        return names;
    }

    private void collectNames(Long id, String fullName, List<String> names, Connection connection) throws SQLException {
        names.add(fullName);
        final DataProcess filter = new DataProcess();
        filter.setParentId(id);
        for (final DataProcess child : findMatching(filter, connection)) {
            collectNames(child.getId(), fullName + "." + child.getShortName(), names, connection);
        }
    }

    public DataProcess findPkiAdminProcess(Connection connection) throws SQLException {
        return findDataProcess(PKI_ADMIN_PROCESS, connection);
    }

    /**
     * Loads the whole tree once; later lookups of this instance are answered from it without
     * queries.
     */
    public void initialize(Connection connection) throws SQLException {
        final Map<String, DataProcess> byName = new HashMap<>();
        for (final DataProcess root : loadRoots(connection)) {
            indexByName(root, byName);
        }
        processesByName = byName;
    }

    /**
     * Loads all processes as a tree, children attached to their parents and full names set, and
     * returns its root ("welroren", else the first root), or null when there are no processes.
     */
    public DataProcess loadProcessTree(Connection connection) throws SQLException {
        DataProcess first = null;
        for (final DataProcess root : loadRoots(connection)) {
            if ("welroren".equals(root.getShortName())) {
                return root;
            }
            if (first == null) {
                first = root;
            }
        }
        return first;
    }

    /**
     * The process with the id in the tree below (and including) the given process, or null.
     */
    public DataProcess findProcess(DataProcess tree, Long id) {
        if (tree == null || id == null) {
            return null;
        }
        for (final DataProcess process : collectProcesses(tree)) {
            if (id.equals(process.getId())) {
                return process;
            }
        }
        return null;
    }

    /**
     * The process and all processes below it in a tree loaded by {@link #loadProcessTree}.
     */
    public static List<DataProcess> collectProcesses(DataProcess process) {
        final List<DataProcess> processes = new ArrayList<>();
        processes.add(process);
        for (final BusinessObject child : process.getChildren()) {
            processes.addAll(collectProcesses((DataProcess) child));
        }
        return processes;
    }

    /**
     * Creates the processes of the dotted names that do not exist yet, with every missing part of
     * their path.
     */
    public void registerProcesses(String[] fullNames, Connection connection)
            throws SQLException, DatabaseException, ServiceException {
        for (final String fullName : fullNames) {
            DataProcess parent = null;
            final StringBuilder name = new StringBuilder();
            for (final String shortName : fullName.split("\\.")) {
                name.append(name.length() == 0 ? "" : ".").append(shortName);
                DataProcess process = findChild(parent, shortName, connection);
                if (process == null) {
                    process = new DataProcess();
                    process.setShortName(shortName);
                    process.setParentId(parent == null ? null : parent.getId());
                    insert(process, connection);
                    Logger.logInfo("Registered the data process '" + name + "'.");
                }
                parent = process;
            }
        }
        processesByName = null;
    }

    private List<DataProcess> loadRoots(Connection connection) throws SQLException {
        final List<DataProcess> all = findAll(connection);
        final Map<Long, DataProcess> byId = new HashMap<>();
        for (final DataProcess process : all) {
            byId.put(process.getId(), process);
        }
        final List<DataProcess> roots = new ArrayList<>();
        for (final DataProcess process : all) {
            final DataProcess parent = process.getParentId() == null ? null : byId.get(process.getParentId());
            if (parent != null) {
                parent.addChild(process);
            } else if (process.getParentId() == null) {
                roots.add(process);
            }
        }
        for (final DataProcess root : roots) {
            setFullNames(root, root.getShortName());
        }
        return roots;
    }

    private static void setFullNames(DataProcess process, String fullName) {
        process.setFullName(fullName);
        for (final BusinessObject child : process.getChildren()) {
            setFullNames((DataProcess) child, fullName + "." + child.getShortName());
        }
    }

    private static void indexByName(DataProcess process, Map<String, DataProcess> byName) {
        byName.put(process.getFullName(), process);
        for (final BusinessObject child : process.getChildren()) {
            indexByName((DataProcess) child, byName);
        }
    }

    /**
     * The child of the parent with the short name; with a null parent, the root with that name.
     */
    private DataProcess findChild(DataProcess parent, String shortName, Connection connection) throws SQLException {
        final DataProcess filter = new DataProcess();
        filter.setShortName(shortName);
        if (parent != null) {
            filter.setParentId(parent.getId());
        }
        for (final DataProcess candidate : findMatching(filter, connection)) {
            // A filter ignores null attributes, so the roots are picked out here.
            if (parent != null || candidate.getParentId() == null) {
                return candidate;
            }
        }
        return null;
    }
}
