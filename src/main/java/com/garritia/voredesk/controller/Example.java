package com.garritia.voredesk.controller;

import java.security.GeneralSecurityException;

import org.json.JSONObject;

// Example: plays the caller's part, the controller code that calls V1, and the server's part,
// which checks challenge answers and signs session grants. That server is not part of this project.
final class Example {
	private Example() {
	}

	// Arguments: the controller's and the Agent's 32-byte identity seeds in base64url; a random seed
	// stands in for each one left out.
	public static void main(String[] args) throws Exception {
		try {
			V1.Identity controller = new V1.Identity(seed(args, 0));
			V1.Identity agent = new V1.Identity(seed(args, 1));
			System.out.println("controller device ID: " + controller.id);
			System.out.println("Agent device ID:      " + agent.id);
			V1.requirePeerID(agent.id, controller.id);

			// The server's public key reaches the controller as a pin of 64 hex digits.
			V1.Identity server = new V1.Identity(V1.random(32));
			String pin = V1.hex(server.publicKey);
			System.out.println("server pin: " + pin);
			byte[] pinnedKey = V1.unhex(pin);

			String answer = V1.challenge(controller.seed, "auth", controller.publicEncoded, controller.id);
			System.out.println("auth challenge verified: " + V1.verify(controller.publicKey, answer, "challenge",
					V1.utf8("auth"), controller.publicKey, V1.utf8(controller.id)));

			String signed = seal(server.seed, payload(controller, agent, System.currentTimeMillis() + 60000));
			V1.Grant grant = V1.verifyGrant(signed, pinnedKey);
			System.out.println("grant verified: session " + grant.sessionID);
			System.out.println("  initiator " + grant.initiatorID);
			System.out.println("  responder " + grant.responderID);
			System.out.println("  expires in "
					+ GrantLifetime.remainingMillis(grant.expiresAt, System.currentTimeMillis()) / 1000 + " s");
		} catch (GeneralSecurityException e) {
			System.out.println("refused: " + e.getMessage());
			System.exit(1);
		}
	}

	private static byte[] seed(String[] args, int index) throws GeneralSecurityException {
		return args.length > index ? V1.decode(args[index], 32) : V1.random(32);
	}

	// The server's grant payload, with the initiator's "offer" proof and the responder's "accept" proof.
	static JSONObject payload(V1.Identity initiator, V1.Identity responder, long expiresAt) {
		String sessionID = V1.randomID();
		String requestID = V1.randomID();
		String initiatorEphemeralKey = V1.b64(V1.random(32));
		String responderEphemeralKey = V1.b64(V1.random(32));
		return new JSONObject().put("version", 1).put("session_id", sessionID).put("request_id", requestID)
				.put("initiator_id", initiator.id).put("responder_id", responder.id)
				.put("initiator_public_key", initiator.publicEncoded)
				.put("responder_public_key", responder.publicEncoded)
				.put("initiator_ephemeral_key", initiatorEphemeralKey)
				.put("responder_ephemeral_key", responderEphemeralKey)
				.put("initiator_signature", V1.sign(initiator.seed, "offer", V1.utf8(initiator.id),
						V1.utf8(responder.id), V1.utf8(requestID), V1.utf8(initiatorEphemeralKey)))
				.put("responder_signature", V1.sign(responder.seed, "accept", V1.utf8(sessionID),
						V1.utf8(requestID), V1.utf8(initiator.id), V1.utf8(responder.id),
						V1.utf8(initiatorEphemeralKey), V1.utf8(responderEphemeralKey)))
				.put("expires_at", expiresAt);
	}

	// The server signs the payload's bytes under "grant": base64url payload, a dot, the signature.
	static String seal(byte[] serverSeed, JSONObject payload) {
		byte[] bytes = V1.utf8(payload.toString());
		return V1.b64(bytes) + "." + V1.sign(serverSeed, "grant", bytes);
	}
}
