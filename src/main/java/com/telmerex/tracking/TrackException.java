package com.telmerex.tracking;

import com.telmerex.DeliveryException;

/**
 * Exception to be thrown if something is wrong while processing tracking
 * informations
 */
@Deprecated
public class TrackException extends DeliveryException {
	/**
	 * Constructors only pass through to DeliveryException.
	 */
	public TrackException(String message) {
		super(message);
	}

	public TrackException(Throwable embedded) {
		super(embedded);
	}

	public TrackException(String message, Throwable embedded) {
		super(message, embedded);
	}

}
