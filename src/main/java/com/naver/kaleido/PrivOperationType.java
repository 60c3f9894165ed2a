/*
 * Maps each operation kind to a one-byte wire code and the Operation class that implements it.
 * Each lookup is a linear scan over `values()`. `fromCode` throws for an unknown code, while
 * `getClass` and `getType` return null. Codes below `META_MAX` mark meta operations (create,
 * delete, error, snapshot, property, op-queue pack); data type operations use codes from 11
 * upward.
 */
package com.naver.kaleido;

import com.naver.kaleido.PrivOperations.Operation;

class PrivOperationType {
  
  public enum OperationType {
    CREATE(         (byte)1,  PrivOperations.CreateOperation.class),
    DELETE(         (byte)2,  PrivOperations.DeleteOperation.class),
    ERROR(          (byte)3,  PrivOperations.ErrorOperation.class),
    SNAPSHOT(       (byte)4,  PrivOperations.SnapshotOperation.class),
    PROPERTY(       (byte)5,  PrivOperations.PropertyOperation.class),
    OPQUEUEPACK(    (byte)6,  PrivOperations.OpQueuePackOperation.class),
    
    INTCNT_INC(     (byte)11, KaleidoIntCnt.IncOperation.class),
    
    REALCNT_INC(    (byte)21, KaleidoRealCnt.IncOperation.class),
    
    HASHMAP_PUT(    (byte)31, KaleidoHashMap.PutOperation.class),
    HASHMAP_REMOVE( (byte)32, KaleidoHashMap.RemoveOperation.class),
    HASHMAP_MPUT(   (byte)33, KaleidoHashMap.MPutOperation.class),
    HASHMAP_MREMOVE((byte)34, KaleidoHashMap.MRemoveOperation.class),
    
    LIST_ADD(       (byte)51, KaleidoLinkedList.AddOperation.class),
    LIST_REMOVE(    (byte)52, KaleidoLinkedList.RemoveOperation.class),
    LIST_SET(       (byte)53, KaleidoLinkedList.SetOperation.class),
    LIST_MADD(      (byte)54, KaleidoLinkedList.MAddOperation.class),
    LIST_MREMOVE(   (byte)55, KaleidoLinkedList.MRemoveOperation.class),
    
    VARIABLE_SET(   (byte)61, KaleidoVariable.SetOperation.class),
    
    ARRAY_SET(      (byte)71, KaleidoArray.SetOperation.class),
    ARRAY_MSET(     (byte)72, KaleidoArray.MSetOperation.class);

    private byte code;
    private Class<? extends Operation> clazz;
    /**
     * Exclusive upper bound for meta codes; codes 1 to 6 fall under it.
     */
    private static int META_MAX = 10;
    
    OperationType(byte code, Class<? extends Operation> clazz) {
      this.code = code;
      this.clazz = clazz;
    }
    
    /**
     * The int argument is compared with each byte code widened to int. If no constant matches, a
     * `KaleidoRuntimeException` naming the code is thrown.
     */
    public static OperationType fromCode(int code) {
      for (OperationType t : OperationType.values()) {
        if (code == t.getCode()) {
          return t;
        }
      }
      throw new KaleidoRuntimeException("There is no OperationType such that number " + code);
    }
    
    /**
     * Unlike `fromCode`, returns null for an unknown code, so callers must check the result.
     */
    public static Class<? extends Operation> getClass(byte b) {
      for (OperationType t : OperationType.values()) {
        if(t.getCode() == b)
          return t.getClazz();
      }
      return null;
    }
    
    public static OperationType getType(byte b) {
      for (OperationType t : OperationType.values()) {
        if(t.getCode() == b)
          return t;
      }
      return null;
    }
    
    /**
     * E.g. SNAPSHOT with code 4 is below 10 and counts as meta; HASHMAP_PUT with code 31 does not.
     */
    public boolean isMeta() {
      return this.code < META_MAX;
    }

    public byte getCode() {
      return code;
    }

    public Class<? extends Operation> getClazz() {
      return clazz;
    }
  }
}
