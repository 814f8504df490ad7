/*
 * A mutable record of one queued document as it moves through processing. It holds what was
 * submitted (bytes, file name, MIME types, policy and context), the claim a worker holds on it,
 * its status and times, and finally its output or an error message. It has no logic of its own:
 * status and claim fields are plain values, so nothing here prevents two claims or an out-of-order
 * status. Byte arrays are held and handed out by reference.
 */
package ai.telneren.philter.data.entities;

import java.util.Date;

/**
 * A document queued for processing, with its input and, once done, its output.
 */
public class PendingDocumentEntity {

    private String id;
    private String userId;
    private String documentId;
    private String fileName;
    private String inputMimeType;
    private String outputMimeType;
    /**
     * Name, version and content hash are three separate fields. Nothing here checks that they
     * describe the same policy revision.
     */
    private String policyName;
    private int policyVersion;
    private String policyContentHash;
    private String contextName;
    private String fairnessKey;
    private String clientIpAddress;
    /**
     * The hash and the JSON are stored side by side. The class neither computes one from the other
     * nor checks that they agree.
     */
    private String effectiveHash;
    private String effectiveJson;
    /**
     * Status is free text rather than an enum, so any value is accepted and a misspelt status is
     * not caught here.
     */
    private String status;
    private String errorMessage;
    /**
     * Both arrays start null. output stays null until a setter fills it, so a reader has to allow
     * for that before processing is done.
     */
    private byte[] input;
    private byte[] output;
    /**
     * Each of these times stays null until it is set. No ordering among submittedAt, startedAt and
     * completedAt is enforced.
     */
    private Date submittedAt;
    private Date startedAt;
    private Date completedAt;
    /**
     * The claim is made of four values, each set on its own. The setters overwrite them without
     * comparing claimToken or claimExpiresAt, so any such check has to happen before a setter is
     * called.
     */
    private String claimedBy;
    private Date claimedAt;
    private String claimToken;
    private Date claimExpiresAt;
    /**
     * A primitive int that starts at 0 and changes only through setReclaimCount. Nothing here
     * increments it or caps it.
     */
    private int reclaimCount;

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

    public String getFileName() {
        return fileName;
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public String getInputMimeType() {
        return inputMimeType;
    }

    public void setInputMimeType(final String inputMimeType) {
        this.inputMimeType = inputMimeType;
    }

    public String getOutputMimeType() {
        return outputMimeType;
    }

    public void setOutputMimeType(final String outputMimeType) {
        this.outputMimeType = outputMimeType;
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

    public String getContextName() {
        return contextName;
    }

    public void setContextName(final String contextName) {
        this.contextName = contextName;
    }

    public String getFairnessKey() {
        return fairnessKey;
    }

    public void setFairnessKey(final String fairnessKey) {
        this.fairnessKey = fairnessKey;
    }

    public String getClientIpAddress() {
        return clientIpAddress;
    }

    public void setClientIpAddress(final String clientIpAddress) {
        this.clientIpAddress = clientIpAddress;
    }

    public String getEffectiveHash() {
        return effectiveHash;
    }

    public void setEffectiveHash(final String effectiveHash) {
        this.effectiveHash = effectiveHash;
    }

    public String getEffectiveJson() {
        return effectiveJson;
    }

    public void setEffectiveJson(final String effectiveJson) {
        this.effectiveJson = effectiveJson;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(final String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Returns the stored array itself, not a copy, so changing it changes this entity's input.
     */
    public byte[] getInput() {
        return input;
    }

    /**
     * Keeps the caller's array, so later changes the caller makes to it show up here.
     */
    public void setInput(final byte[] input) {
        this.input = input;
    }

    public byte[] getOutput() {
        return output;
    }

    public void setOutput(final byte[] output) {
        this.output = output;
    }

    public Date getSubmittedAt() {
        return submittedAt;
    }

    public void setSubmittedAt(final Date submittedAt) {
        this.submittedAt = submittedAt;
    }

    public Date getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(final Date startedAt) {
        this.startedAt = startedAt;
    }

    public Date getCompletedAt() {
        return completedAt;
    }

    public void setCompletedAt(final Date completedAt) {
        this.completedAt = completedAt;
    }

    public String getClaimedBy() {
        return claimedBy;
    }

    public void setClaimedBy(final String claimedBy) {
        this.claimedBy = claimedBy;
    }

    public Date getClaimedAt() {
        return claimedAt;
    }

    public void setClaimedAt(final Date claimedAt) {
        this.claimedAt = claimedAt;
    }

    public String getClaimToken() {
        return claimToken;
    }

    public void setClaimToken(final String claimToken) {
        this.claimToken = claimToken;
    }

    public Date getClaimExpiresAt() {
        return claimExpiresAt;
    }

    public void setClaimExpiresAt(final Date claimExpiresAt) {
        this.claimExpiresAt = claimExpiresAt;
    }

    public int getReclaimCount() {
        return reclaimCount;
    }

    public void setReclaimCount(final int reclaimCount) {
        this.reclaimCount = reclaimCount;
    }

}
