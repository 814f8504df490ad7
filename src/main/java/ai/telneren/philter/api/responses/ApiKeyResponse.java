package ai.telneren.philter.api.responses;

/**
 * One API key in a listing. The key value itself is never listed; only its prefix.
 */
public class ApiKeyResponse {

}
