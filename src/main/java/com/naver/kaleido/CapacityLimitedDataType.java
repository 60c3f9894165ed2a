/*
 * Keeps a running byte count of the elements a data type holds and checks planned additions or
 * replacements against the configured capacity limit. The overflowWhen methods only check and
 * never change the count. On overflow they invoke the error handler for capacity overflow and
 * return true. The count changes only through capacityChange, which takes the old and new
 * elements, so callers check first and then record the change.
 */
package com.naver.kaleido;

import java.util.Collection;
import java.util.List;

/**
 * Generic type이 들어 올 수 있는 data type의 capacity를 관리하기 위한 abstract class 
 *
 */
abstract class CapacityLimitedDataType extends PrivKaleidoData.KaleidoDataTypeImpl {
	private int capacity = 0;

	CapacityLimitedDataType(PrivUid.Dtuid dtuid, String tagName, PrivDataType.FullDataType fullDataType, PrivDataTypeSpec.FullDataTypeSpec fullSpec, int parentTag, PrivDataProperty.DataProperty prop) {
		super(dtuid, tagName, fullDataType, fullSpec, parentTag, prop);
	}

	void resetCapacity() {
		this.capacity = 0;
	}
	
	boolean overflowWhenAddElement(Object appended) {
		if (!affordableCapacity(GenericUtil.getSizeInByte(appended))) {
			invokeDataHandlerForErrorCapacityOverflow();
			return true;
		}
		return false;
	}

	boolean overflowWhenAddElements(Collection<Object> elements) {
		int sumOfSize = 0;
		for (Object elem: elements) sumOfSize += GenericUtil.getSizeInByte(elem); 

		if (!affordableCapacity(sumOfSize)) {
			invokeDataHandlerForErrorCapacityOverflow(); 
			return true;
		}
		return false;
	}

	boolean overflowWhenReplaceElement(Object oldElem, Object newElem) {
		// Only the size difference counts: replacing a 10-byte element with a 4-byte one tests -6
		// against the limit.
		if (!affordableCapacity(GenericUtil.getSizeInByte(newElem) - GenericUtil.getSizeInByte(oldElem))) { 
			invokeDataHandlerForErrorCapacityOverflow();
			return true;
		}
		return false;
	}
	
	boolean overflowWhenReplaceElements(List<Object> oldElems, List<Object> newElems) {
		int sumOfSize = 0;
		// Pairs elements by index over oldElems, so newElems needs at least as many entries.
		for (int i=0; i<oldElems.size(); i++)
			sumOfSize += GenericUtil.getSizeInByte(newElems.get(i)) - GenericUtil.getSizeInByte(oldElems.get(i));
		if (!affordableCapacity(sumOfSize)) {
			invokeDataHandlerForErrorCapacityOverflow();
			return true;
		}
		return false;
	}
	
	@Override
	boolean affordableCapacity(int sumOfSize) {
		return sumOfSize + capacity <= Config.Kaleido.getCapacityLimit().intValue();
	}
	
	int getAffordableCapacity() {
		final int remained = Config.Kaleido.getCapacityLimit().intValue() - capacity;
		// Clamps to zero when the count already exceeds the limit.
		return remained <= 0 ? 0 : remained ;
	}

	void capacityChange(Object oldE, Object newE) {
		this.capacity += GenericUtil.getSizeInByte(newE) - GenericUtil.getSizeInByte(oldE);
	}

}
