package ai.telneren.philter.data.services;

import ai.telneren.philter.data.entities.RedactListsEntity;

import java.util.List;

/**
 * A user's terms to always redact and terms to never redact. Each list has its own revision,
 * which moves on every write of that list.
 */
public interface RedactListsDataService {

    /**
     * The two lists a user keeps.
     */
    public enum RedactList {

        /**
         * The audit names are camelCase strings distinct from the constant names. Renaming one
         * separates new audit entries from older ones for the same list.
         */
        ALWAYS("alwaysRedact"),
        NEVER("neverRedact");

        /**
         * This field shares its name with Enum.name() but not its value: getName returns
         * "alwaysRedact", while name() still returns "ALWAYS".
         */
        private final String name;

        RedactList(final String name) {
            this.name = name;
        }

        /**
         * The list's name as audit entries write it.
         */
        public String getName() {
            return name;
        }

    }

    /**
     * The terms of one list and the revision they were read at.
     *
     * @param terms the terms
     * @param revision the list's revision
     */
    public record ListContents(List<String> terms, long revision) {
    }

    /**
     * The revisions of both lists.
     *
     * @param alwaysRedact the always-redact list's revision
     * @param neverRedact the never-redact list's revision
     */
    public record Revisions(long alwaysRedact, long neverRedact) {
    }

    /**
     * Writes the given lists. A null list is left unchanged; an empty one clears it.
     */
    public void saveOrUpdate(final String requestId, final String userId, final List<String> termsToAlwaysRedact,
                             final List<String> termsToNeverRedact, final String source);

    /**
     * One list of the user. A user with no stored lists reads as an empty list at revision 0.
     */
    public ListContents findList(final String userId, final RedactList list);

    /**
     * Replaces one list when it is still at the expected revision.
     *
     * @param expectedRevision the revision the caller read, or null to write unconditionally
     * @return the list as stored, or null when its revision has moved on
     */
    public ListContents replaceList(final String requestId, final String userId, final RedactList list,
                                    final List<String> terms, final Long expectedRevision, final String source);

    /**
     * Both lists of the user.
     *
     * @return the lists, or null when the user has none stored
     */
    public RedactListsEntity find(final String userId);

    /**
     * The revisions of both lists; 0 for a user with none stored.
     */
    public Revisions revisions(final String userId);

}
