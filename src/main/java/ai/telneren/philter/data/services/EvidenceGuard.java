package ai.telneren.philter.data.services;

import ai.telneren.philter.model.ServiceResponse;

import java.util.function.Supplier;

/**
 * Cluster-wide, non-blocking guard for operations that change a user's evidence or hold set.
 *
 * <p>
 * Acquisition fails immediately when another operation is active. When the action returns, the guard is
 * released and the action's result returned; an exception from the action propagates. A release that reports
 * failure is raised as an exception rather than returned.
 * </p>
 */
public interface EvidenceGuard {

    /**
     * Try once for the guard for a user.
     *
     * @param userId the protected user
     * @param operation the operation to report when it is busy
     * @return the token to release, or null when another operation is active
     */
    String acquire(final String userId, final String operation);

    /**
     * Release the guard acquired for a user.
     *
     * @param userId the protected user
     * @param token the token returned by {@link #acquire(String, String)}
     * @return true when released
     */
    boolean release(final String userId, final String token);

    /**
     * Acquire the guard for a user, run the action, and release the guard.
     *
     * @param userId the protected user
     * @param operation the operation to report when it is busy
     * @param action the mutation to execute while holding the guard
     * @return the action result, or a conflict when another operation is active
     */
    default ServiceResponse execute(final String userId, final String operation, final Supplier<ServiceResponse> action) {
        if (userId == null) {
            return new ServiceResponse("Evidence owner is required.", false, 400);
        }

        final String token = acquire(userId, operation);

        if (token == null) {
            return new ServiceResponse("An evidence or legal-hold operation is active or requires recovery for this owner.", false, 409, LegalHoldDataService.REASON_OPERATION_IN_PROGRESS);
        }

        // Not inside a try/finally: if the action throws, release is never called and the guard
        // stays held, which the 409 message reports as requiring recovery.
        final ServiceResponse result = action.get();

        // A release failure is thrown rather than returned, even if the action succeeded, so the
        // caller never sees success while the guard is stuck.
        if (!release(userId, token)) {
            throw new IllegalStateException("Evidence operation guard could not be released.");
        }

        return result;
    }

}
