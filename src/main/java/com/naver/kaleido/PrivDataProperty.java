/*
 * Keeps each data object's owner, a public permission entry, per-user and per-group permission
 * maps, and named custom strings, most of them tagged with a Timestamp. Serialization has two
 * forms chosen by needOmitNotImportantField. The full form starts with the owner and keeps the
 * timestamps. The short form drops the leading owner and the timestamps, and adds an owner flag at
 * the end. fromBytes must be given the same flag that toBytes used. isReadable and isWritable
 * check the user type, the public entry, the user map and then the owner; the group map is not
 * consulted.
 */
package com.naver.kaleido;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.annotation.Nonnull;

import com.naver.kaleido.PrivDeserializer.Deserializer;
import com.naver.kaleido.PrivDeserializer.DeserializerBuilder;
import com.naver.kaleido.PrivKaleidoAce.Ace;
import com.naver.kaleido.PrivPermission.FullPermission;
import com.naver.kaleido.PrivSerializer.Serializer;
import com.naver.kaleido.PrivSerializer.SerializerBuilder;
import com.naver.kaleido.PrivTimestamp.Timestamp;
import com.naver.kaleido.PrivUid.Dtuid;

/**
 * This class manages metadata such as each data's access permissions, custom fields, 
 * and timestamps for each field.
 */
class PrivDataProperty {
	
	static public class Custom {
		public String config;
		public Timestamp ts;
		
		public Custom(@Nonnull String config, @Nonnull Timestamp ts) {
			this.config = config;
			this.ts = ts;
		}
		
		/**
		 * Last writer wins: the value changes only when the given ts is strictly newer. An equal
		 * timestamp keeps the current config and returns false.
		 */
		public boolean update(String config, Timestamp ts) {
			if(this.ts.compareTo(ts) < 0) {
				this.config = config;
				this.ts = ts;
				return true;
			}
			return false;
		}
		
		@Override
		public String toString() {
			return config + "@" + ts;
		}
	}

	static public class DataProperty implements Cloneable {
		/**
		 * The Dtuid.nullOne default is overwritten by every constructor with the owner it is
		 * given.
		 */
		private Dtuid owner = Dtuid.nullOne;
		private Ace publicAce; // nullable
		/**
		 * A null map and an empty map are both written as count 0 and both read back as null.
		 */
		private Map<Dtuid, Ace> permittedUserAcl; // nullable
		private Map<Dtuid, Ace> groupAcl; // nullable
		private Map<String, Custom> custom; // nullable

		public DataProperty(Dtuid owner, Ace publicAce,
				Map<Dtuid, Ace> permittedUserAcl, Map<Dtuid, Ace> groupAcl, Map<String, Custom> custom) {
			this.owner = owner;
			this.publicAce = publicAce;
			this.permittedUserAcl = permittedUserAcl;
			this.groupAcl = groupAcl;
			this.custom = custom;
		}

		public DataProperty(Dtuid owner, Ace publicAce) {
			this(owner, publicAce, null, null);
		}

		public DataProperty(Dtuid owner, Ace publicAce,
				Map<Dtuid, Ace> permittedUserAcl, Map<Dtuid, Ace> groupAcl) {
			this(owner, publicAce, permittedUserAcl, groupAcl, null);
		}
		
		/**
		 * Builds a property with no owner (Dtuid.nullOne) and the fully open public permission at
		 * the oldest timestamp.
		 */
		static DataProperty createForTest() {
			Ace publicAce = new Ace(PublicPermission.ALL_READ_WRITE_LOGIN_READ_WRITE, Timestamp.oldest);
			return new DataProperty(Dtuid.nullOne, publicAce);
		}
		
		/**
		 * Writes the int entry count (0 for null), then, for each entry, the Dtuid, the permission
		 * code, and the timestamp unless the short form is asked for. Entries follow HashMap
		 * order, so the byte order of entries is not fixed.
		 */
		private static void encodeAcl(Serializer ser, Map<Dtuid, Ace> acl, boolean needOmitNotImportantField) {
			if(acl != null) {
				ser.write(acl.size());
				for(Dtuid dtuid : acl.keySet()) {
					ser.write(dtuid);
					Ace ace = acl.get(dtuid);
					ser.write(ace.getCode());
					if(!needOmitNotImportantField) ser.write(ace.getTimestamp());
				}
			} else { 
				ser.write(0);
			}
		}
		
		/**
		 * Same layout as encodeAcl: count, then key, config and, in full form only, the timestamp.
		 */
		private static void encodeCustom(Serializer ser, Map<String, Custom> custom, boolean needOmitNotImportantField) {
			if(custom != null) {
				ser.write(custom.size());
				for(String key : custom.keySet()) {
					ser.write(key);
					ser.write(custom.get(key).config);
					if(!needOmitNotImportantField) ser.write(custom.get(key).ts);
				}
			} else {
				ser.write(0);
			}
		}

		/**
		 * Reads the fields in the order toBytes wrote them. In full form the owner comes first and
		 * decodeOwner returns null. In short form the owner comes from the trailing field, and if
		 * that is absent or flagged 0, it falls back to Dtuid.nullOne.
		 */
		static DataProperty fromBytes(byte[] data, boolean needOmitNotImportantField) {
			Deserializer des = DeserializerBuilder.getDefault(data);
			Dtuid oldOwner = needOmitNotImportantField ? Dtuid.nullOne : des.readDtuid();
			Ace publicAce = null;
			// A presence byte of 1 means a public entry follows; any other value leaves it null.
			if(des.readByte() == 1) publicAce = des.readPublicAce();
			Map<Dtuid, Ace> userAcl = decodeAcl(des, needOmitNotImportantField);
			Map<Dtuid, Ace> groupAcl = decodeAcl(des, needOmitNotImportantField);
			Map<String, Custom> custom = decodeCustom(des, needOmitNotImportantField);
			Dtuid newOwner = decodeOwner(des, needOmitNotImportantField);
			Dtuid owner = newOwner != null ? newOwner : oldOwner;
			return new DataProperty(owner, publicAce, userAcl, groupAcl, custom);
		}

		private static Dtuid decodeOwner(Deserializer des, boolean needOmitNotImportantField) {
			// The hasMore check lets short-form data that ends before the owner field still
			// decode, with no owner.
			if(needOmitNotImportantField && des.hasMore()) {
				if(des.readByte() == 1) {
					return des.readDtuid();
				}
			}
			return null;
		}

		private static Map<Dtuid, Ace> decodeAcl(Deserializer des, boolean needOmitNotImportantField) {
			int cnt = des.readInt();
			Map<Dtuid, Ace> acl = null;
			// A count of zero or less yields a null map, not an empty one.
			if(cnt > 0) {
				acl = new HashMap<>();
				for(int i = 0; i < cnt; i++) {
					Dtuid dtuid = des.readDtuid();
					Ace ace;
					if(needOmitNotImportantField) {
						// The short form carries only a one-byte permission code, so every decoded
						// entry gets Timestamp.oldest.
						ace = new Ace(
								FullPermission.fromCode(des.readByte()),
								Timestamp.oldest);
					} else {
						ace = des.readAce();
					}
					acl.put(dtuid, ace);
				}
			}
			return acl;
		}
		
		private static Map<String, Custom> decodeCustom(Deserializer des, boolean needOmitNotImportantField) {
			int cnt = des.readInt();
			Map<String, Custom> custom = null;
			if(cnt > 0) {
				custom = new HashMap<>();
				for(int i = 0; i < cnt; i++) {
					String key = des.readString();
					String config = des.readString();
					// As with ACL entries, short-form custom values come back with
					// Timestamp.oldest.
					Timestamp ts = needOmitNotImportantField ? Timestamp.oldest : des.readTimestamp();
					custom.put(key, new Custom(config, ts));
				}
			}
			return custom;
		}

		/**
		 * Layout: [owner, full form only] presence byte and public entry, user ACL, group ACL,
		 * custom, [owner flag and owner, short form only].
		 */
		byte[] toBytes(boolean needOmitNotImportantField) {
			Serializer ser = SerializerBuilder.getDefault();
			if(!needOmitNotImportantField) ser.write(owner);
			if(publicAce != null) {
				ser.write((byte)1);
				ser.write(this.publicAce);
			} else {
				ser.write((byte)0);
				
			}
			encodeAcl(ser, permittedUserAcl, needOmitNotImportantField);
			encodeAcl(ser, groupAcl, needOmitNotImportantField);
			encodeCustom(ser, custom, needOmitNotImportantField);
			// Writes nothing in full form, since the owner was already written first.
			encodeOwner(ser, owner, needOmitNotImportantField);
			return ser.finish();
		}

		private void encodeOwner(Serializer ser, Dtuid owner, boolean needOmitNotImportantField) {
			if(needOmitNotImportantField) {
				// A null owner writes flag 0. fromBytes reads that back as no owner and falls back
				// to Dtuid.nullOne.
				if(owner != null) {
					ser.write((byte)1);
					ser.write(owner);
				} else {
					ser.write((byte)0);
				}
			}
		}

		/**
		 * Checks run in order and the first match grants access. A MASTER user is always allowed.
		 * A login-users permission excludes ANONYMOUS. Any user map entry other than NONE grants
		 * read, and last the owner is allowed.
		 */
		public boolean isReadable(Dtuid requester, UserType userType) {
			if(userType.equals(UserType.MASTER)) return true;
			if(publicAce != null) {
				PublicPermission publicPermission = PublicPermission.fromCode(publicAce.getCode());
				if(publicPermission.hasAllUsersReadPermission()) return true;
				if(publicPermission.hasAllLoginUsersReadPermission() && !userType.equals(UserType.ANONYMOUS)) return true;
			}
			if(permittedUserAcl != null) {
				Ace ace = permittedUserAcl.get(requester);
				if(ace != null) {
					FullPermission permission = FullPermission.fromCode(ace.getCode());
					if(permission != FullPermission.NONE) return true;
				}
			}
			if(owner.equals(requester)) return true;
			return false;
		}

		/**
		 * Same order as isReadable, except that a user map entry grants write only when it is
		 * exactly READ_WRITE.
		 */
		public boolean isWritable(Dtuid requester, UserType userType) {
			if(userType.equals(UserType.MASTER)) return true;
			if(publicAce != null) {
				PublicPermission publicPermission = PublicPermission.fromCode(publicAce.getCode());
				if(publicPermission.hasAllUsersWritePermission()) return true;
				if(publicPermission.hasAllLoginUsersWritePermission() && !userType.equals(UserType.ANONYMOUS)) return true;
			}
			if(permittedUserAcl != null) {
				Ace ace = permittedUserAcl.get(requester);
				if(ace != null) {
					FullPermission permission = FullPermission.fromCode(ace.getCode());
					if(permission == FullPermission.READ_WRITE) return true;
				}
			}
			if(owner.equals(requester)) return true;
			return false;
		}
		
		/**
		 * When there is no public entry, one is created with Timestamp.oldest instead of ts, and
		 * true is returned. Otherwise the result of Ace.update is returned.
		 */
		public boolean updatePublicAce(PublicPermission permission, Timestamp ts) {
			if(publicAce == null) {
				publicAce = new Ace(permission, Timestamp.oldest);
				return true;
			} else {
				return publicAce.update(permission, ts);
			}
		}
		
		/**
		 * Creates the map on first use. A new user always gets the entry and true; an existing
		 * entry returns whatever Ace.update decides.
		 */
		public boolean updatePermittedUserAcl(Dtuid dtuid, FullPermission permission, Timestamp ts) {
			if(permittedUserAcl == null) {
				permittedUserAcl = new HashMap<>();
			}
			Ace ace = permittedUserAcl.get(dtuid);
			if(ace != null) {
				return ace.update(permission, ts);
			} else {
				permittedUserAcl.put(dtuid, new Ace(permission, ts));
				return true;
			}
		}

		/**
		 * Same rules as updatePermittedUserAcl, applied to the group map.
		 */
		public boolean updateGroupAcl(Dtuid dtuid, FullPermission permission, Timestamp ts) {
			if(groupAcl == null) {
				groupAcl = new HashMap<>();
			}
			Ace ace = groupAcl.get(dtuid);
			if(ace != null) {
				return ace.update(permission, ts);
			} else {
				groupAcl.put(dtuid, new Ace(permission, ts));
				return true;
			}
		}
		
		/**
		 * A new key is always stored. An existing key changes only with a strictly newer ts, as in
		 * Custom.update.
		 */
		public boolean updateCustom(String key, String config, Timestamp ts) {
			if(custom == null) {
				custom = new HashMap<>();
			}
			Custom cus = custom.get(key);
			if(cus != null) {
				return cus.update(config, ts);
			} else {
				custom.put(key, new Custom(config, ts));
				return true;
			}
		}

		public Dtuid getOwner() {
			return owner;
		}

		public void setOwner(Dtuid owner) {
			this.owner = owner;
		}

		public Ace getPublicAce() {
			return publicAce;
		}

		/**
		 * Returns the field itself or null, so changes made through the result change this
		 * property.
		 */
		public Map<Dtuid, Ace> getPermittedUserAcl() {
			return permittedUserAcl;
		}

		public Map<Dtuid, Ace> getGroupAcl() {
			return groupAcl;
		}

		public Map<String, Custom> getCustom() {
			return custom;
		}

		/**
		 * Returns null both when there is no custom map and when the key is absent.
		 */
		public String getCustom(String key) {
			if(custom == null) return null;
			Custom entry = custom.get(key);
			if(entry == null) return null;
			return entry.config;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return "{owner=" + owner + ", publicAce=" + publicAce
					+ ", permittedUserAcl=" + permittedUserAcl + ", groupAcl="
					+ groupAcl + ", custom=" + custom + "}";
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#clone()
		 */
		@Override
		public DataProperty clone() {
			// Rebuilds each ACL map with cloned Ace values, and the custom map with copied
			// entries. The owner Dtuid is passed by reference.
			Map<Dtuid, Ace> userAcl = null;
			Map<Dtuid, Ace> groupAcl = null;
			Map<String, Custom> custom = null;

			if(this.permittedUserAcl != null) {
				userAcl = new HashMap<>();
				for(Entry<Dtuid, Ace> entry : this.permittedUserAcl.entrySet()) {
					userAcl.put(entry.getKey(), entry.getValue().clone());
				}
			}
			if(this.groupAcl != null) {
				groupAcl = new HashMap<>();
				for(Entry<Dtuid, Ace> entry : this.groupAcl.entrySet()) {
					groupAcl.put(entry.getKey(), entry.getValue().clone());
				}
			}
			if(this.custom != null) {
				custom = new HashMap<>();
				for(Entry<String, Custom> entry : this.custom.entrySet()) {
					custom.put(entry.getKey(), new Custom(entry.getValue().config, entry.getValue().ts));
				}
			}
			// The public entry, when present, is cloned as well, so updating it on the copy leaves
			// this one as it was.
			return new DataProperty(owner, publicAce == null ? null : publicAce.clone(), userAcl, groupAcl, custom);
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			// Each nullable field must be null on both sides or equal on both sides, so a null map
			// and an empty map count as different.
			if(this == obj) return true;
			if(!(obj instanceof DataProperty)) return false;
			DataProperty other = (DataProperty)obj;
			if(!this.owner.equals(other.owner)) return false;
			if(!(this.publicAce == null ? other.publicAce == null : this.publicAce.equals(other.publicAce))) return false;
			if(!(this.permittedUserAcl == null ? other.permittedUserAcl == null : 
				this.permittedUserAcl.equals(other.permittedUserAcl))) return false;
			if(!(this.groupAcl == null ? other.groupAcl == null :
				this.groupAcl.equals(other.groupAcl))) return false;
			if(!(this.custom == null ? other.custom == null :
				this.custom.equals(other.custom))) return false;
			return true;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			// Combines the same five fields as equals with the usual multiply-by-31 step; null
			// fields add 0.
			int result = this.owner.hashCode();
			result = 31 * result + (this.publicAce != null ? this.publicAce.hashCode() : 0);
			result = 31 * result + (this.permittedUserAcl != null ? this.permittedUserAcl.hashCode() : 0);
			result = 31 * result + (this.groupAcl != null ? this.groupAcl.hashCode() : 0);
			result = 31 * result + (this.custom != null ? this.custom.hashCode() : 0);
			return result;
		}
	}
}
