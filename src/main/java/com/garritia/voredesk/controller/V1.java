/*
 * V1 gathers the wire-format helpers for a signed device protocol: strict unpadded base64url, hex
 * conversion, SHA-256 device IDs taken from Ed25519 public keys, and Ed25519 signing and
 * verification. signingBytes frames a purpose and its parts, and sign, verify and challenge all
 * build on that framing. verifyGrant splits a dotted token, checks the server signature over the
 * raw payload, and parses the payload as exactly one JSON object. It then hands that object to
 * Grant, which re-checks IDs, key lengths and both participants' signatures, and passes the expiry
 * to GrantLifetime.remainingMillis. Identity turns a 32-byte seed into its public key and ID.
 */
package com.garritia.voredesk.controller;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONObject;
import org.json.JSONTokener;

final class V1 {
	static final int MAX_FRAME = 1048576;
	static final int MAX_CIPHERTEXT = 262144;
	/**
	 * Every signed message starts with this prefix and a purpose, so a signature made for one
	 * purpose cannot be replayed as another.
	 */
	private static final String DOMAIN = "Voredesk independent v1: ";
	private static final SecureRandom RNG = new SecureRandom();

	private V1() {
	}

	static byte[] utf8(String value) {
		return value.getBytes(StandardCharsets.UTF_8);
	}

	static String b64(byte[] value) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
	}

	static byte[] decode(String value, int expectedLength) throws GeneralSecurityException {
		// The JDK URL decoder accepts '=' padding, so padding is rejected here to keep only the
		// unpadded form.
		if (value == null || value.indexOf('=') >= 0 || value.indexOf('+') >= 0 || value.indexOf('/') >= 0) {
			throw new GeneralSecurityException("non-canonical base64url value");
		}
		try {
			byte[] decoded = Base64.getUrlDecoder().decode(value);
			// && binds tighter than ||, so the round-trip check runs even when the length is not
			// checked. Re-encoding rejects text whose unused trailing bits are nonzero, so each
			// byte string has exactly one accepted spelling.
			if (expectedLength >= 0 && decoded.length != expectedLength || !b64(decoded).equals(value)) {
				throw new GeneralSecurityException("invalid encoded length or canonical form");
			}
			return decoded;
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("invalid base64url value", e);
		}
	}

	static byte[] random(int length) {
		byte[] value = new byte[length];
		RNG.nextBytes(value);
		return value;
	}

	static String randomID() {
		// 24 random bytes encode to 32 characters, which falls inside the 16 to 32 byte range that
		// checkID allows.
		return b64(random(24));
	}

	static void checkID(String value) throws GeneralSecurityException {
		// Any decodable length is accepted first, and the range is checked only afterwards.
		int length = decode(value, -1).length;
		if (length < 16 || length > 32)
			throw new GeneralSecurityException("invalid random ID");
	}

	static byte[] sha256(byte[] input) throws GeneralSecurityException {
		return MessageDigest.getInstance("SHA-256").digest(input);
	}

	static String hex(byte[] input) {
		char[] digits = "0123456789abcdef".toCharArray();
		char[] output = new char[input.length * 2];
		for (int i = 0; i < input.length; i++) {
			// The byte is sign-extended to int before the shift, so the mask is needed. For
			// example, 0xAB becomes 0xFFFFFFAB, and >>> 4 then & 0x0f gives 0xa, so the output is
			// "ab".
			output[i * 2] = digits[(input[i] >>> 4) & 0x0f];
			output[i * 2 + 1] = digits[input[i] & 0x0f];
		}
		return new String(output);
	}

	static byte[] unhex(String value) throws GeneralSecurityException {
		// 64 digits give exactly 32 bytes. Character.digit also accepts upper-case digits.
		if (value == null || value.length() != 64)
			throw new GeneralSecurityException("expected 64 hex digits");
		byte[] output = new byte[32];
		for (int i = 0; i < 32; i++) {
			int high = Character.digit(value.charAt(i * 2), 16);
			int low = Character.digit(value.charAt(i * 2 + 1), 16);
			if (high < 0 || low < 0)
				throw new GeneralSecurityException("invalid hex pin");
			output[i] = (byte) ((high << 4) | low);
		}
		return output;
	}

	static String deviceID(byte[] publicKey) throws GeneralSecurityException {
		return hex(sha256(publicKey));
	}

	// Domain prefix and purpose, followed by each part as a 4-byte length and its bytes.
	static byte[] signingBytes(String purpose, byte[]... parts) {
		// The exact size is summed before allocation, so the buffer fills completely. Purpose
		// "grant" with one 10-byte part takes the prefix bytes plus 5, then 4 and 10.
		int length = utf8(DOMAIN + purpose).length;
		for (byte[] part : parts)
			length += 4 + part.length;
		ByteBuffer buffer = ByteBuffer.allocate(length);
		buffer.put(utf8(DOMAIN + purpose));
		for (byte[] part : parts) {
			// ByteBuffer writes the length big-endian. The length prefixes keep the boundaries
			// between parts unambiguous.
			buffer.putInt(part.length);
			buffer.put(part);
		}
		return buffer.array();
	}

	static String sign(byte[] seed, String purpose, byte[]... parts) {
		Ed25519Signer signer = new Ed25519Signer();
		// The seed is the 32-byte Ed25519 private key, read from offset 0.
		signer.init(true, new Ed25519PrivateKeyParameters(seed, 0));
		byte[] signingBytes = signingBytes(purpose, parts);
		signer.update(signingBytes, 0, signingBytes.length);
		return b64(signer.generateSignature());
	}

	static boolean verify(byte[] publicKey, String signature, String purpose, byte[]... parts) {
		try {
			byte[] signingBytes = signingBytes(purpose, parts);
			Ed25519Signer verifier = new Ed25519Signer();
			verifier.init(false, new Ed25519PublicKeyParameters(publicKey, 0));
			verifier.update(signingBytes, 0, signingBytes.length);
			return verifier.verifySignature(decode(signature, 64));
		} catch (Exception e) {
			return false;
		}
	}

	static String challenge(byte[] seed, String purpose, String publicKey,
			String deviceID) throws GeneralSecurityException {
		// Only these two purposes may be signed. The public key must decode to exactly 32 bytes.
		if (!"auth".equals(purpose) && !"enroll".equals(purpose))
			throw new GeneralSecurityException("invalid challenge purpose");
		return sign(seed, "challenge", utf8(purpose), decode(publicKey, 32), utf8(deviceID));
	}

	static JSONObject object(String json) throws Exception {
		JSONTokener tokener = new JSONTokener(json);
		Object value = tokener.nextValue();
		// nextClean returns 0 only at the end of input, so any text after the object is rejected.
		if (!(value instanceof JSONObject) || tokener.nextClean() != 0)
			throw new GeneralSecurityException("malformed JSON object");
		return (JSONObject) value;
	}

	// Signed grant: base64url JSON payload, a dot, then the server's base64url signature.
	static Grant verifyGrant(String encodedGrant, byte[] serverPublicKey) throws Exception {
		// A limit of -1 keeps trailing empty strings. "p." yields an empty signature that fails
		// verification, and "a.b.c" yields three parts.
		String[] parts = encodedGrant.split("\\.", -1);
		if (parts.length != 2)
			throw new GeneralSecurityException("malformed signed grant");
		byte[] payload = decode(parts[0], -1);
		// The signature covers the decoded payload bytes, not the base64 text, and payloads over
		// 4096 bytes are refused.
		if (payload.length > 4096 || !verify(serverPublicKey, parts[1], "grant", payload))
			throw new GeneralSecurityException("invalid server grant signature");
		return new Grant(object(new String(payload, StandardCharsets.UTF_8)));
	}

	static void requirePeerID(String peerID, String localID) throws GeneralSecurityException {
		// The length test runs before the regex. The peer's ID must be lowercase hex and must
		// differ from the local ID.
		if (peerID == null || peerID.length() != 64 || peerID.equals(localID) || !peerID.matches("[0-9a-f]{64}"))
			throw new GeneralSecurityException("enter the Agent's lowercase 64-digit device ID");
	}

	static final class Identity {
		final byte[] seed;
		final byte[] publicKey;
		final String publicEncoded;
		final String id;

		Identity(byte[] value) throws GeneralSecurityException {
			if (value.length != 32)
				throw new GeneralSecurityException("invalid identity seed");
			// The seed is cloned, so later changes to the caller's array do not reach this
			// identity.
			seed = value.clone();
			publicKey = new Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().getEncoded();
			publicEncoded = b64(publicKey);
			id = deviceID(publicKey);
		}
	}

	static final class Grant {
		final String sessionID;
		final String requestID;
		final String initiatorID;
		final String responderID;
		final String initiatorPublicKey;
		final String responderPublicKey;
		final String initiatorEphemeralKey;
		final String responderEphemeralKey;
		final String initiatorSignature;
		final String responderSignature;
		final long expiresAt;

		Grant(JSONObject value) throws Exception {
			if (value.getInt("version") != 1)
				throw new GeneralSecurityException("invalid grant version");
			sessionID = value.getString("session_id");
			requestID = value.getString("request_id");
			initiatorID = value.getString("initiator_id");
			responderID = value.getString("responder_id");
			initiatorPublicKey = value.getString("initiator_public_key");
			responderPublicKey = value.getString("responder_public_key");
			initiatorEphemeralKey = value.getString("initiator_ephemeral_key");
			responderEphemeralKey = value.getString("responder_ephemeral_key");
			initiatorSignature = value.getString("initiator_signature");
			responderSignature = value.getString("responder_signature");
			expiresAt = value.getLong("expires_at");
			checkID(sessionID);
			checkID(requestID);
			if (initiatorID.equals(responderID))
				throw new GeneralSecurityException("same grant participant");
			GrantLifetime.remainingMillis(expiresAt, System.currentTimeMillis());
			byte[] initiatorKey = decode(initiatorPublicKey, 32);
			byte[] responderKey = decode(responderPublicKey, 32);
			decode(initiatorEphemeralKey, 32);
			decode(responderEphemeralKey, 32);
			// Each claimed ID must equal the hash of its key, which binds IDs to keys.
			if (!deviceID(initiatorKey).equals(initiatorID) || !deviceID(responderKey).equals(responderID))
				throw new GeneralSecurityException("grant identity mismatch");
			// The initiator's offer covers both IDs, the request ID and its own ephemeral key. The
			// responder's accept also covers the session ID and both ephemeral keys. Ephemeral
			// keys are signed as their base64 text.
			if (!verify(initiatorKey, initiatorSignature, "offer", utf8(initiatorID), utf8(responderID),
					utf8(requestID), utf8(initiatorEphemeralKey))
					|| !verify(responderKey, responderSignature, "accept", utf8(sessionID), utf8(requestID),
							utf8(initiatorID), utf8(responderID), utf8(initiatorEphemeralKey),
							utf8(responderEphemeralKey))) {
				throw new GeneralSecurityException("grant participant proof mismatch");
			}
		}
	}
}
