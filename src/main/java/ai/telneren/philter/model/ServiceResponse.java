package ai.telneren.philter.model;

/**
 * The outcome of a data service operation: a message, whether it succeeded, the HTTP status it
 * maps to, and optionally a reason code for a refusal and the id of a created record.
 */
public class ServiceResponse {

    private final String message;
    private final boolean success;
    private final int statusCode;
    private final String reason;
    private final String id;

    /**
     * Reason and id are both null.
     */
    public ServiceResponse(final String message, final boolean success, final int statusCode) {
        this(message, success, null, statusCode, null);
    }

    /**
     * @param reason a machine-readable code telling refusals apart, such as "policy_exists"
     */
    public ServiceResponse(final String message, final boolean success, final int statusCode, final String reason) {
        this(message, success, null, statusCode, reason);
    }

    /**
     * @param id the id of the record the operation created or changed
     */
    public ServiceResponse(final String message, final boolean success, final String id, final int statusCode) {
        this(message, success, id, statusCode, null);
    }

    /**
     * Both public four-argument constructors route here. They differ only in where the extra
     * String sits: after the status code it is a reason, before it an id. Swapping the argument
     * order changes what is stored.
     */
    private ServiceResponse(final String message, final boolean success, final String id, final int statusCode,
                            final String reason) {
        this.message = message;
        this.success = success;
        this.id = id;
        this.statusCode = statusCode;
        this.reason = reason;
    }

    /**
     * A plain success with status 200.
     */
    public static ServiceResponse success() {
        // Carries neither a reason nor an id.
        return new ServiceResponse("Success", true, 200);
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Null unless the operation was refused with a reason code.
     */
    public String getReason() {
        return reason;
    }

    /**
     * Null unless the operation reports a record id.
     */
    public String getId() {
        return id;
    }

}
