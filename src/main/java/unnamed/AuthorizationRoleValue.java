package unnamed;

/**
 * Raw role byte that never reports isAllowed. toString prints it unsigned in hex, so -1 prints
 * "FF".
 */
public final class AuthorizationRoleValue implements AuthorizationRole {
    public final byte value;

    public AuthorizationRoleValue(byte b) {
        value = b;
    }

    public final boolean isAllowed() {
        return false;
    }

    public final byte getValue() {
        return value;
    }

    public final String toString() {
        return "AuthorizationRoleRawValue(" + Integer.toString(value & 255, 16).toUpperCase() + ")";
    }
}
