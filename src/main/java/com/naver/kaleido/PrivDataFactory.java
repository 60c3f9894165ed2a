/*
 * Builds the concrete data objects. The short create passes no snapshot to the full create, which
 * switches on DataType to choose the implementation, passes the element classes and array size
 * from the spec, and then applies the snapshot if one is given. The raw-column create decodes the
 * stored ids, type code, spec and full-form property. After building the object it sets the
 * operation id, the checkpoint and the state. clone rebuilds an object from another one's getters.
 */
package com.naver.kaleido;

import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivDataProperty.DataProperty;
import com.naver.kaleido.PrivDataType.FullDataType;
import com.naver.kaleido.PrivDataTypeSpec.FullDataTypeSpec;
import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivUid.Dtuid;

/**
 * Creating an object from a type indicator like {@link FullDataType} or from a byte array
 * is performed by this class.
 */
class PrivDataFactory {

	public static final class DataFactory {
		@SuppressWarnings("unchecked")
		public static <T extends KaleidoDataTypeImpl> T create(
				Dtuid dtuid, String key,
				DataType type, int clientNum,
				FullDataTypeSpec fullTypeSpec,
				DataProperty property) {
			return create(dtuid, key, type, clientNum, fullTypeSpec, property, null);
		}

		@SuppressWarnings("unchecked")
		public static <T extends KaleidoDataTypeImpl> T create(
				Dtuid dtuid, String key,
				DataType type, int clientNum,
				FullDataTypeSpec fullTypeSpec,
				DataProperty property, byte[] snapshot) {
			KaleidoDataTypeImpl dataType = null;
			// The two counter types read nothing from fullTypeSpec; of the others, only ARRAY
			// reads its size.
			switch (type) {
			case VARIABLE:
				dataType = new KaleidoVariable<>(dtuid, key, clientNum, fullTypeSpec.getValueClass(), property);
				break;
			case ARRAY:
				dataType = new KaleidoArray<>(dtuid, key, clientNum, fullTypeSpec.getSize(), fullTypeSpec.getValueClass(), property);
				break;
			case LINKEDLIST:
				dataType = new KaleidoLinkedList<>(dtuid, key, clientNum, fullTypeSpec.getValueClass(), property);
				break;
			case HASHMAP:
				dataType = new KaleidoHashMap<>(dtuid, key, clientNum, fullTypeSpec.getKeyClass(), fullTypeSpec.getValueClass(), property);
				break;
			case INTCNT:
				dataType = new KaleidoIntCnt(dtuid, key, clientNum, property);
				break;
			case REALCNT:
				dataType = new KaleidoRealCnt(dtuid, key, clientNum, property);
				break;
			default:
				// Any DataType value without a case here fails at once instead of returning null.
				throw new KaleidoRuntimeException("No such DataType");
			}
			// The snapshot is applied after construction, so the constructor always sees an empty
			// object.
			if(snapshot != null)
				dataType.setSnapshot(snapshot);
			// Unchecked cast. If the caller's T does not match the chosen class, a
			// ClassCastException surfaces at the caller's assignment.
			return (T) dataType;
		}
		
		public static KaleidoDataTypeImpl create(
				int clientNum, byte[] dtuidData, String key,
				byte dataTypeCode, byte[] fullTypeSpecData,
				short pid, long lamport, int seq, int fullState,
				long cpLamport, int cpSeq, byte[] snapshot, byte[] propertyData) {
			// The client number passes through the OperationId and is read back with getClientNum
			// for the constructor, so both hold the same value.
			OperationId opId = new OperationId(pid, lamport, clientNum, seq);
			FullDataType dataType = FullDataType.fromCode(dataTypeCode);
			FullDataTypeSpec fullTypeSpec = FullDataTypeSpec.fromBytes(fullTypeSpecData);
			// false selects the full encoding, in which owner and timestamps are present in
			// propertyData.
			DataProperty property = DataProperty.fromBytes(propertyData, false);
			KaleidoDataTypeImpl newData = create(Dtuid.fromBytes(dtuidData), key, dataType.type, opId.getClientNum(),
					fullTypeSpec, property, snapshot);
			// These run after create, which has already applied the snapshot, so the operation id,
			// checkpoint and state are set on an object whose contents are loaded.
			newData.setOpId(opId);
			newData.setCheckPoint(new CheckPoint(cpLamport, cpSeq));
			newData.updateFullState(FullDataState.fromCode(fullState));
			return newData;
		}

		/**
		 * Only create's arguments are taken from other, so the result gets no operation id,
		 * checkpoint or state from it.
		 */
		public static KaleidoDataTypeImpl clone(KaleidoDataTypeImpl other) {
			return create(other.getDtuid(), other.getKey(), other.getType(), other.getClientNum(),
					other.getFullTypeSpec(), other.getProperty(), other.getSnapshot());
		}
	}

}
