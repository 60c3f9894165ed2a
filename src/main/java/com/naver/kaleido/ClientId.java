/*
 * Identifies a client by a cuid and a number, and also carries a local key, an optional key, an
 * owning dtuid and the owner's user type. Equality and hashing look only at the number and the
 * cuid; the other fields are mutable metadata. A local id starts with the number NOT_ASSIGNED
 * until setNum gives it a serial.
 */
package com.naver.kaleido;

import java.util.Arrays;

/**
 * Client id class. 
 *
 */
final class ClientId implements Comparable<ClientId> {
	public static final int NOT_ASSIGNED = Integer.MIN_VALUE;
	private PrivUid.Cuid cuid;
	private int num;
	private String localKey;
	private Integer key;
	private PrivUid.Dtuid owner;
	private UserType ownerType;
	public ClientId(PrivUid.Cuid cuid, int num, String localKey, Integer key, PrivUid.Dtuid dtuid, UserType ownerType) {
		this.cuid = cuid;
		this.num = num;
		this.localKey = localKey;
		this.key = key;
		this.owner = dtuid;
		this.ownerType = ownerType;
	}

	public ClientId(PrivUid.Cuid cuid, int num, String localKey, UserType ownerType) {
		this(cuid, num, localKey, null, PrivUid.Dtuid.nullOne, ownerType);
	}

	/**
	 * Builds an id from a server-given number with a fresh cuid, an empty local key, no key and
	 * the null owner.
	 */
	public ClientId(int serverId, UserType ownerType) {
		this(new PrivUid.Cuid(), serverId, "", null, PrivUid.Dtuid.nullOne, ownerType);
	}

	static ClientId createLocal(String tuple, UserType ownerType) {
		return new ClientId(new PrivUid.Cuid(), NOT_ASSIGNED, tuple, null, PrivUid.Dtuid.nullOne, ownerType);
	}

	public PrivUid.Cuid getCuid() {
		return cuid;
	}
	public byte[] getCuidBytes() {
		return cuid.toBytes();
	}

	public int getNum() {
		return num;
	}
	public void setNum(int serial) {
		this.num = serial;
	}
	public String toHexString() {
		return Integer.toHexString(num);
	}
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ClientId)) return false;
		ClientId clientId = ((ClientId) o);
		// Cuids are compared by their byte form, not by reference.
		return (this.num == clientId.num && Arrays.equals(this.cuid.toBytes(), clientId.getCuidBytes()));
	}
	@Override
	public int compareTo(ClientId o) {
		// Ordering is unsupported; any call throws.
		throw new UnsupportedOperationException();
	}
	@Override
	public String toString() {
		// Prints the number in upper-case hex: for num 255 this gives "[FF:" followed by the
		// cuid's string and "]".
		return "[" + String.format("%X", num) + ":" + cuid.toString() + "]";
	}
	public String getCuidString() {
		return cuid.toString();
	}
	public String getLocalKey() {
		return this.localKey;
	}
	public Integer getKey() {
		return this.key;
	}
	public void setKey(int key) {
		this.key = key;
	}

	public PrivUid.Dtuid getOwner() {
		return owner;
	}
	public void setOwner(PrivUid.Dtuid owner) {
		this.owner = owner;
	}
	public UserType getOwnerType() {
		return this.ownerType;
	}
	/**
	 * Hashes what equals compares: num and the cuid.
	 */
	@Override
	public int hashCode() {
		int result = 355;
		result = 37 * result + cuid.hashCode();
		result = 37 * result + num;
		return result;
	}

}
