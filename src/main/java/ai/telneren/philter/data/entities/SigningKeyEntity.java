/*
 * Carries one signing key record as a mutable holder: a record id, a key id, the two encoded keys
 * as byte arrays and a creation date, each read and written directly.
 */
package ai.telneren.philter.data.entities;

import java.util.Date;

/**
 * A ledger signing key pair, encoded. A retained public-only key has no private key.
 */
public class SigningKeyEntity {

    private String id;
    private String keyId;
    private byte[] privateKeyEncoded;
    private byte[] publicKeyEncoded;
    private Date createdAt;

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(final String keyId) {
        this.keyId = keyId;
    }

    /**
     * Returns the array field itself, not a copy, so writing into it alters the entity. The
     * setters likewise keep the caller's array.
     */
    public byte[] getPrivateKeyEncoded() {
        return privateKeyEncoded;
    }

    public void setPrivateKeyEncoded(final byte[] privateKeyEncoded) {
        this.privateKeyEncoded = privateKeyEncoded;
    }

    public byte[] getPublicKeyEncoded() {
        return publicKeyEncoded;
    }

    public void setPublicKeyEncoded(final byte[] publicKeyEncoded) {
        this.publicKeyEncoded = publicKeyEncoded;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(final Date createdAt) {
        this.createdAt = createdAt;
    }

}
