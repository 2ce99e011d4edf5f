// Stand-in for the absent com.evmero.data library: the exchange has banned the client until a given time.
package com.evmero.data.generic.exceptions;

import java.time.LocalDateTime;

public class PTBanException extends RuntimeException {
	private final LocalDateTime banUntil;

	public PTBanException(String message, LocalDateTime banUntil) {
		super(message);
		this.banUntil = banUntil;
	}

	public LocalDateTime getBanUntil() {
		return banUntil;
	}
}
