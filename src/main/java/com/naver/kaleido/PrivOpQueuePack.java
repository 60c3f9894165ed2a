/*
 * Bundles one data type's identity (dtuid, key, type code, epoch), a checkpoint, a queue of
 * operations, a summary flag byte and a type spec, and converts that bundle to and from bytes.
 * `toBytes` and `fromBytes` use the same fixed field order. The key and type spec are only
 * appended when the create, attach or error flag is set, and the reader detects them by checking
 * for leftover bytes. Flags are changed with `addSummary`/`removeSummary` and tested with
 * `isBitSet`. `peek`, `poll` and `exclude` consume the held queue in place.
 */
package com.naver.kaleido;

import java.util.List;

import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivDataType.FullDataType;
import com.naver.kaleido.PrivDataTypeSpec.FullDataTypeSpec;
import com.naver.kaleido.PrivDeserializer.Deserializer;
import com.naver.kaleido.PrivDeserializer.DeserializerBuilder;
import com.naver.kaleido.PrivOpQueue.OpQueue;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivSerializer.Serializer;
import com.naver.kaleido.PrivSerializer.SerializerBuilder;
import com.naver.kaleido.PrivUid.Dtuid;

class PrivOpQueuePack {
  
  public static final class OpQueuePack {
    private Dtuid dtuid;
    private String key;
    private byte type;
    private short epoch;
    private CheckPoint cp;
    private OpQueue opQ;
    private byte summary;
    private FullDataTypeSpec typeSpec;
    
    /**
     * Flags are OR-ed together into `summary`; `BIT_NORMAL` is zero, so it means "no flag set"
     * rather than a bit of its own.
     */
    public static final byte BIT_NORMAL   = 0;   // ......00
    public static final byte BIT_CREATE   = 1;   // .....001
    public static final byte BIT_ATTACH   = 1<<1;// .....010
    public static final byte BIT_DETACH   = 1<<2;// .....100
    public static final byte BIT_DELETE   = 1<<3;// ....1000
    public static final byte BIT_SNAPSHOT = 1<<4;// ...10000
    public static final byte BIT_ERROR    = 1<<5;// ..100000
  
    /**
     * The copy takes the other pack's field references, so it shares the same queue, checkpoint,
     * dtuid and type spec objects; polling one pack's queue also changes the other's.
     */
    public OpQueuePack(OpQueuePack o) {
      this(o.getDtuid(), o.getKey(), o.getType(), o.getEpoch(), o.getOpQueue(), o.getCheckPoint(), o.getSummary(), o.getTypeSpec());
    }

    /**
     * Starts with no summary flags and an empty type spec.
     */
    public OpQueuePack(Dtuid dtuid, String key, byte type, short epoch, OpQueue opQ, CheckPoint cp) {
      this(dtuid, key, type, epoch, opQ, cp, BIT_NORMAL, new FullDataTypeSpec());
    }
    
    public OpQueuePack(Dtuid dtuid, String key, byte type, short epoch, OpQueue opQ, CheckPoint cp, byte summary, FullDataTypeSpec typeSpec) {
      this.summary = summary;
      this.dtuid = dtuid;
      this.type = type;
      this.epoch = epoch;
      this.cp = cp;
      this.opQ = opQ;
      // A null key is stored as "", so `equals`, `hashCode` and `toBytes` can use the key without
      // a null check.
      if(key == null)
        this.key = "";
      else 
        this.key = key;
     // A null spec becomes an empty one, so `toBytes` can always call `typeSpec.toBytes()`.
     if(typeSpec == null)
        this.typeSpec = new FullDataTypeSpec();
     else
       this.typeSpec = typeSpec;
    }
    
    /**
     * Reads fields in exactly the order `toBytes` writes them; the checkpoint is a long lamport
     * followed by an int seq. The trailing key and spec exist only if the writer had the create,
     * attach or error flag set. Otherwise null is passed, and the constructor turns it into "" and
     * an empty spec.
     */
    public static OpQueuePack fromBytes(byte[] bytes) {
      Deserializer d = DeserializerBuilder.getDefault(bytes);
      byte summary = d.readByte();
      Dtuid dtuid = d.readDtuid();
      byte type = d.readByte();
      short epoch = d.readShort();
      CheckPoint cp = new CheckPoint(d.readLong(), d.readInt());
      OpQueue opQ = OpQueue.fromByteArray(d.readByteArray());

      String key = null;
      FullDataTypeSpec spec = null;
      if(d.hasMore()) {
        key = d.readString();
        spec = FullDataTypeSpec.fromBytes(d.readByteArray());
      } 
      return new OpQueuePack(dtuid, key, type, epoch, opQ, cp, summary, spec);
    }

    public boolean hasCreateBit() {
      return isBitSet(BIT_CREATE);
    }
    
    public boolean hasAttachBit() {
      return isBitSet(BIT_ATTACH);
    }
    
    public boolean hasDetachBit() {
      return isBitSet(BIT_DETACH);
    }
    
    public boolean hasDeleteBit() {
      return isBitSet(BIT_DELETE);
    }
    
    public boolean hasSnapshotBit() {
      return isBitSet(BIT_SNAPSHOT);
    }
    
    /**
     * The write order must stay in step with `fromBytes`, since the reader relies purely on
     * position.
     */
    public byte[] toBytes() {
      Serializer s = SerializerBuilder.getDefault();
      s.write(summary);
      s.write(dtuid);
      s.write(type);
      s.write(epoch);
      s.write(cp.getLamport());
      s.write(cp.getSeq());
      s.write(opQ.toBytes());
      // Packs without these flags end right after the queue bytes, which `fromBytes` detects
      // through `hasMore()`.
      if(hasCreateBit() || hasAttachBit() || hasErrorBit()) {
        s.write(key);
        s.write(typeSpec.toBytes());
      }
      return s.finish();
    }

    public boolean hasErrorBit() {
      return isBitSet(BIT_ERROR);
    }

    public Dtuid getDtuid() {
      return dtuid;
    }
    
    public void setDtuid(Dtuid dtuid) {
      this.dtuid = dtuid;
    }
    
    public String getKey() {
      return key;
    }
    
    public byte getType() {
      return type;
    }
    
    public short getEpoch() {
      return epoch;
    }
    
    public void setEpoch(short value) {
      this.epoch = value;
    }
    
    public CheckPoint getCheckPoint() {
      return cp;
    }
    
    public void setCheckPoint(CheckPoint cp) {
      this.cp = cp;
    }
    
    public OpQueue getOpQueue() {
      return opQ;
    }
    
    public void setOpQueue(OpQueue opQ) {
      this.opQ = opQ;
    }
    
    List<Operation> getOperations() {
      return this.opQ.asList();
    }
    
    public FullDataTypeSpec getTypeSpec() {
      return typeSpec;
    }
    
    /**
     * Drops the first `cnt` operations from the head of the queue; a `cnt` of zero or less removes
     * nothing.
     */
    public void exclude(int cnt) {
      for (int i=0; i<cnt; i++) {
        opQ.poll();
      }
    }
    
    public Operation peek() {
      return opQ.peek();
    }
    
    public Operation poll() {
      return opQ.poll();
    }
    
    /**
     * For `BIT_NORMAL` the whole summary must be zero; otherwise every bit in `b` must be present.
     * Example: summary 3 (create+attach) gives `isBitSet(BIT_ATTACH)` = (3&2)==2, true, while
     * `isBitSet(BIT_NORMAL)` is false.
     */
    public boolean isBitSet(byte b) {
      if (b == BIT_NORMAL)
        return (summary == BIT_NORMAL);
      return (summary & b) == b;
    }
    
    public byte getSummary() {
      return summary;
    }
    
    public void addSummary(byte b) {
      this.summary |= b;
    }
    
    /**
     * Clears only the bits in `b`; e.g. summary 3 with `removeSummary(BIT_CREATE)` leaves 2.
     */
    public void removeSummary(byte b) {
      this.summary &= ~b;
    }
    
    /**
     * Symbol i matches bit i, in the same order as the flag constants, and set flags are
     * upper-cased. E.g. summary 5 gives "( CR at DT de sn er )".
     */
    private String getSummaryString() {
      String[] symbols = {"cr", "at", "dt", "de", "sn", "er"};
      for (int i=0; i<symbols.length; i++) {
        byte c = (byte)((summary>>i) & 0x01);
        if(c == 1)
          symbols[i] = symbols[i].toUpperCase();
      }
      StringBuilder sb = new StringBuilder();  
      sb.append("( ");
      for (String s : symbols) {
        sb.append(s);
        sb.append(" ");
      }
      sb.append(")");
      return sb.toString();
    }
    
    @Override
    public String toString() {
      // [TYPE "key" dtuid epoch CP summary opQSize ops...]
      String dtName;
      // Type code 0 is printed as UNKNOWN without a lookup; other codes go through
      // `FullDataType.fromCode`.
      if(type == 0) 
        dtName = "UNKNOWN";
      else
        dtName = FullDataType.fromCode(type).name();
      // The epoch is shown shifted by `-Short.MIN_VALUE` so the smallest short prints as 0; e.g.
      // -32767 shows as 1.
      return "[" + dtName + " \"" + key + "\" dtuid:" + dtuid + 
             " epoch:" + (epoch - Short.MIN_VALUE) + " CP:" + cp + " " + getSummaryString() +
             " " + opQ.size() + " ops: {" + opQ.toShortString() + "}] ";
    }
    
    @Override
    public boolean equals(Object o) {
      if (o == null)
        return false;
      if (o == this)
        return true;
      if (!(o instanceof OpQueuePack))
        return false;
      OpQueuePack p = (OpQueuePack)o;
      // The type spec is not part of the comparison; all other fields are.
      if(!this.dtuid.equals(p.dtuid))
        return false;
      if(!this.key.equals(p.key))
        return false;
      if(this.type != p.type)
        return false;
      if(this.epoch != p.epoch)
        return false;
      if(!this.cp.equals(p.cp))
        return false;
      if(this.summary != p.summary)
        return false;
      if(!this.opQ.equals(p.opQ))
        return false;

      return true;
    }
    
    @Override
    public int hashCode() {
      // Mixes the fields that `equals` compares except epoch. Equal packs therefore still get
      // equal hashes.
      final int p=37;
      int r=355;
      r = r*p + dtuid.hashCode();
      r = r*p + key.hashCode();
      r = r*p + type;
      r = r*p + opQ.hashCode();
      r = r*p + cp.hashCode();
      r = r*p + summary;
      return r;
    }
  }
}
