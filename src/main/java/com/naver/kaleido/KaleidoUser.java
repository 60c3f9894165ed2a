/*
 * Identifies a user by a uid plus a user id. Value equality and hashing cover both fields, and
 * either may be null.
 */
package com.naver.kaleido;

/**
 * Kaleido 상의 user를 나타내는 객체
 */
public class KaleidoUser {
  private PrivUid.Dtuid uid;
  private String userId;

  KaleidoUser() {
    this.uid = null;
    this.userId = null;
  }

  KaleidoUser(KaleidoUser kuser) {
    // Copies the uid through its bytes, so kuser must already have a non-null uid.
    this.uid = new PrivUid.Dtuid(kuser.getUid().toBytes());
    this.userId = kuser.getUserId();
  }

  KaleidoUser(PrivUid.Dtuid uid, String userId) {
    this.uid = uid;
    this.userId = userId;
  }

  void setUid(PrivUid.Dtuid uid) {
    this.uid = uid;
  }

  PrivUid.Dtuid getUid() {
    return this.uid;
  }

  public String getUserId() {
    return this.userId;
  }

  @Override
  public int hashCode() {
    int hcode = 0;
    // Example: uid null and userId hash 3 give 32 × 3 = 96.
    hcode = uid == null ? hcode : uid.hashCode();
    hcode += 32 * (userId == null ? 0 : userId.hashCode());
    return hcode;
  }


  @Override
  public boolean equals(Object other) {
    if (other == null) {
      return false;
    }
    if (this == other) {
      return true;
    }
    if (!(other instanceof KaleidoUser)) {
      return false;
    }
    KaleidoUser otherKuser = (KaleidoUser) other;

    return equals(this.uid, otherKuser.getUid()) && equals(this.userId, otherKuser.getUserId());
  }

  private boolean equals(Object one, Object other) {
    // Two nulls count as equal; one null against a non-null value does not.
    if (one == other) {
      return true;
    } else if (one != null && other != null) {
      return one.equals(other);
    }
    return false;
  }
}
