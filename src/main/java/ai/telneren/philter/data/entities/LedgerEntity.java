/*
 * One link in a per-document hash chain. Each entry records a token and its replacement, where the
 * token started, the document, file and policy it came from, and the hash it was given for the
 * entry before it. The full constructor stamps the current time and then calls calculateHash.
 * calculateHash lays each hashed field out with a length prefix and digests the joined text with
 * SHA-256. Because previousHash is one of the hashed values, an entry's hash depends on the
 * predecessor hash it was handed. Signing fields, chain position and the unreadable marker are
 * kept outside the hash.
 */
package ai.telneren.philter.data.entities;

import ai.telneren.philter.services.encryption.EncryptionService;

import java.security.NoSuchAlgorithmException;
import java.util.Date;

/**
 * One entry of a document's ledger chain. The token and replacement are stored sealed; their
 * encrypted keys are kept here as read.
 */
public class LedgerEntity {

    private String id;
    private String userId;
    private String documentId;
    /**
     * Token and replacement are held here in open form. Their encrypted-key companions are not
     * part of the hash.
     */
    private String token;
    private String tokenEncryptedKey;
    private String replacement;
    private String replacementEncryptedKey;
    /**
     * Both are Longs. A null startPosition hashes as 0. chainPosition is outside the hash, so
     * assigning it after the entry is built does not change the entry's hash.
     */
    private Long startPosition;
    private Long chainPosition;
    private String documentHash;
    private String previousHash;
    private String hash;
    private Date timestamp;
    private String filename;
    private String type;
    private String policyName;
    private int policyVersion;
    private String policyContentHash;
    /**
     * The full constructor does not set this field, yet it is part of the hash. An entry built
     * that way hashes it as empty, so setting it afterwards makes calculateHash differ from the
     * stored hash until the hash is computed again.
     */
    private String effectiveHash;
    /**
     * Signature and signingKeyId are outside the hash, like id and chainPosition, so attaching a
     * signature leaves the hash unchanged.
     */
    private String signature;
    private String signingKeyId;

    /**
     * In-memory state only. Neither the flag nor the cause is hashed, and they stay false and null
     * unless markUnreadable is called.
     */
    private boolean unreadable;
    private RuntimeException unreadableCause;

    /**
     * Leaves every field null, 0 or false, with no timestamp and no hash. Values come in only
     * through the setters.
     */
    public LedgerEntity() {
    }

    /**
     * A new entry, stamped with the current time and hashed over its content.
     */
    public LedgerEntity(final String userId, final String documentId, final String token, final String replacement,
                        final long startPosition, final String documentHash, final String previousHash,
                        final String filename, final String type, final String policyName, final int policyVersion,
                        final String policyContentHash) {
        // startPosition arrives as a primitive long and boxes into the Long field, so an entry
        // built this way never has a null start position.
        this.userId = userId;
        this.documentId = documentId;
        this.token = token;
        this.replacement = replacement;
        this.startPosition = startPosition;
        this.documentHash = documentHash;
        this.previousHash = previousHash;
        this.filename = filename;
        this.type = type;
        this.policyName = policyName;
        this.policyVersion = policyVersion;
        this.policyContentHash = policyContentHash;
        // The timestamp has to be set before hashing because it is one of the hashed values.
        // Hashing first would turn a null time into an empty value and the hash would not match
        // the stored time.
        this.timestamp = new Date();
        try {
            // Computed last, after every hashed field the constructor sets has been assigned.
            // effectiveHash is still null here, so it enters the text as 0:;.
            this.hash = calculateHash();
        } catch (final NoSuchAlgorithmException e) {
            // The checked exception from hashing is rethrown unchecked, so building an entry
            // declares no checked exception.
            throw new IllegalStateException("SHA-256 is not available.", e);
        }
    }

    /**
     * The SHA-256 hex digest of the entry's stored content, the effective hash included. The id,
     * hash, signature, signing key and chain position are left out: they are set after hashing.
     * A null text counts as empty, a null start position as 0 and the timestamp as epoch
     * milliseconds, which is how both stores give the values back.
     */
    public String calculateHash() throws NoSuchAlgorithmException {

        // The order of these appends is part of the hash. Moving, adding or removing one changes
        // every digest, so newly computed hashes would no longer match ones stored earlier.
        final StringBuilder content = new StringBuilder();
        append(content, userId);
        append(content, documentId);
        append(content, token);
        append(content, replacement);
        // A null start position and a stored 0 give the same text, so the two hash alike.
        append(content, String.valueOf(startPosition == null ? 0L : startPosition));
        append(content, documentHash);
        append(content, previousHash);
        // Epoch milliseconds make the text independent of time zone and date format. A null
        // timestamp appends 0:; while a time of 0 ms appends 1:0;, so the two hash differently.
        append(content, timestamp == null ? null : String.valueOf(timestamp.getTime()));
        append(content, filename);
        append(content, type);
        append(content, policyName);
        // policyVersion is a primitive int, so it is always present in the text, as 1:0; when
        // never set.
        append(content, String.valueOf(policyVersion));
        append(content, policyContentHash);
        append(content, effectiveHash);

        return EncryptionService.hashSha256(content.toString());

    }

    /**
     * Each value is prefixed with its length, so no two different entries give the same text.
     */
    private static void append(final StringBuilder content, final String value) {
        // Null and the empty string both become 0:;, so they hash alike. The length prefix keeps
        // neighbouring values apart. For example, a;b followed by c gives 3:a;b;1:c;, while a
        // followed by b;c gives 1:a;3:b;c;. Without the prefix both would read a;b;c;.
        final String text = value == null ? "" : value;
        // text.length() counts UTF-16 units, not bytes. It only has to be measured the same way
        // each time, and it is, since the same text is both measured and appended.
        content.append(text.length()).append(':').append(text).append(';');
    }

    /**
     * Marks an entry whose stored secrets could not be opened. Its other fields are left as they are.
     */
    public void markUnreadable(final RuntimeException cause) {
        // Nothing here clears the token or replacement, so isUnreadable is the only sign that
        // their values were not opened.
        this.unreadable = true;
        this.unreadableCause = cause;
    }

    public boolean isUnreadable() {
        return unreadable;
    }

    public RuntimeException getUnreadableCause() {
        return unreadableCause;
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(final String documentId) {
        this.documentId = documentId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(final String token) {
        this.token = token;
    }

    public void setTokenEncryptedKey(final String tokenEncryptedKey) {
        this.tokenEncryptedKey = tokenEncryptedKey;
    }

    public String getReplacement() {
        return replacement;
    }

    public void setReplacement(final String replacement) {
        this.replacement = replacement;
    }

    public void setReplacementEncryptedKey(final String replacementEncryptedKey) {
        this.replacementEncryptedKey = replacementEncryptedKey;
    }

    public Long getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(final Long startPosition) {
        this.startPosition = startPosition;
    }

    public Long getChainPosition() {
        return chainPosition;
    }

    public void setChainPosition(final Long chainPosition) {
        this.chainPosition = chainPosition;
    }

    public String getDocumentHash() {
        return documentHash;
    }

    public void setDocumentHash(final String documentHash) {
        this.documentHash = documentHash;
    }

    public String getPreviousHash() {
        return previousHash;
    }

    public void setPreviousHash(final String previousHash) {
        this.previousHash = previousHash;
    }

    public String getHash() {
        return hash;
    }

    /**
     * Stores the given value without checking it against calculateHash. Comparing the two is what
     * shows that an entry no longer matches its content.
     */
    public void setHash(final String hash) {
        this.hash = hash;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(final String filename) {
        this.filename = filename;
    }

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(final String policyName) {
        this.policyName = policyName;
    }

    public int getPolicyVersion() {
        return policyVersion;
    }

    public void setPolicyVersion(final int policyVersion) {
        this.policyVersion = policyVersion;
    }

    public String getPolicyContentHash() {
        return policyContentHash;
    }

    public void setPolicyContentHash(final String policyContentHash) {
        this.policyContentHash = policyContentHash;
    }

    public String getEffectiveHash() {
        return effectiveHash;
    }

    public void setEffectiveHash(final String effectiveHash) {
        this.effectiveHash = effectiveHash;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(final String signature) {
        this.signature = signature;
    }

    public String getSigningKeyId() {
        return signingKeyId;
    }

    public void setSigningKeyId(final String signingKeyId) {
        this.signingKeyId = signingKeyId;
    }

}
