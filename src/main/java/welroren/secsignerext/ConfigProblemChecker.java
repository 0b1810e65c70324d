/*
 * findProblems walks the request handler's checkbox map and, for each ticked section, lists
 * missing mandatory tables, the absence of all of the section's tables, and dependencies that are
 * not ticked, keyed by section key. The file version is checked only when at least one section is
 * ticked. hasProblems then scans the resulting lists, so a caller runs findProblems first and
 * passes its result on.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Checks a read interchange file against the sections selected for import before anything is
 * written: the file's version, the tables each section requires, and the sections each selected
 * section depends on.
 */
class ConfigProblemChecker {

    /**
     * The checkboxes are read from this handler again on every findProblems call.
     */
    private final ConfigExchangeRequestHandler requestHandler;

    ConfigProblemChecker(@NotNull ConfigExchangeRequestHandler requestHandler) {
        Objects.requireNonNull(requestHandler,
                "Cannot create ConfigProblemChecker. Given ConfigExchangeRequestHandler must not be null.");
        this.requestHandler = requestHandler;
    }

    /**
     * The problems found, as a list of descriptions under "DB-Version" and under the key of each
     * selected section; an empty list means no problem. Empty if no section is selected.
     */
    @NotNull
    final Map<String, Object> findProblems(@NotNull Map<String, String> interchangeMap) {
        Objects.requireNonNull(interchangeMap, "Cannot check configuration file. Given map must not be null.");
        // Insertion order keeps the sections in the checkbox map's iteration order, with
        // DB-Version added last.
        Map<String, Object> problems = new LinkedHashMap<>();
        Map<ConfigSection, Boolean> checkboxes = this.requestHandler.getCheckboxes();
        for (Map.Entry<ConfigSection, Boolean> entry : checkboxes.entrySet()) {
            // A null checkbox value counts as not selected.
            if (!Boolean.TRUE.equals(entry.getValue())) {
                continue;
            }
            ConfigSection section = entry.getKey();
            List<String> sectionProblems = new ArrayList<>();
            // Becomes true for any present table, mandatory or not. Example: tables A (mandatory)
            // and B with only B in the file give one problem, for A; with neither present, two
            // problems, for A and for the section.
            boolean anyTable = false;
            for (ConfigExchangeTableInfo table : section.getTables()) {
                if (interchangeMap.containsKey(table.getTableName())) {
                    anyTable = true;
                } else if (table.isMandatory()) {
                    sectionProblems.add("The file does not contain the table " + table.getTableName() + ".");
                }
            }
            if (!anyTable) {
                sectionProblems.add("The file does not contain the section " + section.getKey() + ".");
            }
            for (String dependency : section.getDependencies()) {
                // A dependency key that is absent from the checkbox map also counts as not
                // selected.
                if (!isSelected(checkboxes, dependency)) {
                    sectionProblems.add("The section depends on the section " + dependency + ", which is not selected.");
                }
            }
            // Sections without problems still get an empty list, which hasProblems ignores.
            problems.put(section.getKey(), sectionProblems);
        }
        // With nothing selected the version is never checked, so a file of any version passes.
        if (problems.isEmpty()) {
            return problems;
        }
        List<String> versionProblems = new ArrayList<>();
        String fileVersion = interchangeMap.get(ConfigFileCodec.VERSION_KEY);
        if (fileVersion == null) {
            versionProblems.add("The file has no version.");
        } else if (!fileVersion.equals(VersionInfo.getVersion())) {
            versionProblems.add("The file was exported by version " + fileVersion + ", this server runs version "
                    + VersionInfo.getVersion() + ".");
        }
        problems.put(ConfigFileCodec.VERSION_KEY, versionProblems);
        return problems;
    }

    /**
     * Whether any entry of the result of findProblems lists a problem.
     */
    final boolean hasProblems(@NotNull Map<String, Object> problems) {
        Objects.requireNonNull(problems, "Given map of problems must not be null.");
        for (Object sectionProblems : problems.values()) {
            // Values that are not collections, and empty lists, do not count as problems.
            if (sectionProblems instanceof Collection && !((Collection<?>) sectionProblems).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A linear scan by section key: the first matching entry decides, and an unknown key gives
     * false.
     */
    private static boolean isSelected(Map<ConfigSection, Boolean> checkboxes, String sectionKey) {
        for (Map.Entry<ConfigSection, Boolean> entry : checkboxes.entrySet()) {
            if (entry.getKey().getKey().equals(sectionKey)) {
                return Boolean.TRUE.equals(entry.getValue());
            }
        }
        return false;
    }
}
