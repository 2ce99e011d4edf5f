// Stand-in for the absent com.evmero.data library: unchecked exception raised by the API clients.
package com.evmero.data.generic.exceptions;

public class PTHandledException extends RuntimeException {
	public PTHandledException(String message) {
		super(message);
	}
}
