/*
 * Lists the configuration sections that can be exchanged, each with a message code, a display
 * group and order, an import priority, the tables whose columns belong to it, and the keys of
 * sections it relies on. Static helpers turn the posted checkbox string into a per-section map and
 * group a file's column-to-value map by section through an index from lowercase table name to
 * sections. They also order sections for import by descending priority. Display position (group,
 * then order) and import position (priority) are kept separately.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public enum ConfigSection {
    /**
     * Arguments are message code, group, order within the group, import priority, tables, and keys
     * of the sections it depends on.
     */
    CUSTOM_THEME(
            "91000008",
            3,
            3,
            0,
            Arrays.asList(
                new ConfigExchangeTableInfo("text", true),
                new ConfigExchangeTableInfo("dashbrdposition", true),
                new ConfigExchangeTableInfo("orgthemecolor", false),
                new ConfigExchangeTableInfo("orgthemefont", false),
                new ConfigExchangeTableInfo("orgthemeimage", false),
                new ConfigExchangeTableInfo("orgthemestyle", false),
                new ConfigExchangeTableInfo("orgthemetext", false)),
            Collections.<String>emptyList()),
    MAIL_SMS_PATTERN(
            "50010781",
            3,
            2,
            0,
            Arrays.asList(
                new ConfigExchangeTableInfo("language", true),
                new ConfigExchangeTableInfo("alignmenttype", true),
                new ConfigExchangeTableInfo("text", true),
                new ConfigExchangeTableInfo("orgthemeimage", true),
                new ConfigExchangeTableInfo("orgthemefont", true),
                new ConfigExchangeTableInfo("emailgrouptype", true),
                new ConfigExchangeTableInfo("emailgroup", true),
                new ConfigExchangeTableInfo("emailpttrntype", false),
                new ConfigExchangeTableInfo("emailpattern", false),
                new ConfigExchangeTableInfo("emailvalpattern", false)),
            Collections.<String>emptyList()),
    ORG_CONFIG(
            "70004664",
            1,
            1,
            0,
            Arrays.asList(
                new ConfigExchangeTableInfo("alignmenttype", true),
                new ConfigExchangeTableInfo("text", true),
                new ConfigExchangeTableInfo("orgthemeimage", true),
                new ConfigExchangeTableInfo("orgthemefont", true),
                new ConfigExchangeTableInfo("orgconfig", false)),
            Collections.<String>emptyList()),
    /**
     * Its dependency key equals USER_GROUPS.getKey(), and the higher priority of USER_GROUPS puts
     * that section earlier in an import.
     */
    PROCESS_RIGHTS(
            "80010037",
            2,
            1,
            0,
            Arrays.asList(
                new ConfigExchangeTableInfo("dataprocess", true),
                new ConfigExchangeTableInfo("processaccess", false)),
            Collections.singletonList("user_groups")),
    USER_NOTIFICATIONS(
            "70000406",
            3,
            1,
            0,
            Collections.singletonList(
                new ConfigExchangeTableInfo("usernotification", false)),
            Collections.<String>emptyList()),
    /**
     * Priority 2, shared only with WF_CONTEXT, so sortByPriority places these two before all
     * others.
     */
    USER_GROUPS(
            "80010038",
            2,
            0,
            2,
            Arrays.asList(
                new ConfigExchangeTableInfo("extusergrouptype", true),
                new ConfigExchangeTableInfo("genusergrouptype", true),
                new ConfigExchangeTableInfo("genericusergroup", false),
                new ConfigExchangeTableInfo("extusergroup", false),
                new ConfigExchangeTableInfo("usergroup", false),
                new ConfigExchangeTableInfo("usergroupattribute", true),
                new ConfigExchangeTableInfo("usrgrpextgrpmap", false)),
            Collections.<String>emptyList()),
    WF_ACTIONS(
            "70000583",
            4,
            1,
            0,
            Collections.singletonList(
                new ConfigExchangeTableInfo("workflowactions", false)),
            Collections.<String>emptyList()),
    /**
     * Depends on wf_context; WF_CONTEXT has priority 2 against this section's 0, so it is imported
     * first.
     */
    WF_ANNOTATIONS(
            "70000230",
            4,
            0,
            0,
            Arrays.asList(
                new ConfigExchangeTableInfo("alignmenttype", true),
                new ConfigExchangeTableInfo("text", true),
                new ConfigExchangeTableInfo("orgthemeimage", true),
                new ConfigExchangeTableInfo("orgthemefont", true),
                new ConfigExchangeTableInfo("emailgrouptype", true),
                new ConfigExchangeTableInfo("emailgroup", true),
                new ConfigExchangeTableInfo("workflowcontext", true),
                new ConfigExchangeTableInfo("sigannottype", true),
                new ConfigExchangeTableInfo("sigannotcntctinfo", true),
                new ConfigExchangeTableInfo("sigannotation", false)),
            Collections.singletonList("wf_context")),
    WF_CONFIG(
            "70000315",
            1,
            0,
            0,
            Arrays.asList(
                new ConfigExchangeTableInfo("workflowconf", false),
                new ConfigExchangeTableInfo("workflowsettings", false)),
            Collections.<String>emptyList()),
    WF_CONTEXT(
            "80010010",
            4,
            3,
            2,
            Arrays.asList(
                new ConfigExchangeTableInfo("alignmenttype", true),
                new ConfigExchangeTableInfo("text", true),
                new ConfigExchangeTableInfo("orgthemeimage", true),
                new ConfigExchangeTableInfo("orgthemefont", true),
                new ConfigExchangeTableInfo("emailgrouptype", true),
                new ConfigExchangeTableInfo("emailgroup", true),
                new ConfigExchangeTableInfo("workflowcontext", false),
                new ConfigExchangeTableInfo("workfldocpattern", false),
                new ConfigExchangeTableInfo("workflsignertype", true),
                new ConfigExchangeTableInfo("workflaccesstype", true),
                new ConfigExchangeTableInfo("workflactiontype", true),
                new ConfigExchangeTableInfo("workflowaction", true),
                new ConfigExchangeTableInfo("wflactionoption", true),
                new ConfigExchangeTableInfo("wrkflsgnrpattern", false)),
            Collections.<String>emptyList()),
    WF_DOWNLOADS(
            "70004653",
            3,
            0,
            0,
            Collections.singletonList(
                new ConfigExchangeTableInfo("workfldownloads", false)),
            Collections.<String>emptyList()),
    /**
     * Priority 1 places it after USER_GROUPS, which it depends on, and before every priority-0
     * section.
     */
    WF_PRESETS(
            "70000948",
            4,
            4,
            1,
            Arrays.asList(
                new ConfigExchangeTableInfo("extusergrouptype", true),
                new ConfigExchangeTableInfo("genusergrouptype", true),
                new ConfigExchangeTableInfo("genericusergroup", true),
                new ConfigExchangeTableInfo("extusergroup", true),
                new ConfigExchangeTableInfo("usergroup", true),
                new ConfigExchangeTableInfo("usergroupattribute", true),
                new ConfigExchangeTableInfo("usrgrpextgrpmap", true),
                new ConfigExchangeTableInfo("workflactiontype", true),
                new ConfigExchangeTableInfo("workflowpreset", false),
                new ConfigExchangeTableInfo("wflpresetgrps", true)),
            Collections.singletonList("user_groups")),
    WF_REMOTE_SIG_CONFIG(
            "70004096 / 70003007",
            4,
            2,
            0,
            Collections.singletonList(
                new ConfigExchangeTableInfo("wfremotesigconf", false)),
            Collections.<String>emptyList());

    private final String code;
    private final int group;
    private final int order;
    private final int priority;
    /**
     * Several tables, such as text and alignmenttype, appear in more than one section, so one
     * column from the file can feed several sections.
     */
    private final List<ConfigExchangeTableInfo> tables;
    private final List<String> dependencies;

    private ConfigSection(String code, int group, final int order, int priority, final List<ConfigExchangeTableInfo> tables, final List<String> dependencies) {
        this.code = code;
        this.group = group;
        this.order = order;
        this.priority = priority;
        this.tables = tables;
        this.dependencies = dependencies;
    }

    public String getCode() {
        return this.code;
    }

    private final int getPriority() {
        return this.priority;
    }

    /**
     * Lowercase constant name, e.g. USER_GROUPS gives user_groups, the form used in dependency
     * lists.
     */
    public String getKey() {
        return this.name().toLowerCase();
    }

    public int getOrder() {
        return this.order;
    }

    final List<String> getDependencies() {
        // Keys, in getKey form, of the sections this one relies on.
        return this.dependencies;
    }

    public int getGroup() {
        return this.group;
    }

    final List<ConfigExchangeTableInfo> getTables() {
        return this.tables;
    }

    /**
     * Maps the display group to its message code; every constant has a group from 1 to 4, so the
     * empty fallback is reached only for other groups.
     */
    public String getErrorCode() {
        switch (this.group) {
            case 1: {
                return "80010033";
            }
            case 2: {
                return "80010034";
            }
            case 3: {
                return "80010035";
            }
            case 4: {
                return "80010036";
            }
        }
        return "";
    }

    /**
     * Table names exactly as declared; a name used by several sections appears once.
     */
    static Set<String> allColumnNames() {
        HashSet<String> result = new HashSet<String>();
        for (ConfigSection section : ConfigSection.values()) {
            for (ConfigExchangeTableInfo tableInfo : section.getTables()) {
                result.add(tableInfo.getTableName());
            }
        }
        return result;
    }

    /**
     * Keys are lowercased so that lookups ignore the case of file columns; each list holds
     * sections in declaration order, and the map is rebuilt on every call and cannot be modified.
     */
    private static Map<String, List<ConfigSection>> buildLookupIndex() {
        Map<String, List<ConfigSection>> tableColumnToSection = new HashMap<String, List<ConfigSection>>();
        for (ConfigSection section : ConfigSection.values()) {
            for (ConfigExchangeTableInfo tableInfo : section.getTables()) {
                tableColumnToSection.computeIfAbsent(tableInfo.getTableName().toLowerCase(), s -> new ArrayList<>()).add(section);
            }
        }
        return Collections.unmodifiableMap(tableColumnToSection);
    }

    @NotNull
    static List<ConfigSection> sortByPriority(Set<ConfigSection> sections) {
        ArrayList<ConfigSection> sorted = new ArrayList<ConfigSection>(sections);
        // Descending priority with a stable sort, so sections of equal priority keep the order of
        // the given set, which for an EnumMap key set is declaration order.
        sorted.sort(Comparator.comparingInt(ConfigSection::getPriority).reversed());
        return sorted;
    }

    @NotNull
    private static ConfigSection[] sortedValues() {
        // Arrays.asList writes through to the fresh array from values(), so sorting it in place
        // works. Result: WF_CONFIG, ORG_CONFIG, USER_GROUPS, PROCESS_RIGHTS, WF_DOWNLOADS,
        // USER_NOTIFICATIONS, MAIL_SMS_PATTERN, CUSTOM_THEME, WF_ANNOTATIONS, WF_ACTIONS,
        // WF_REMOTE_SIG_CONFIG, WF_CONTEXT, WF_PRESETS.
        List<ConfigSection> result = Arrays.asList(ConfigSection.values());
        result.sort(Comparator.comparingInt(ConfigSection::getGroup).thenComparingInt(ConfigSection::getOrder));
        return result.toArray(new ConfigSection[0]);
    }

    @NotNull
    static Map<ConfigSection, Boolean> parseBitmap ( @NotNull String bitmap) {
        Objects.requireNonNull(bitmap, "Given bitmap must not be null.");
        EnumMap<ConfigSection, Boolean> sectionCheckboxes = new EnumMap<>(ConfigSection.class);
        ConfigSection[] sections = ConfigSection.sortedValues();
        // Character i sets the section at display position i, and only '1' counts as checked. E.g.
        // "0110" checks ORG_CONFIG and USER_GROUPS, unchecks WF_CONFIG and PROCESS_RIGHTS, and
        // leaves every later section out of the map.
        for (int i = 0; i < bitmap.length(); ++i) {
            Boolean checked = bitmap.charAt(i) == '1';
            sectionCheckboxes.put(sections[i], checked);
        }
        return sectionCheckboxes;
    }

    @NotNull
    static Map<ConfigSection, Map<String, String>> groupBySection(@NotNull Map<String, String> fileMap) {
        Objects.requireNonNull(fileMap, "Given map must not be null.");
        EnumMap<ConfigSection, Map<String, String>> importData = new EnumMap<>(ConfigSection.class);
        Map<String, List<ConfigSection>> tableColumnToSection = ConfigSection.buildLookupIndex();
        // Each known column is copied into the map of every section that lists its table, keeping
        // the column's own case; unknown columns are skipped, and sections with no columns in the
        // file get no entry. E.g. a "text" column lands in CUSTOM_THEME, MAIL_SMS_PATTERN,
        // ORG_CONFIG, WF_ANNOTATIONS and WF_CONTEXT.
        fileMap.forEach((column, value) -> {
            List<ConfigSection> sections = tableColumnToSection.get(column.toLowerCase());
            if (sections == null) {
                return;
            }
            for (ConfigSection section : sections) {
                // The first column for a section creates its map and later ones are added to it.
                if (importData.containsKey(section)) {
                    importData.get(section).put(column, value);
                    continue;
                }
                Map<String, String> sectionMap = new HashMap<>();
                sectionMap.put(column, value);
                importData.put(section, sectionMap);
            }
        });
        return importData;
    }

}
