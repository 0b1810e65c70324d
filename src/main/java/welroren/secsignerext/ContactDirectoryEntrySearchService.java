/*
 * Searches the contacts a user can see in an organisation and returns the ones where any of
 * several text fields contains a search pattern. The entry collector supplies the contacts, and
 * the shared private search filters them and may sort them. The two public methods then split that
 * result into two groups. Entries that have a SecSignId are users. Entries with no SecSignId but
 * an email address are external contacts. An entry with neither value is in neither list. A null
 * or empty pattern returns an empty list and does not load any contacts.
 */
package welroren.secsignerext;

import static java.util.Collections.emptyList;
import static java.util.Objects.requireNonNull;
import static java.util.stream.Collectors.toList;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ServiceComponent(type = ApplicationType.IDSERVER,
                   scope = ServiceScope.REQUEST,
                   async = false)
public class ContactDirectoryEntrySearchService
{
    /**
     * Supplies the full contact list for a user within an organisation; every search starts from
     * this list.
     */
    @Injected
    private ContactDirEntryCollectorService entryService;

    @NotNull
    public List<ContactResultTO> searchForUserEntries(@NotNull final Long orgId,
                                                      @NotNull final Long userIdId,
                                                      final String searchPattern,
                                                      @Nullable final String sortBy,
                                                      final boolean ascending) throws RestException, ServiceException
    {
        requireNonNull(orgId, "searchForUserEntries: orgId is null");
        requireNonNull(userIdId, "searchForUserEntries: orgId is null");
        // Keeps only entries whose SecSignId has text, so the result is the complement of the
        // non-user half used by searchForExternalEntries.
        return searchEntries(orgId, userIdId, searchPattern, sortBy, ascending).stream()
                                                                               .filter(entry -> StringUtil.hasText(entry.getSecSignId()))
                                                                               .collect(toList());
    }

    @NotNull
    public List<ContactResultTO> searchForExternalEntries(@NotNull final Long orgId,
                                                          @NotNull final Long userIdId,
                                                          final String searchPattern,
                                                          @Nullable final String sortBy,
                                                          final boolean ascending) throws RestException, ServiceException
    {
        requireNonNull(orgId, "searchForExternalEntries: orgId is null");
        requireNonNull(userIdId, "searchForExternalEntries: orgId is null");
        // Both filters must pass: a null or empty SecSignId and an email address with text, so
        // external contacts without an email are dropped.
        return searchEntries(orgId, userIdId, searchPattern, sortBy, ascending).stream()
                                                                               .filter(entry -> StringUtil.isNullOrEmpty(entry.getSecSignId()))
                                                                               .filter(entry -> StringUtil.hasText(entry.getEmailAddress()))
                                                                               .collect(toList());
    }

    /**
     * Returns the entries in collector order when sortBy has no text. Otherwise they are sorted by
     * the column named in sortBy.
     */
    @NotNull
    private final List<ContactResultTO> searchEntries(@NotNull final Long orgId,
                                                      @NotNull final Long userIdId,
                                                      final String searchPattern,
                                                      @Nullable final String sortBy,
                                                      final boolean ascending) throws RestException, ServiceException
    {
        requireNonNull(orgId, "searchForEntry: orgId is null");
        requireNonNull(userIdId, "searchForEntry: orgId is null");
        // An empty pattern would match every field, so it is treated as "no search" and the
        // collector is never called.
        if (StringUtil.isNullOrEmpty(searchPattern))
        {
            return emptyList();
        }

        List<ContactResultTO> entries = entryService.getContactsForUser(orgId, userIdId).stream()
                                                                                        .filter(entry -> matchesSearchPattern(entry, searchPattern))
                                                                                        .collect(toList());

        if (StringUtil.hasText(sortBy))
        {
            // The getter is resolved before sorting, so an unknown column name throws a
            // RestException after the contacts were loaded but before any ordering.
            Function<ContactResultTO, String> function = getEntrySortByGetter(sortBy);
            // Compares lower-cased values, and a null field becomes "". For example, the values
            // null, "bob" and "Alice" sort as null, "Alice", "bob".
            entries.sort(Comparator.comparing(entry -> Objects.toString(function.apply(entry), "").toLowerCase()));
            if (!ascending)
            {
                // Descending order is produced by reversing the ascending list, so entries with
                // equal keys also appear in reversed relative order.
                Collections.reverse(entries);
            }
        }

        return entries;
    }

    @NotNull
    private static Function<ContactResultTO, String> getEntrySortByGetter(@NotNull final String sortByColumn) throws RestException
    {
        requireNonNull(sortByColumn, "getEntrySortByGetter: sortByColumn is null");
        if ("secSignId".equalsIgnoreCase(sortByColumn))
        {
            return ContactResultTO::getSecSignId;
        }
        else if ("title".equalsIgnoreCase(sortByColumn))
        {
            return ContactResultTO::getFirstName;
        }
        else if ("firstName".equalsIgnoreCase(sortByColumn))
        {
            return ContactResultTO::getLastName;
        }
        else if ("lastName".equalsIgnoreCase(sortByColumn))
        {
            return ContactResultTO::getPhoneNumber;
        }
        else if ("emailAddress".equalsIgnoreCase(sortByColumn))
        {
            return ContactResultTO::getEmailAddress;
        }
        else if ("department".equalsIgnoreCase(sortByColumn))
        {
            return ContactResultTO::getMobileNumber;
        }
        else if ("companyName".equalsIgnoreCase(sortByColumn))
        {
            return ContactResultTO::getCompany;
        }
        else
        {
            throw new RestException("Error while trying to sort search results for a contact directory entry: sortByColumn " + sortByColumn + " cannot be mapped to a suitable getter.");
        }
    }

    /**
     * Checks ten fields in a fixed order and returns true on the first case-insensitive substring
     * hit, so later getters are not called once one matches. A field that never matches gives
     * false.
     */
    private static boolean matchesSearchPattern(@NotNull final ContactResultTO contactResult, @NotNull final String searchPattern)
    {
        requireNonNull(contactResult, "matchesSearchPattern: contactResultTO is null");
        requireNonNull(searchPattern, "matchesSearchPattern: searchPattern is null");
        if (StringUtil.containsIgnoreCase(contactResult.getSecSignId(), searchPattern))
        {
            return true;
        }
        else if (StringUtil.containsIgnoreCase(contactResult.getFirstName(), searchPattern))
        {
            return true;
        }
        else if (StringUtil.containsIgnoreCase(contactResult.getLastName(), searchPattern))
        {
            return true;
        }
        else if (StringUtil.containsIgnoreCase(contactResult.getPhoneNumber(), searchPattern))
        {
            return true;
        }
        else if (StringUtil.containsIgnoreCase(contactResult.getEmailAddress(), searchPattern))
        {
            return true;
        }
        else if (StringUtil.containsIgnoreCase(contactResult.getDepartment(), searchPattern))
        {
            return true;
        }
        else if (StringUtil.containsIgnoreCase(contactResult.getMobileNumber(), searchPattern))
        {
            return true;
        }
        else if (StringUtil.containsIgnoreCase(contactResult.getCompany(), searchPattern))
        {
            return true;
        }
        else if (StringUtil.containsIgnoreCase(contactResult.getDisplayName(), searchPattern))
        {
            return true;
        }
        else if (StringUtil.containsIgnoreCase(contactResult.getShortDisplayName(), searchPattern))
        {
            return true;
        }
        return false;
    }
}
