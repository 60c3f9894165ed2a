/*
 * Defines the operations that are recorded against a KaleidoDataTypeImpl and replayed on it,
 * covering creation, deletion, snapshots, property changes, errors and queued-operation packs.
 * Each subclass of Operation turns its own fields into a payload through getSnapshot and restores
 * them through setSnapshot. Operation.toBytes wraps that payload behind the type code, the data
 * state and the OperationId. Operation.decode reverses this by looking up the class for the type
 * code, building it with its no-argument constructor, and then calling setOpId, setDataState and
 * setSnapshot in that order. Each subclass has two paths: executeLocal for an operation made on
 * this side, and executeRemote for one received from elsewhere.
 */
package com.naver.kaleido;

import static com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl.NO_OP;

import com.google.gson.JsonObject;
import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivDataProperty.Custom;
import com.naver.kaleido.PrivDataProperty.DataProperty;
import com.naver.kaleido.PrivDataResult.FullDataResult;
import com.naver.kaleido.PrivDeserializer.Deserializer;
import com.naver.kaleido.PrivDeserializer.DeserializerBuilder;
import com.naver.kaleido.PrivKaleidoAce.Ace;
import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivOpQueuePack.OpQueuePack;
import com.naver.kaleido.PrivOperationType.OperationType;
import com.naver.kaleido.PrivPermission.FullPermission;
import com.naver.kaleido.PrivSerializer.Serializer;
import com.naver.kaleido.PrivSerializer.SerializerBuilder;
import com.naver.kaleido.PrivTimestamp.Timestamp;
import com.naver.kaleido.PrivUid.Dtuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PrivOperations {

    /**
     * Carries a data state, an OpQueuePack and a checkpoint as plain data. Neither execute method
     * reads or changes kd.
     */
    public static final class OpQueuePackOperation extends Operation {

        /**
         * The three fields are null after the no-argument constructor until setSnapshot fills
         * them.
         */
        FullDataState state;
        OpQueuePack opqp;
        CheckPoint cp;

        public OpQueuePackOperation(FullDataState state, OpQueuePack opqp, CheckPoint cp) {
            super(OperationType.OPQUEUEPACK);
            this.state = state;
            this.opqp = opqp;
            // Keeps a clone of the caller's checkpoint rather than the caller's own object.
            this.cp = cp.clone();
        }

        /**
         * Used by Operation.decode through reflection, which is why every subclass keeps a
         * no-argument constructor.
         */
        public OpQueuePackOperation() {
            super(OperationType.OPQUEUEPACK);
        }

        @Override
        byte[] getSnapshot() {
            // Payload order is the state code, then the pack bytes, then the checkpoint bytes.
            // setSnapshot reads them back in exactly this order.
            Serializer ser = SerializerBuilder.getDefault();
            ser.write(state.getCode());
            ser.write(opqp.toBytes());
            ser.write(cp.toBytes());
            return ser.finish();
        }

        @Override
        void setSnapshot(byte[] bytes) {
            Deserializer des = DeserializerBuilder.getDefault(bytes);
            this.state = FullDataState.fromCode(des.readByte());
            this.opqp = OpQueuePack.fromBytes(des.readByteArray());
            this.cp = CheckPoint.fromBytes(des.readByteArray());
        }

        CheckPoint getCheckPoint() {
            return cp;
        }

        OpQueuePack getOpQueuePack() {
            return opqp;
        }

        FullDataState getFullDataState() {
            return state;
        }

        @Override
        String toStringOfParams() {
            return "state:" + state + " CP:" + cp + " OpQueuePack:" + opqp.toString();
        }

        @Override
        Object executeRemote(KaleidoDataTypeImpl kd) {
            // Reports success without applying anything to kd.
            return true;
        }

        @Override
        Object executeLocal(KaleidoDataTypeImpl kd) {
            // Unlike the other operations here, the local path returns null rather than true or
            // NO_OP.
            return null;
        }
    }

    /**
     * Replaces the snapshot, property, checkpoint lamport and operation id of kd
     * with the ones carried by this operation.
     */
    public static final class SnapshotOperation extends Operation {
        /**
         * snapshot holds kd's content as produced by kd.getSnapshot, prop holds the property
         * encoded with toBytes(false), and serverLamport is the value copied into kd's checkpoint
         * on remote execution.
         */
        private byte[] snapshot;
        private byte[] prop;
        private long serverLamport;

        public SnapshotOperation(KaleidoDataTypeImpl kd) {
            // Delegates with a server lamport of 0.
            this(kd, 0);
        }

        public SnapshotOperation(DataProperty prop, long serverLamport) {
            super(OperationType.SNAPSHOT);
            this.snapshot = new byte[1]; // prevent NPE
            this.prop = prop.toBytes(false);
            this.serverLamport = serverLamport;
        }

        public SnapshotOperation(KaleidoDataTypeImpl kd, long serverLamport) {
            super(OperationType.SNAPSHOT);
            // Copies kd's epoch and lamport into this operation's id, so that executeRemote can
            // later restore them on the receiving data.
            setEpoch(kd.getEpoch());
            setLamport(kd.getLamport());
            this.snapshot = kd.getSnapshot();
            this.serverLamport = serverLamport;
            this.prop = kd.getProperty().toBytes(false);
        }

        public SnapshotOperation() {
            super(OperationType.SNAPSHOT);
        }

        public byte[] getProperty() {
            return prop;
        }

        public byte[] getSnapshotWithoutMeta() {
            return snapshot;
        }

        @Override
        public byte[] getSnapshot() {
            Serializer ser = SerializerBuilder.getDefault();
            // Payload order is snapshot bytes, server lamport, then property bytes, which is the
            // order setSnapshot reads.
            ser.write(snapshot);
            ser.write(serverLamport);
            ser.write(prop);
            return ser.finish();
        }

        @Override
        void setSnapshot(byte[] bytes) {
            Deserializer des = DeserializerBuilder.getDefault(bytes);
            this.snapshot = des.readByteArray();
            this.serverLamport = des.readLong();
            this.prop = des.readByteArray();
        }

        long getServerLamport() {
            return serverLamport;
        }

        @Override
        public String toStringOfParams() {
            // Reports only the byte length of the snapshot, not its content.
            return "size:" + snapshot.length;
        }

        @Override
        Object executeLocal(KaleidoDataTypeImpl kd) {
            return true;
        }

        @Override
        Object executeRemote(KaleidoDataTypeImpl kd) {

            // A null snapshot applies nothing and yields NO_OP. Otherwise the content, checkpoint
            // lamport, property, lamport and epoch of kd are all overwritten.
            if (snapshot != null) {
                kd.setSnapshot(snapshot);
                // The checkpoint takes the server lamport, while kd's own lamport and epoch come
                // from this operation's id.
                kd.getCheckPoint().setLamport(serverLamport);
                kd.setProperty(prop);
                kd.setLamport(getLamport());
                kd.setEpoch(getEpoch());

                return true;
            } else {
                return NO_OP;
            }
        }
    }

    /**
     * Carries a partial DataProperty whose non-null parts are applied to kd's property, stamped
     * with ts. ts is set by setOpId and then overwritten by setSnapshot during decoding.
     */
    public static final class PropertyOperation extends Operation {

        DataProperty property;

        PropertyOperation(DataProperty property) {
            super(OperationType.PROPERTY);
            this.property = property;
        }

        PropertyOperation() {
            super(OperationType.PROPERTY);
        }

        /**
         * Builds a property holding one custom entry with Timestamp.oldest and nothing else. The
         * owner is Dtuid.nullOne, which applyOwner treats as no owner change.
         */
        static PropertyOperation createForCustom(String name, String config) {

            Map<String, Custom> cMap = new HashMap<>();
            cMap.put(name, new Custom(config, Timestamp.oldest));

            DataProperty property = new DataProperty(
                Dtuid.nullOne,
                null, null, null, cMap);

            return new PropertyOperation(property);
        }

        public DataProperty getProperty() {
            return property;
        }

        public Timestamp getTimestamp() {
            return ts;
        }

        @Override
        byte[] getSnapshot() {
            Serializer ser = SerializerBuilder.getDefault();
            // The property is encoded with toBytes(true) and decoded with fromBytes(..., true).
            // The flag must match on both sides, and ts follows the property bytes.
            ser.write(property.toBytes(true));
            ser.write(ts);
            return ser.finish();
        }

        @Override
        void setSnapshot(byte[] bytes) {
            Deserializer des = DeserializerBuilder.getDefault(bytes);
            this.property = DataProperty.fromBytes(des.readByteArray(), true);
            this.ts = des.readTimestamp();
        }

        @Override
        String toStringOfParams() {
            return ts + property.toString();
        }

        @Override
        Object executeLocal(KaleidoDataTypeImpl kd) {

            // Changes are made through the DataProperty that kd returns, by calling its update
            // methods.
            DataProperty kdProp = kd.getProperty();

            // the apply helpers return true when nothing was applied
            boolean unchanged = true;

            Ace publicAce = property.getPublicAce();
            // Unlike the helpers below, updatePublicAce returns true when it applied, so a true
            // result marks a change.
            if (publicAce != null && kdProp.updatePublicAce(PublicPermission.fromCode(publicAce.getCode()), ts)) {
                unchanged = false;
            }
            // The helper call is kept on the left of && so that it runs even when unchanged is
            // already false. Swapping the operands would short-circuit and skip applying the ACL.
            unchanged = this.applyLocalAcl(kdProp, property.getPermittedUserAcl(), ts) && unchanged;
            // Group ACL entries are applied through updatePermittedUserAcl, the same call used for
            // user entries.
            unchanged = this.applyLocalAcl(kdProp, property.getGroupAcl(), ts) && unchanged;
            // This call also removes rejected entries from this operation's own custom map.
            unchanged = this.applyLocalCustom(kdProp, property.getCustom(), ts) && unchanged;

            unchanged = this.applyOwner(kdProp, property.getOwner()) && unchanged;

            // Example: no public ace, both ACLs null, every custom entry rejected and an owner of
            // nullOne leaves unchanged true, so NO_OP is returned.
            if (unchanged) {
                return NO_OP;
            } else {
                return true;
            }
        }

        /**
         * Returns true, meaning no change, for a null or nullOne owner. Any other owner is set
         * without comparing it to the current one, so setting the same owner still counts as a
         * change.
         */
        private boolean applyOwner(DataProperty kdProp, Dtuid owner) {
            if (owner == null || owner.equals(Dtuid.nullOne)) {
                return true;
            }
            kdProp.setOwner(owner);
            return false;
        }

        /**
         * Applies each custom entry with this operation's ts and then drops the keys that were
         * rejected. It returns false if any key survived. Example: for {a, b}, if a is applied and
         * b rejected, the map becomes {a} and the method returns false. A null map returns true.
         */
        private boolean applyLocalCustom(DataProperty kdProp, Map<String, Custom> customMap, Timestamp ts) {
            if (customMap != null) {
                List<String> removeKey = new ArrayList<>();

                for (String key : customMap.keySet()) {
                    boolean applied = kdProp.updateCustom(key, customMap.get(key).config, ts);
                    if (!applied) {
                        removeKey.add(key);
                    }
                }

                // Removal happens after the first loop because removing from a HashMap while
                // iterating its keySet would throw ConcurrentModificationException.
                for (String key : removeKey) {
                    customMap.remove(key);
                }

                if (customMap.size() > 0) {
                    return false;
                }
            }
            return true;
        }

        // returns false if at least one entry was applied; entries not applied are removed from acl
        private boolean applyLocalAcl(DataProperty kdProp, Map<Dtuid, Ace> acl, Timestamp ts) {
            // A null ACL counts as nothing applied.
            if (acl != null) {
                List<Dtuid> removeKeyList = new ArrayList<>();

                for (Dtuid dtuid : acl.keySet()) {
                    boolean applied = kdProp.updatePermittedUserAcl(
                        dtuid,
                        FullPermission.fromCode(acl.get(dtuid).getCode()), ts);
                    if (!applied) {
                        removeKeyList.add(dtuid);
                    }
                }

                // Removal is deferred past the key loop for the same iteration reason as in
                // applyLocalCustom.
                for (Dtuid dtuid : removeKeyList) {
                    acl.remove(dtuid);
                }

                if (acl.size() > 0) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Applies every entry and ignores each result, leaving the map untouched.
         */
        private void applyRemoteAcl(DataProperty kdProp, Map<Dtuid, Ace> acl, Timestamp ts) {
            if (acl != null) {
                for (Dtuid dtuid : acl.keySet()) {
                    kdProp.updatePermittedUserAcl(
                        dtuid,
                        FullPermission.fromCode(acl.get(dtuid).getCode()), ts);
                }
            }
        }

        /**
         * Like applyRemoteAcl, this ignores whether each entry was applied and never prunes the
         * map.
         */
        private void applyRemoteCustom(DataProperty kdProp, Map<String, Custom> customMap, Timestamp ts) {
            if (customMap != null) {
                for (String key : customMap.keySet()) {
                    kdProp.updateCustom(key, customMap.get(key).config, ts);
                }
            }
        }

        @Override
        Object executeRemote(KaleidoDataTypeImpl kd) {

            DataProperty kdProp = kd.getProperty();

            // applyOwner returns true when nothing was applied
            boolean unchanged = true;

            Ace publicAce = property.getPublicAce();
            if (publicAce != null && kdProp.updatePublicAce(PublicPermission.fromCode(publicAce.getCode()), ts)) {
                unchanged = false;
            }
            // The ACL and custom results do not feed unchanged. A remote operation that only
            // carries ACL entries still applies them but returns NO_OP, unless the public ace or
            // owner changed.
            this.applyRemoteAcl(kdProp, property.getPermittedUserAcl(), ts);
            this.applyRemoteAcl(kdProp, property.getGroupAcl(), ts);
            this.applyRemoteCustom(kdProp, property.getCustom(), ts);
            unchanged = this.applyOwner(kdProp, property.getOwner()) && unchanged;

            if (unchanged) {
                return NO_OP;
            } else {
                return true;
            }
        }
    }

    /**
     * Carries the content and property bytes of kd, captured when the operation is constructed.
     */
    public static final class CreateOperation extends Operation {

        byte[] snapshot;
        byte[] prop;

        public CreateOperation(KaleidoDataTypeImpl kd) {
            super(OperationType.CREATE);
            this.snapshot = kd.getSnapshot();
            this.prop = kd.getProperty().toBytes(false);
        }

        public CreateOperation() {
            super(OperationType.CREATE);
        }

        @Override
        byte[] getSnapshot() {
            // Payload order is the snapshot bytes and then the property bytes.
            Serializer ser = SerializerBuilder.getDefault();
            ser.write(this.snapshot);
            ser.write(this.prop);
            return ser.finish();
        }

        @Override
        void setSnapshot(byte[] bytes) {
            Deserializer des = DeserializerBuilder.getDefault(bytes);
            this.snapshot = des.readByteArray();
            this.prop = des.readByteArray();
        }

        @Override
        public String toStringOfParams() {
            // Prints the JSON form, which holds the type name and the snapshot length.
            return getAsJsonObject().toString();
        }

        @Override
        Object executeLocal(KaleidoDataTypeImpl kd) {
            // Only data that is not MEMORY_ONLY, ATTACHED or ATTACHING_OR_CREATING moves to
            // LOCALLY_STORED. For example, DELETING becomes LOCALLY_STORED while ATTACHED stays
            // ATTACHED.
            FullDataState state = kd.getFullState();
            if (state != FullDataState.MEMORY_ONLY
                && state != FullDataState.ATTACHED
                && state != FullDataState.ATTACHING_OR_CREATING) {
                kd.updateFullState(FullDataState.LOCALLY_STORED);
            }
            return true;
        }

        @Override
        Object executeRemote(KaleidoDataTypeImpl kd) {
            // Overwrites kd's content and property with the carried bytes. The state then becomes
            // ATTACHED unless the data is MEMORY_ONLY.
            kd.setSnapshot(this.snapshot);
            kd.setProperty(prop);

            if (kd.getFullState() != FullDataState.MEMORY_ONLY) {
                kd.updateFullState(FullDataState.ATTACHED);
            }

            return true;
        }

        public DataProperty getProperty() {
            // Decodes prop on each call. To change the carried property, pass it to setProperty,
            // which re-encodes it.
            return DataProperty.fromBytes(prop, false);
        }

        public void setProperty(DataProperty prop) {
            this.prop = prop.toBytes(false);
        }

        @Override
        public JsonObject getAsJsonObject() {
            JsonObject jo = super.getAsJsonObject();
            jo.addProperty("length", snapshot.length);
            return jo;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality needs the base fields (type, data state and id) plus equal snapshot
            // contents. prop is not compared.
            if (!super.equals(obj)) {
                return false;
            }

            if (!(obj instanceof CreateOperation)) {
                return false;
            }

            CreateOperation op = (CreateOperation) obj;

            if (!Arrays.equals(snapshot, op.snapshot)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Uses only the snapshot contents, so operations that are equal under equals, and
            // therefore have equal snapshots, get equal hash codes.
            int code = 13135;
            code += Arrays.hashCode(snapshot);
            return code;
        }
    }

    /*
     * DeleteOperation moves the data into a deleting state, or back to memory only.
     */
    public static final class DeleteOperation extends Operation {
        public DeleteOperation() {
            super(OperationType.DELETE);
        }

        @Override
        byte[] getSnapshot() {
            // The payload is empty, and setSnapshot accordingly reads nothing.
            return SerializerBuilder.getDefault().finish();
        }

        @Override
        void setSnapshot(byte[] bytes) {
        }

        @Override
        public String toStringOfParams() {
            return "";
        }

        @Override
        Object executeLocal(KaleidoDataTypeImpl kd) {
            // Only LOCALLY_STORED and ATTACHED data changes state here. Every other state is left
            // as it is, and the result is true in all cases.
            FullDataState state = kd.getFullState();
            switch (state) {
                case LOCALLY_STORED:
                    // A locally stored item whose state code is ERR_CREATE_KEY_CONFLICT goes
                    // straight back to MEMORY_ONLY instead of LOCAL_DELETING.
                    if (kd.getStateCode() == OnState.Code.ERR_CREATE_KEY_CONFLICT) {
                        kd.updateFullState(FullDataState.MEMORY_ONLY);
                    } else {
                        kd.updateFullState(FullDataState.LOCAL_DELETING);
                    }
                    break;
                case ATTACHED:
                    kd.updateFullState(FullDataState.DELETING);
                    break;
                case ATTACHING_OR_CREATING:
                case ATTACHING:
                case DELETING:
                case LOCAL_DELETING:
                case MEMORY_ONLY:
                default:
                    break;
            }

            return true;
        }

        @Override
        Object executeRemote(KaleidoDataTypeImpl kd) {
            // A remote delete drops the data to MEMORY_ONLY whatever its current state.
            kd.updateFullState(FullDataState.MEMORY_ONLY);
            return true;
        }
    }

    /**
     * Carries a FullDataResult. Both execute paths return true without touching kd.
     */
    public static final class ErrorOperation extends Operation {

        FullDataResult result;

        public ErrorOperation(FullDataResult result) {
            super(OperationType.ERROR);
            this.result = result;
        }

        public ErrorOperation() {
            super(OperationType.ERROR);
        }

        @Override
        byte[] getSnapshot() {
            Serializer ser = SerializerBuilder.getDefault();
            // The code is read back with readInt and FullDataResult.fromNum, so getCode and
            // fromNum must agree on the same number.
            ser.write(result.getCode());
            return ser.finish();
        }

        @Override
        void setSnapshot(byte[] bytes) {
            Deserializer des = DeserializerBuilder.getDefault(bytes);
            this.result = FullDataResult.fromNum(des.readInt());
        }

        @Override
        public String toStringOfParams() {
            return result.name();
        }

        @Override
        Object executeLocal(KaleidoDataTypeImpl kd) {
            return true;
        }

        @Override
        Object executeRemote(KaleidoDataTypeImpl kd) {
            return true;
        }

        public FullDataResult getResult() {
            return result;
        }

        @Override
        public boolean equals(Object obj) {

            if (!super.equals(obj)) {
                return false;
            }

            if (!(obj instanceof ErrorOperation)) {
                return false;
            }

            ErrorOperation opp = (ErrorOperation) obj;

            // Results are compared by reference with ==.
            return result == opp.result;
        }

        @Override
        public JsonObject getAsJsonObject() {
            JsonObject jo = super.getAsJsonObject();
            jo.addProperty("ErrMsg", result.getMessage());
            return jo;
        }

        @Override
        public int hashCode() {
            // Adds the result's hash to the same base constant that CreateOperation uses.
            int code = 13135;
            code += result.hashCode();
            return code;
        }
    }

    /**
     * Base of every operation. It holds the type, a data state, an OperationId that carries epoch,
     * lamport, client number and sequence, a local lamport, and ts. In the subclasses here, the
     * execute methods return true, NO_OP or null.
     */
    public abstract static class Operation {
        /**
         * Starts at 0 and is reset to the id's lamport by setOpId. Otherwise it changes only
         * through setLocalLamport.
         */
        private long localLamport;

        /**
         * Null until setOpId runs, since no constructor here sets it.
         */
        protected Timestamp ts;
        private OperationType opType;
        private FullDataState dataState;
        private OperationId id;

        Operation(OperationType type) {
            this.opType = type;
            // A new operation is ATTACHING until setDataState or decode sets another state.
            this.dataState = FullDataState.ATTACHING;
            this.id = new OperationId();
        }

        abstract byte[] getSnapshot();

        abstract void setSnapshot(byte[] bytes);

        public FullDataState getDataState() {
            return dataState;
        }

        public void setDataState(FullDataState state) {
            this.dataState = state;
        }

        /**
         * Frame order is type code, data state code, id bytes, then the subclass payload. decode
         * reads the same order.
         */
        public byte[] toBytes() {
            Serializer ser = SerializerBuilder.getDefault();
            ser.write(opType.getCode());
            ser.write(dataState.getCode());
            ser.write(id.toBytes());
            ser.write(getSnapshot());
            return ser.finish();
        }

        /**
         * Any failure inside the try block, including one thrown from a subclass's setSnapshot, is
         * wrapped in KaleidoRuntimeException. The cast to T is unchecked, so asking for the wrong
         * subclass fails only at the caller.
         */
        public static <T extends Operation> T decode(byte[] bytes) {

            Deserializer des = DeserializerBuilder.getDefault(bytes);

            byte type = des.readByte();
            FullDataState dataState = FullDataState.fromCode(des.readByte());
            OperationId id = OperationId.fromBytes(des.readByteArray());
            byte[] snapshot = des.readByteArray();
            Class<? extends Operation> opClazz = OperationType.getClass(type);

            try {
                Operation op = opClazz.getDeclaredConstructor().newInstance();
                // setOpId runs before setSnapshot. PropertyOperation's payload ts therefore
                // overwrites the ts derived from the id.
                op.setOpId(id);
                op.setDataState(dataState);
                op.setSnapshot(snapshot);
                return (T) op;

            } catch (Exception e) {
                throw new KaleidoRuntimeException(e);
            }
        }

        public OperationId getId() {
            return this.id;
        }

        /**
         * Replaces the id and resets both localLamport and ts from it.
         */
        void setOpId(OperationId id) {
            this.id = id;
            this.localLamport = id.getLamport();

            this.ts = new Timestamp(id);
        }

        public short getEpoch() {
            return id.getEpoch();
        }

        /**
         * This setter and the ones below change only the id in place. ts and localLamport keep the
         * values from the last setOpId.
         */
        public void setEpoch(short epoch) {
            this.id.setEpoch(epoch);
        }

        public long getLamport() {
            return id.getLamport();
        }

        public void setLamport(long lamport) {
            this.id.setLamport(lamport);
        }

        public int getClientNum() {
            return id.getClientNum();
        }

        public void setClientNum(int clientNum) {
            this.id.setClientNum(clientNum);
        }

        public int getSeq() {
            return id.getSeq();
        }

        public void setSeq(int seq) {
            this.id.setSeq(seq);
        }

        public long getLocalLamport() {
            return localLamport;
        }

        public void setLocalLamport(long localLamport) {
            this.localLamport = localLamport;
        }

        public OperationType getType() {
            return opType;
        }

        boolean isMeta() {
            return opType.isMeta();
        }

        JsonObject getAsJsonObject() {
            JsonObject jo = new JsonObject();
            jo.addProperty("type", opType.name());
            return jo;
        }

        @Override
        public String toString() {
            // Example layout: the type name, the id's text, a colon, the local lamport, a space,
            // then the subclass parameters.
            return opType.name() + id.toString() + ":" + localLamport + " " + toStringOfParams();
        }

        /**
         * Compares type, data state and id only. localLamport and ts do not take part.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (obj == this) {
                return true;
            }

            if (!(obj instanceof Operation)) {
                return false;
            }

            Operation op = (Operation) obj;

            if (this.opType != op.opType) {
                return false;
            }
            if (this.dataState != op.dataState) {
                return false;
            }

            if (!this.id.equals(op.id)) {
                return false;
            }

            return true;
        }

        abstract String toStringOfParams();

        /**
         * Execute operation and return result
         */
        abstract Object executeLocal(KaleidoDataTypeImpl kd);

        /**
         * Execute operation and return result
         */
        abstract Object executeRemote(KaleidoDataTypeImpl kd);
    }
}
