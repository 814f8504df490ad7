package ai.telneren.philter.data.services;

import ai.telneren.philter.audit.AuditDetails;
import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.entities.SigningKeyEntity;
import ai.telneren.philter.model.AuditLogEvent;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.AccessDeniedException;

/**
 * Base for signing key stores. It makes, loads and rotates the instance's EC signing key and
 * spells out its public half, while subclasses keep the keys and the pointer to the active one.
 *
 * <p>When a key file is given (PHILTER_SIGNING_KEY_PATH) the key is managed outside Philter: it
 * is read from the file, only its public half is stored, so other instances can verify what it
 * signed, and it cannot be regenerated here. Otherwise the first instance to start makes a key
 * and publishes it as the active one, and every instance signs with whichever key is active.
 *
 * <p>A key's id is derived from its public half, so the same key always has the same id.
 */
public abstract class StoredSigningKeyDataService implements SigningKeyDataService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SigningKeyDataService.class);

    private static final String ALGORITHM = "EC";

    /** The curve of keys made here: NIST P-256. */
    private static final String CURVE = "secp256r1";

    /** Hex characters of the public key's SHA-256 kept as its id. */
    private static final int KEY_ID_LENGTH = 32;

    protected final AuditEventPublisher auditEventPublisher;

    /** The key file, or null when keys are made and kept here. */
    private final String keyPath;

    /** The file's key, set by {@link #start()} when a key file is given. */
    private volatile SigningKey externalKey;
    private volatile PublicKey externalPublicKey;

    /** Private keys already opened, by key id. A key id always names the same key. */
    private final Map<String, SigningKey> opened = new ConcurrentHashMap<>();

    protected StoredSigningKeyDataService(final AuditEventPublisher auditEventPublisher, final String keyPath) {
        this.auditEventPublisher = auditEventPublisher;
        // A variable that is set but empty means no key file.
        this.keyPath = keyPath == null || keyPath.isBlank() ? null : keyPath;
    }

    /** Stores a new key pair. */
    protected abstract void insertKey(final SigningKeyEntity key);

    /** Stores a key's public half, unless a key with this id is stored already. */
    protected abstract void retainPublicKey(final String keyId, final byte[] publicKeyEncoded);

    /** The key pair with this id, or null. */
    protected abstract SigningKeyEntity findKey(final String keyId);

    /** The encoded public half of the key with this id, or null. */
    protected abstract byte[] findPublicKey(final String keyId);

    /** The id of the active key, or null before one is published. */
    protected abstract String findActiveKeyId();

    /**
     * Publishes the first active key.
     *
     * @return false when another instance published one first
     */
    protected abstract boolean publishFirstActiveKey(final String keyId);

    /**
     * Makes this key the active one.
     *
     * @return false when no active key has been published yet
     */
    protected abstract boolean publishActiveKey(final String keyId);

    protected abstract boolean isActiveAdministrator(final String userId);

    /**
     * Readies the signing key; a subclass calls this last in its constructor, once its storage is
     * ready. Fails when the key file cannot be read or the active key cannot be opened, so a
     * broken key stops startup.
     */
    protected final void start() {

        if (keyPath != null) {
            final KeyPair pair = readKeyFile(keyPath);
            final String keyId = keyIdOf(pair.getPublic());
            externalPublicKey = pair.getPublic();
            externalKey = new SigningKey(pair.getPrivate(), keyId);
            retainPublicKey(keyId, pair.getPublic().getEncoded());
            LOGGER.info("Signing with key {} from PHILTER_SIGNING_KEY_PATH.", keyId);
            return;
        }

        String activeKeyId = findActiveKeyId();

        if (activeKeyId == null) {
            final SigningKeyEntity key = newKey();
            insertKey(key);
            // Instances starting together each make a key, and one of them is published; the
            // others' keys stay stored but are never used.
            activeKeyId = publishFirstActiveKey(key.getKeyId()) ? key.getKeyId() : findActiveKeyId();
            LOGGER.info("Signing key {} is active.", activeKeyId);
        }

        open(activeKeyId);

    }

    @Override
    public boolean isExternallyManaged() {
        return keyPath != null;
    }

    /**
     * Makes a new key and makes it the active one. Keys made before stay stored, so what they
     * signed can still be verified.
     *
     * @return the new key's id
     */
    @Override
    public String regenerate(final String requestId, final String actingUserId, final String actingApiKeyId,
                             final String fipsPolicy) {

        if (actingUserId == null || !isActiveAdministrator(actingUserId)) {
            throw new AccessDeniedException("Current administrator authorization required.");
        }

        if (isExternallyManaged()) {
            throw new IllegalStateException("The signing key is managed outside Philter through PHILTER_SIGNING_KEY_PATH, so it cannot be regenerated here.");
        }

        final String previousKeyId = findActiveKeyId();

        final SigningKeyEntity key = newKey();
        insertKey(key);

        // The key is stored before it is published, so no instance finds an active key id it
        // cannot open.
        if (!publishActiveKey(key.getKeyId()) && !publishFirstActiveKey(key.getKeyId())) {
            throw new IllegalStateException("The new signing key could not be made active.");
        }

        auditEventPublisher.auditEvent(requestId, AuditLogEvent.SIGNING_KEY_REGENERATED, actingUserId, key.getKeyId(),
                null, "previous_key_id: " + previousKeyId + ", api_key: " + actingApiKeyId
                        + ", fips_policy: " + AuditDetails.quote(fipsPolicy));

        LOGGER.info("Signing key {} replaced {} as the active key.", key.getKeyId(), previousKeyId);

        return key.getKeyId();

    }

    /**
     * Read from the store on each call, so a key regenerated by another instance is seen at once.
     */
    @Override
    public String getActiveKeyId() {
        return isExternallyManaged() ? externalKey.keyId() : findActiveKeyId();
    }

    @Override
    public SigningKey currentSigningKey() {

        if (isExternallyManaged()) {
            return externalKey;
        }

        final String activeKeyId = findActiveKeyId();
        if (activeKeyId == null) {
            throw new IllegalStateException("No signing key is active.");
        }

        return open(activeKeyId);

    }

    /**
     * Null when no key has this id or its public half cannot be read.
     */
    @Override
    public PublicKey findPublicKeyById(final String keyId) {

        if (keyId == null) {
            return null;
        }

        if (isExternallyManaged() && keyId.equals(externalKey.keyId())) {
            return externalPublicKey;
        }

        final byte[] encoded = findPublicKey(keyId);
        if (encoded == null) {
            return null;
        }

        try {
            return KeyFactory.getInstance(ALGORITHM).generatePublic(new X509EncodedKeySpec(encoded));
        } catch (final GeneralSecurityException e) {
            LOGGER.warn("The public half of signing key {} cannot be read: {}", keyId, e.getMessage());
            return null;
        }

    }

    @Override
    public PublicKey getPublicKey() {
        return findPublicKeyById(getActiveKeyId());
    }

    /**
     * Null when no key has this id.
     */
    @Override
    public String getPublicKeyPem(final String keyId) {
        final PublicKey key = findPublicKeyById(keyId);
        return key == null ? null : pem(key);
    }

    @Override
    public String getPublicKeyPem() {
        return getPublicKeyPem(getActiveKeyId());
    }

    @Override
    public PublicKeyInfo getPublicKeyInfo() {

        final String keyId = getActiveKeyId();
        final PublicKey key = findPublicKeyById(keyId);
        if (key == null) {
            throw new IllegalStateException("No signing key is active.");
        }

        return new PublicKeyInfo(keyId, pem(key), jwk((ECPublicKey) key, keyId), fingerprint(key));

    }

    /**
     * The stored key with this id, opened once and then kept.
     */
    private SigningKey open(final String keyId) {
        return opened.computeIfAbsent(keyId, id -> {
            final SigningKeyEntity key = findKey(id);
            if (key == null || key.getPrivateKeyEncoded() == null) {
                throw new IllegalStateException("Signing key " + id + " is not stored.");
            }
            try {
                return new SigningKey(KeyFactory.getInstance(ALGORITHM)
                        .generatePrivate(new PKCS8EncodedKeySpec(key.getPrivateKeyEncoded())), id);
            } catch (final GeneralSecurityException e) {
                throw new IllegalStateException("Signing key " + id + " cannot be read: " + e.getMessage(), e);
            }
        });
    }

    private static SigningKeyEntity newKey() {

        final KeyPair pair;
        try {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance(ALGORITHM);
            generator.initialize(new ECGenParameterSpec(CURVE));
            pair = generator.generateKeyPair();
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException("A signing key cannot be made: " + e.getMessage(), e);
        }

        final SigningKeyEntity key = new SigningKeyEntity();
        key.setKeyId(keyIdOf(pair.getPublic()));
        key.setPrivateKeyEncoded(pair.getPrivate().getEncoded());
        key.setPublicKeyEncoded(pair.getPublic().getEncoded());
        key.setCreatedAt(new Date());
        return key;

    }

    private static String keyIdOf(final PublicKey key) {
        return fingerprint(key).substring(0, KEY_ID_LENGTH);
    }

    /**
     * The SHA-256 of the encoded public key, in lowercase hex.
     */
    private static String fingerprint(final PublicKey key) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(key.getEncoded()));
        } catch (final GeneralSecurityException e) {
            // Every Java platform is required to provide SHA-256.
            throw new IllegalStateException(e);
        }
    }

    private static String pem(final PublicKey key) {
        return "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(key.getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
    }

    /**
     * The key as a JSON Web Key (RFC 7518, section 6.2).
     */
    private static String jwk(final ECPublicKey key, final String keyId) {

        final int fieldSize = key.getParams().getCurve().getField().getFieldSize();
        final int length = (fieldSize + 7) / 8;

        final JsonObject jwk = new JsonObject();
        jwk.addProperty("kty", "EC");
        switch (fieldSize) {
            case 256 -> jwk.addProperty("crv", "P-256");
            case 384 -> jwk.addProperty("crv", "P-384");
            case 521 -> jwk.addProperty("crv", "P-521");
            default -> {
                // A curve JOSE has no name for is described by its coordinates alone.
            }
        }
        jwk.addProperty("x", coordinate(key.getW().getAffineX(), length));
        jwk.addProperty("y", coordinate(key.getW().getAffineY(), length));
        jwk.addProperty("kid", keyId);
        jwk.addProperty("use", "sig");
        return jwk.toString();

    }

    /**
     * A coordinate as unsigned big-endian bytes of the curve's full length, base64url without
     * padding.
     */
    private static String coordinate(final BigInteger value, final int length) {
        final byte[] bytes = value.toByteArray();
        final byte[] fixed = new byte[length];
        // toByteArray may add a leading sign byte or give fewer bytes than the curve's length.
        final int copy = Math.min(bytes.length, length);
        System.arraycopy(bytes, bytes.length - copy, fixed, length - copy, copy);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(fixed);
    }

    /**
     * Reads an unencrypted PKCS#8 EC private key, PEM ("BEGIN PRIVATE KEY") or DER, and derives
     * its public half.
     */
    private static KeyPair readKeyFile(final String path) {

        final byte[] raw;
        try {
            raw = Files.readAllBytes(Path.of(path));
        } catch (final IOException e) {
            throw new IllegalStateException("The signing key file named by PHILTER_SIGNING_KEY_PATH cannot be read: " + e.getMessage(), e);
        }

        final String notPkcs8 = "The signing key file named by PHILTER_SIGNING_KEY_PATH must hold an unencrypted "
                + "PKCS#8 EC private key (BEGIN PRIVATE KEY); openssl pkcs8 -topk8 -nocrypt converts other forms.";

        byte[] der = raw;
        final String text = new String(raw, StandardCharsets.US_ASCII);
        if (text.contains("-----BEGIN")) {
            final String begin = "-----BEGIN PRIVATE KEY-----";
            final String end = "-----END PRIVATE KEY-----";
            final int from = text.indexOf(begin);
            final int to = text.indexOf(end);
            if (from < 0 || to < from) {
                throw new IllegalStateException(notPkcs8);
            }
            try {
                der = Base64.getMimeDecoder().decode(text.substring(from + begin.length(), to));
            } catch (final IllegalArgumentException e) {
                throw new IllegalStateException(notPkcs8, e);
            }
        }

        try {
            final KeyFactory factory = KeyFactory.getInstance(ALGORITHM);
            final PrivateKey privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(der));
            final ECParameterSpec params = ((ECPrivateKey) privateKey).getParams();
            final ECPoint w = multiply(params.getGenerator(), ((ECPrivateKey) privateKey).getS(), params.getCurve());
            final PublicKey publicKey = factory.generatePublic(new ECPublicKeySpec(w, params));
            return new KeyPair(publicKey, privateKey);
        } catch (final GeneralSecurityException | ClassCastException e) {
            throw new IllegalStateException(notPkcs8, e);
        }

    }

    /**
     * {@code k} times the point {@code g} on a prime-field curve, by double-and-add.
     */
    private static ECPoint multiply(final ECPoint g, final BigInteger k, final EllipticCurve curve) {

        if (!(curve.getField() instanceof ECFieldFp field)) {
            throw new IllegalArgumentException("Only prime-field curves are supported.");
        }

        ECPoint result = ECPoint.POINT_INFINITY;
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            result = add(result, result, curve.getA(), field.getP());
            if (k.testBit(i)) {
                result = add(result, g, curve.getA(), field.getP());
            }
        }
        return result;

    }

    private static ECPoint add(final ECPoint s, final ECPoint t, final BigInteger a, final BigInteger p) {

        if (s.equals(ECPoint.POINT_INFINITY)) {
            return t;
        }
        if (t.equals(ECPoint.POINT_INFINITY)) {
            return s;
        }

        final BigInteger x1 = s.getAffineX();
        final BigInteger y1 = s.getAffineY();
        final BigInteger x2 = t.getAffineX();
        final BigInteger y2 = t.getAffineY();

        final BigInteger slope;
        if (x1.equals(x2)) {
            // A point plus its inverse, or a point of order two doubled, is the point at infinity.
            if (y1.add(y2).mod(p).signum() == 0) {
                return ECPoint.POINT_INFINITY;
            }
            slope = x1.pow(2).multiply(BigInteger.valueOf(3)).add(a)
                    .multiply(y1.shiftLeft(1).modInverse(p)).mod(p);
        } else {
            slope = y2.subtract(y1).multiply(x2.subtract(x1).modInverse(p)).mod(p);
        }

        final BigInteger x3 = slope.pow(2).subtract(x1).subtract(x2).mod(p);
        final BigInteger y3 = slope.multiply(x1.subtract(x3)).subtract(y1).mod(p);
        return new ECPoint(x3, y3);

    }

}
