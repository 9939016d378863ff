package com.garritia.voredesk.controller;

import java.security.GeneralSecurityException;

final class GrantLifetime {
	private GrantLifetime() {
	}

	// Both values are epoch milliseconds; a grant with no time left is refused.
	static long remainingMillis(long expiresAt, long now) throws GeneralSecurityException {
		long remaining = expiresAt - now;
		if (remaining <= 0)
			throw new GeneralSecurityException("expired grant");
		return remaining;
	}
}
