/*
 * Holds an operation handler and a list of parameters for it; a null handler marks the delivery as
 * switched off.
 */
package com.naver.kaleido;

import java.util.LinkedList;

@SuppressWarnings("rawtypes")
class BaseRunnableDelivery {
	OperationHandler handler;
	LinkedList<Object> parameters;
	BaseRunnableDelivery(OperationHandler handler) { 
		this.handler = handler;
		this.parameters = new LinkedList<>();
	}
	boolean off() {
		return this.handler == null;
	}

}
