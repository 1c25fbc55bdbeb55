// Stand-in for Vault: the permission service.
package net.milkbowl.vault.permission;

public abstract class Permission {
    public abstract String getName();
}
