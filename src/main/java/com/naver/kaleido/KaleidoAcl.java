/*
 * Holds the access rules for a piece of data: one public permission level plus a map from users to
 * their own permissions. The setters and add/remove return the same instance, so calls can be
 * chained. toKaleidoAcl and toDataProperty convert between this form and the internal data
 * property, whose access entries are keyed by user id. Equality and hashing use only these two
 * fields.
 */
package com.naver.kaleido;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

public class KaleidoAcl {

    private PublicPermission publicPermission;
    private Map<KaleidoUser, Permission> permittedUsersPermission;

    /**
     * Defaults to ALL_NONE_LOGIN_NONE with no per-user entries; create and toKaleidoAcl build on
     * these defaults.
     */
    public KaleidoAcl() {
        this.publicPermission = PublicPermission.ALL_NONE_LOGIN_NONE;
        this.permittedUsersPermission = new HashMap<>();
    }

    /**
     * Copies the public permission and rebuilds the map, copying each user key through
     * KaleidoUser's copy constructor while reusing the permission values. With a null source, both
     * fields stay null.
     */
    public KaleidoAcl(KaleidoAcl acl) {

        if (acl == null) {
            return;
        }

        this.publicPermission = acl.getPublicPermission();
        this.permittedUsersPermission = new HashMap<>();

        Map<KaleidoUser, Permission> permittedUserPermissions = acl.getPermittedUserPermissions();

        // A source without a map leaves this copy with an empty map.
        if (permittedUserPermissions != null) {
            for (KaleidoUser user : permittedUserPermissions.keySet()) {
                this.permittedUsersPermission.put(new KaleidoUser(user), permittedUserPermissions.get(user));
            }
        }
    }

    public static KaleidoAcl create(PublicPermission publicPermission) {
        KaleidoAcl acl = new KaleidoAcl();
        acl.setPublicPermission(publicPermission);

        return acl;
    }

    public PublicPermission getPublicPermission() {
        return this.publicPermission;
    }

    public KaleidoAcl setPublicPermission(@Nonnull PublicPermission permission) {
        this.publicPermission = permission;
        return this;
    }

    /**
     * Returns the live map rather than a copy, so changes made through it change this ACL;
     * toKaleidoAcl fills its result this way.
     */
    public Map<KaleidoUser, Permission> getPermittedUserPermissions() {
        return permittedUsersPermission;
    }

    /**
     * Takes a shallow copy, so later changes to the caller's map do not reach this ACL.
     */
    public KaleidoAcl setPermittedUserPermissions(@Nonnull Map<KaleidoUser, Permission> permittedUsers) {

        this.permittedUsersPermission = new HashMap<>(permittedUsers);
        return this;
    }

    /**
     * Returns null when the user has no entry.
     */
    public Permission getPermittedUserPermission(@Nonnull KaleidoUser user) {
        return permittedUsersPermission.get(user);
    }

    /**
     * A second add for an equal user key replaces the earlier permission.
     */
    public KaleidoAcl addPermittedUserPermission(@Nonnull KaleidoUser user, @Nonnull Permission permission) {
        permittedUsersPermission.put(user, permission);
        return this;
    }

    public KaleidoAcl removePermittedUserPermission(@Nonnull KaleidoUser user) {
        permittedUsersPermission.remove(user);
        return this;
    }

    /**
     * Returns null for null input. Otherwise it decodes the public entry and each per-user entry
     * from their codes, and every user key is created with no user name.
     */
    static KaleidoAcl toKaleidoAcl(PrivDataProperty.DataProperty dataProperty) {

        KaleidoAcl acl = null;

        if (dataProperty != null) {

            PublicPermission publicPermission = PublicPermission.fromCode(dataProperty.getPublicAce().getCode());

            acl = new KaleidoAcl();
            acl.setPublicPermission(publicPermission);
            Map<PrivUid.Dtuid, PrivKaleidoAce.Ace> permittedUserAcl = dataProperty.getPermittedUserAcl();

            if (permittedUserAcl != null) {
                for (PrivUid.Dtuid uid : permittedUserAcl.keySet()) {
                    PrivPermission.FullPermission fullPermission = PrivPermission.FullPermission.fromCode(permittedUserAcl.get(uid).getCode());
                    Permission permission = fullPermission.getPermission();

                    // Per-user codes whose full permission has no plain Permission are dropped
                    // instead of stored as null.
                    if (permission != null) {
                        // acl permission에는 username은 표시하지 않는다.
                        acl.getPermittedUserPermissions().put(new KaleidoUser(uid, null), permission);
                    }
                }
            }
        }

        return acl;
    }

    /**
     * Produces the internal property with only the public entry and the per-user entries set; its
     * first and last arguments are null.
     */
    PrivDataProperty.DataProperty toDataProperty() {

        Map<PrivUid.Dtuid, PrivKaleidoAce.Ace> permittedAceList = null;

        // With no users, the per-user map passed on is null rather than empty.
        if (permittedUsersPermission != null && permittedUsersPermission.size() > 0) {
            permittedAceList = new HashMap<>();

            for (Map.Entry<KaleidoUser, Permission> e : permittedUsersPermission.entrySet()) {
                PrivUid.Dtuid uid = e.getKey().getUid();
                PrivPermission.FullPermission fullPermission = PrivPermission.FullPermission.fromPermission(e.getValue());
                permittedAceList.put(uid, new PrivKaleidoAce.Ace(fullPermission));
            }
        }

        // The public entry is stamped with the oldest timestamp.
        PrivKaleidoAce.Ace publicAce = new PrivKaleidoAce.Ace(this.publicPermission, PrivTimestamp.Timestamp.oldest);

        return new PrivDataProperty.DataProperty(null, publicAce, permittedAceList, null);
    }

    @Override
    public int hashCode() {
        // Mixes the same two fields that equals compares, so equal ACLs get equal hashes.
        return publicPermission.hashCode() + permittedUsersPermission.hashCode() * 32;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == null) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        if (!(obj instanceof KaleidoAcl)) {
            return false;
        }

        KaleidoAcl rightAcl = (KaleidoAcl) obj;

        // Public permissions are compared by reference.
        if (rightAcl.getPublicPermission() != publicPermission) {
            return false;
        } else {
            // Equal sizes, together with every entry of the other map being present here with an
            // equal value, mean the two maps match entry for entry.
            if (rightAcl.getPermittedUserPermissions().size() != permittedUsersPermission.size()) {
                return false;
            }

            for (Map.Entry<KaleidoUser, Permission> e : rightAcl.getPermittedUserPermissions().entrySet()) {
                if (!permittedUsersPermission.containsKey(e.getKey())) {
                    return false;
                }

                if (!permittedUsersPermission.get(e.getKey()).equals(e.getValue())) {
                    return false;
                }
            }

            return true;
        }
    }
}
