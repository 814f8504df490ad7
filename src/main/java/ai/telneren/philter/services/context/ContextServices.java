package ai.telneren.philter.services.context;

/**
 * The context store a redaction reads and writes: for each user and context, the replacement
 * given to each token, so the same token is replaced the same way every time.
 */
public interface ContextServices {

}
