/*
 * Holds one user's login state: an authentication mode plus email, password, token and account id
 * strings. They are set and read through plain accessors without checks, and any of them may be
 * null. Equality and hashing compare all five fields by value, and the class is Serializable with
 * a fixed version id.
 */
package org.calnenia.ccnf.common.io.prefs.server;

import java.io.Serializable;

/**
 * Helper class for retaining the user's login data.
 */
public class WorldLoginData implements Serializable {

    /**
     * Fixing the id keeps serialized instances readable across compatible changes to the class;
     * changing it makes existing serialized forms fail with InvalidClassException.
     */
    private static final long serialVersionUID = 194731502849959972L;
    
    private UserAuthenticationMode authMode;
    private String email;
    private String password;
    private String token;
    private String accountId;

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // After the class check the cast cannot fail; each field below is compared in a null-safe
        // way, and the first mismatch returns false.
        final WorldLoginData other = (WorldLoginData) obj;
        if (authMode == null) {
            if (other.authMode != null) {
                return false;
            }
        } else if (!authMode.equals(other.authMode)) {
            return false;
        }
        if (email == null) {
            if (other.email != null) {
                return false;
            }
        } else if (!email.equals(other.email)) {
            return false;
        }
        if (password == null) {
            if (other.password != null) {
                return false;
            }
        } else if (!password.equals(other.password)) {
            return false;
        }
        if (accountId == null) {
            if (other.accountId != null) {
                return false;
            }
        } else if (!accountId.equals(other.accountId)) {
            return false;
        }
        if (token == null) {
            if (other.token != null) {
                return false;
            }
        } else if (!token.equals(other.token)) {
            return false;
        }
        return true;
    }

    public String getAccountId() {
        return accountId;
    }

    public UserAuthenticationMode getAuthMode() {
        return authMode;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getToken() {
        return token;
    }

    @Override
    public int hashCode() {
        // Fields enter the hash in a different order than equals checks them, which does no harm
        // since both use the same five. With only token set, each earlier step gives 31 * 0 + 0 =
        // 0, so the result is token.hashCode(). Every field is mutable, so changing one while the
        // instance sits in a hash-based collection strands it there.
        final int prime = 31;
        int result = 0;
        result = prime * result + ((email == null) ? 0 : email.hashCode());
        result = prime * result + ((password == null) ? 0 : password.hashCode());
        result = prime * result + ((authMode == null) ? 0 : authMode.hashCode());
        result = prime * result + ((accountId == null) ? 0 : accountId.hashCode());
        result = prime * result + ((token == null) ? 0 : token.hashCode());
        return result;
    }

    public void setAuthMode(final UserAuthenticationMode authMode) {
        this.authMode = authMode;
    }

    public void setAccountId(final String userId) {
        this.accountId = userId;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public void setToken(final String token) {
        this.token = token;
    }

}
