/*
 * Wraps one element of a capacity-limited data type and reports every size change to that owner,
 * so the owner's running capacity follows what the wrapper holds.
 */
package com.naver.kaleido;

class CapacityElement {
	private CapacityLimitedDataType datatype;
	private Object e;
	CapacityElement(CapacityLimitedDataType datatype, Object e) {
		this.datatype = datatype;
		this.e = e;
	}

	Object set(Object elem) {
		Object replaced = this.e;
		this.e = elem;
		if (this.datatype != null)
			this.datatype.capacityChange(replaced, elem);
		return replaced;
	}

	/**
	 * Reports the element's full size as released before detaching, so later set calls change no
	 * owner's count.
	 */
	void remove() {
		if (this.datatype != null)
			this.datatype.capacityChange(this.e, null);
		e = null;
		this.datatype = null;
	}

	Object get() {
		return e;
	}

	CapacityLimitedDataType getDatatype() {
		return datatype;
	}

	@Override
	public int hashCode() {
		return e.hashCode();
	}
}
