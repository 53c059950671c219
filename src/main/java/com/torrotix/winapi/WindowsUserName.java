package com.torrotix.winapi;

import java.util.Locale;

public class WindowsUserName {

    public static WindowsUserName parse(String user) {
        if (user == null) {
            throw new NullPointerException();
        }

        String domain = null;
        // Splits at the first backslash only, so "a\b\c" gives domain "a" and user "b\c".
        int index = user.indexOf('\\');
        if (index != -1) {
            domain = user.substring(0, index);
            // An empty domain before the backslash is stored as null, so "\bob" equals a plain
            // "bob".
            if (domain.length() == 0) {
                domain = null;
            }
            user = user.substring(index + 1);
        }
        return new WindowsUserName(domain, user);
    }

    private final String domain;
    private final String user;

    public WindowsUserName(String domain, String user) {
        if (user == null) {
            throw new NullPointerException("user");
        }
        this.domain = domain;
        this.user = user;
    }

    public String getDomain() {
        return domain;
    }

    public String getUser() {
        return user;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof WindowsUserName) {
            WindowsUserName rhs = (WindowsUserName) obj;
            // Domains are compared after uppercasing with Locale.US and users with
            // equalsIgnoreCase; a null domain matches only another null domain.
            return (((domain == null) ? (rhs.domain == null)
                        : (rhs.domain != null && domain.toUpperCase(Locale.US).equals(rhs.domain.toUpperCase(Locale.US)))) && user
                    .equalsIgnoreCase(rhs.user));
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int hashCode = 37;
        // Hashes the US-uppercased forms so that names differing only in letter case hash alike,
        // in step with equals.
        hashCode = 13 * hashCode + ((domain == null) ? 0 : domain.toUpperCase(Locale.US).hashCode());
        hashCode = 13 * hashCode + user.toUpperCase(Locale.US).hashCode();
        return hashCode;
    }

    @Override
    public String toString() {
        if (domain == null) {
            return user;
        }
        else {
            return domain + "\\" + user;
        }
    }
}
