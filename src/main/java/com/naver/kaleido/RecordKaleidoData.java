package com.naver.kaleido;

/**
 * A stored data type row with its snapshot, as DataManager reads it.
 */
class RecordKaleidoData {
    final int dataIntKey;
    final OperationId opId;
    final FullDataState state;
    final PrivCheckPoint.CheckPoint cp;
    final byte[] snapshot;
    final byte[] property;

    /**
     * dtuid, key, type and typeSpec are not kept.
     */
    RecordKaleidoData(int dataIntKey, byte[] dtuid, String key, byte type, byte[] typeSpec,
                      short epoch, long lamport, int clientNum, int seq, int state,
                      long cpLamport, int cpSeq, byte[] snapshot, byte[] property) {
        this.dataIntKey = dataIntKey;
        this.opId = new OperationId(epoch, lamport, clientNum, seq);
        this.state = FullDataState.fromCode(state);
        this.cp = new PrivCheckPoint.CheckPoint(cpLamport, cpSeq);
        this.snapshot = snapshot;
        this.property = property;
    }
}
