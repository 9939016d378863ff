/*
 * Unit tests for V1 that check encodings, device identities, purpose-bound signatures, challenges,
 * JSON parsing and server grants, with helpers for asserting refusals. Example's payload and seal
 * serve as the server's side, so a grant can be built, signed with a fresh server identity and fed
 * to V1.verifyGrant. Each test makes its own random identities, so no state is shared between
 * tests.
 */
package com.garritia.voredesk.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.GeneralSecurityException;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class V1Test {
	/**
	 * Every identity here comes from a fresh random 32-byte seed, so two calls give two different
	 * devices.
	 */
	private static V1.Identity identity() throws GeneralSecurityException {
		return new V1.Identity(V1.random(32));
	}

	private static void refused(Executable call) {
		assertThrows(GeneralSecurityException.class, call);
	}

	/**
	 * Checking the exception message tells apart which of several grant checks refused the input.
	 */
	private static void refused(String message, Executable call) {
		assertEquals(message, assertThrows(GeneralSecurityException.class, call).getMessage());
	}

	// The server signs the payload again with one field changed.
	private static V1.Grant changed(V1.Identity server, JSONObject payload, String key, Object value) throws Exception {
		// The payload is copied through its JSON text so the shared payload keeps its original
		// fields for the next change.
		return V1.verifyGrant(Example.seal(server.seed, new JSONObject(payload.toString()).put(key, value)),
				server.publicKey);
	}

	@Test
	void base64urlHasOneCanonicalText() throws Exception {
		// The bits 11111011 11111111 split into the six-bit groups 62, 63 and 60, which base64url
		// writes as "-_8", without padding.
		byte[] value = { (byte) 0xfb, (byte) 0xff };
		assertEquals("-_8", V1.b64(value));
		assertArrayEquals(value, V1.decode("-_8", 2));
		refused(() -> V1.decode("-_8=", 2));
		refused(() -> V1.decode("+/8", 2));
		// Here "9" leaves nonzero bits below the two bytes, which a canonical text must not have.
		refused(() -> V1.decode("-_9", 2));
		// The same text is refused when three bytes are expected.
		refused(() -> V1.decode("-_8", 3));
	}

	@Test
	void randomIDsDecodeToSixteenToThirtyTwoBytes() throws Exception {
		V1.checkID(V1.randomID());
		V1.checkID(V1.b64(V1.random(16)));
		V1.checkID(V1.b64(V1.random(32)));
		// The IDs accepted are 16 to 32 bytes long, so 15 and 33 are each one byte out of range.
		refused(() -> V1.checkID(V1.b64(V1.random(15))));
		refused(() -> V1.checkID(V1.b64(V1.random(33))));
	}

	@Test
	void identityDerivesKeyAndDeviceIDFromSeed() throws Exception {
		// RFC 8032, section 7.1, test 1.
		V1.Identity identity = new V1.Identity(V1.unhex("9d61b19deffd5a60ba844af492ec2cc44449c5697b326919703bac031cae7f60"));
		assertEquals("d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a", V1.hex(identity.publicKey));
		assertEquals("21fe31dfa154a261626bf854046fd2271b7bed4b6abe45aa58877ef47f9721b9", identity.id);
		// Seeds one byte short are refused.
		refused(() -> new V1.Identity(new byte[31]));
	}

	@Test
	void hexPinsAreSixtyFourDigits() throws Exception {
		String pin = "00ff10e9a5c3b4d27f8e6a1b2c3d4e5f60718293a4b5c6d7e8f9000102030405";
		assertEquals(32, V1.unhex(pin).length);
		assertEquals(pin, V1.hex(V1.unhex(pin)));
		// Dropping two digits leaves 62, and "g" is not a hex digit.
		refused(() -> V1.unhex(pin.substring(2)));
		refused(() -> V1.unhex("g" + pin.substring(1)));
	}

	@Test
	void signaturesAreBoundToKeyPurposeAndParts() throws Exception {
		V1.Identity identity = identity();
		String signature = V1.sign(identity.seed, "offer", V1.utf8("ab"), V1.utf8("c"));
		assertTrue(V1.verify(identity.publicKey, signature, "offer", V1.utf8("ab"), V1.utf8("c")));
		assertFalse(V1.verify(identity.publicKey, signature, "accept", V1.utf8("ab"), V1.utf8("c")));
		assertFalse(V1.verify(identity().publicKey, signature, "offer", V1.utf8("ab"), V1.utf8("c")));
		// The parts "ab","c" and "a","bc" join to the same letters, so this shows that the
		// signature keeps the boundaries between the parts.
		assertFalse(V1.verify(identity.publicKey, signature, "offer", V1.utf8("a"), V1.utf8("bc")));
	}

	@Test
	void challengesAnswerOnlyAuthAndEnroll() throws Exception {
		V1.Identity identity = identity();
		for (String purpose : new String[] { "auth", "enroll" }) {
			String answer = V1.challenge(identity.seed, purpose, identity.publicEncoded, identity.id);
			assertTrue(V1.verify(identity.publicKey, answer, "challenge", V1.utf8(purpose), identity.publicKey,
					V1.utf8(identity.id)));
		}
		// The purpose "grant" is kept for the server, so a device may not answer a challenge with
		// it.
		refused(() -> V1.challenge(identity.seed, "grant", identity.publicEncoded, identity.id));
	}

	@Test
	void jsonMustBeOneObject() throws Exception {
		assertEquals(1, V1.object(" {\"a\": 1}\n").getInt("a"));
		// Two objects, or an array, are refused even though each is valid JSON text.
		refused(() -> V1.object("{} {}"));
		refused(() -> V1.object("[1]"));
	}

	@Test
	void grantsVerifyOnlyAsTheServerSignedThem() throws Exception {
		V1.Identity controller = identity();
		V1.Identity agent = identity();
		V1.Identity server = identity();
		long expiresAt = System.currentTimeMillis() + 60000;
		JSONObject payload = Example.payload(controller, agent, expiresAt);
		String signed = Example.seal(server.seed, payload);
		V1.Grant grant = V1.verifyGrant(signed, server.publicKey);
		assertEquals(payload.getString("session_id"), grant.sessionID);
		assertEquals(controller.id, grant.initiatorID);
		assertEquals(agent.id, grant.responderID);
		assertEquals(expiresAt, grant.expiresAt);

		refused("invalid server grant signature", () -> V1.verifyGrant(signed, identity().publicKey));
		// The trailing dot gives a third part, which the grant format does not allow.
		refused("malformed signed grant", () -> V1.verifyGrant(signed + ".", server.publicKey));
		// An expiry of the present moment leaves no time by verification, so the grant is refused
		// as expired.
		refused("expired grant", () -> V1.verifyGrant(
				Example.seal(server.seed, Example.payload(controller, agent, System.currentTimeMillis())), server.publicKey));
		refused("invalid grant version", () -> changed(server, payload, "version", 2));
		// The server re-signs each change, so only the field check can refuse it.
		refused("same grant participant", () -> changed(server, payload, "responder_id", controller.id));
		// The controller's offer, signed over the same parts by the Agent.
		String offer = V1.sign(agent.seed, "offer", V1.utf8(controller.id), V1.utf8(agent.id),
				V1.utf8(payload.getString("request_id")), V1.utf8(payload.getString("initiator_ephemeral_key")));
		// The offer proof is signed by the Agent instead of the initiator, so it fails against the
		// initiator's key.
		refused("grant participant proof mismatch", () -> changed(server, payload, "initiator_signature", offer));
	}

	@Test
	void peerIDMustBeAnotherDevicesLowercaseID() throws Exception {
		String local = identity().id;
		String peer = identity().id;
		V1.requirePeerID(peer, local);
		refused(() -> V1.requirePeerID("", local));
		refused(() -> V1.requirePeerID(local, local));
		// The ID must be another device's, in lowercase, and not empty.
		refused(() -> V1.requirePeerID(peer.toUpperCase(), local));
	}
}
