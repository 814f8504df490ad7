package ai.telneren.philter.data.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Fairness keys and round tagging for round-robin queue order.
 *
 * <p>
 * Each key's jobs are interleaved with every other key's: the <i>n</i>-th job waiting under a key is placed in
 * the <i>n</i>-th pass over the keys, and the pending rounds, sorted ascending, are handed out in that order.
 * </p>
 */
public final class FairnessKeys {

    /** Longest accepted key. */
    public static final int MAX_LENGTH = 64;

    /**
     * The length bound repeats MAX_LENGTH; change both together.
     */
    private static final Pattern VALID = Pattern.compile("[A-Za-z0-9._:-]{1,64}");

    private FairnessKeys() {
    }

    /**
     * Whether a key is 1 to 64 letters, digits, '.', '_', ':' or '-'.
     *
     * @param key the candidate key
     * @return true when the key can be used as a fairness key
     */
    public static boolean isValid(final String key) {
        return key != null && VALID.matcher(key).matches();
    }

    /**
     * A pending document as the tagging planner sees it.
     *
     * @param id the job id
     * @param key the fairness key
     * @param round the round currently assigned to the job
     */
    public record Queued(String id, String key, long round) {
    }

    /**
     * The outcome of tagging a new document.
     *
     * @param round the round to assign to the new document
     * @param reassigned the existing jobs whose round must move
     */
    public record Plan(long round, Map<String, Long> reassigned) {
    }

    /**
     * Plan a new document's round and the re-tags it forces.
     *
     * <p>
     * The existing rounds plus the offered round are sorted and assigned to the interleaved order. Existing jobs
     * are reassigned only when their round actually changes.
     * </p>
     *
     * @param pending the pending jobs as (id, key, round)
     * @param key the arriving document's fairness key
     * @param round the round offered to the arriving document
     * @return the round for the new job and the jobs to retag
     */
    public static Plan plan(final List<Queued> pending, final String key, final long round) {
        // Group by key, preserving each key's existing order, and append the arrival (null) to its key.
        final Map<String, List<Queued>> byKey = new LinkedHashMap<>();
        for (final Queued queued : pending) {
            byKey.computeIfAbsent(queued.key(), k -> new ArrayList<>()).add(queued);
        }
        // A null entry marks where the arriving document falls. If its key is already pending, it
        // goes after that key's existing jobs; otherwise it starts a new key placed last.
        byKey.computeIfAbsent(key, k -> new ArrayList<>()).add(null);

        // Interleave by depth: each key's n-th job in pass n, keys in first-seen order.
        final List<Queued> order = new ArrayList<>();
        // Stops once every pending job and the arrival (pending.size() + 1 entries) are placed,
        // and every key list is non-empty, so each pass adds at least one entry.
        for (int depth = 0; order.size() <= pending.size(); depth++) {
            for (final List<Queued> jobs : byKey.values()) {
                if (depth < jobs.size()) {
                    order.add(jobs.get(depth));
                }
            }
        }

        // The existing rounds plus the offered one, in ascending order, are assigned to the interleaved order.
        final List<Long> slots = new ArrayList<>(pending.size() + 1);
        for (final Queued queued : pending) {
            slots.add(queued.round());
        }
        slots.add(round);
        // Sorts naturally; a null comparator makes List.sort use the Long values' natural
        // ordering.
        slots.sort(null);

        long newRound = round;
        final Map<String, Long> reassigned = new HashMap<>();
        for (int i = 0; i < order.size(); i++) {
            final Queued queued = order.get(i);

            if (queued == null) {
                // With pending A1 at round 1 and A2 at round 2, a new B offered round 3 gives
                // order A1, B, A2 and slots 1, 2, 3. B gets round 2 and A2 moves to 3.
                newRound = slots.get(i);
            } else if (queued.round() != slots.get(i)) {
                reassigned.put(queued.id(), slots.get(i));
            }
        }

        return new Plan(newRound, reassigned);
    }

}
