package ai.telneren.philter.api.responses;

/**
 * One entry of a context. Only a hash of the original token is stored, so the token is never shown.
 */
public class ContextEntryView {

}
