// Stand-in for the absent com.evmero.data library: unchecked exception raised by the API clients.
package com.evmero.data.generic.exceptions;

public class PTUseCacheException extends RuntimeException {
	public PTUseCacheException(String message) {
		super(message);
	}
}
