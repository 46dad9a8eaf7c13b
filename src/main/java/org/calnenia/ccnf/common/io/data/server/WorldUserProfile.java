/*
 * Carries profile fields and the login outcome from a server call, as a mutable holder filled
 * through setters and read through getters. The getters hand back the stored references for the
 * licence list and the prefs map, so changes a caller makes to them show through this object.
 * Every field starts as null, false or 0, except heightCm.
 */
package org.calnenia.ccnf.common.io.data.server;

import java.util.List;
import java.util.Map;

import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.googleplaybilling.prefs.StoredLicense;

/**
 * Result of a call to the server, which contains some parts of the user profile and its result of the success of the call.
 */
public class WorldUserProfile {
    private String name;
    private String genderCode;
    /**
     * Holds -1.0 until setHeightCm is called.
     */
    private double heightCm = -1.0;
    private DateNoTime birthday;
    private LoginResult loginResult;
    private boolean strictMode;
    private DateNoMilliseconds creationDate;
    /**
     * Values are typed only by a wildcard, so readers must cast each preference value themselves.
     */
    private Map<String, ?> prefs;
    private List<StoredLicense> currentLicenses;

    public DateNoTime getBirthday() {
        return birthday;
    }

    public DateNoMilliseconds getCreationDate() {
        return creationDate;
    }

    /**
     * @return the currentLicenses
     */
    public List<StoredLicense> getCurrentLicenses() {
        return currentLicenses;
    }

    public String getGenderCode() {
        return genderCode;
    }

    public double getHeightCm() {
        return heightCm;
    }

    public LoginResult getLoginResult() {
        return loginResult;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the prefs
     */
    public Map<String, ?> getPrefs() {
        return prefs;
    }

    public boolean isStrictMode() {
        return strictMode;
    }

    public void setBirthday(DateNoTime birthday) {
        this.birthday = birthday;
    }

    public void setCreationDate(DateNoMilliseconds creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * @param currentLicenses the currentLicenses to set
     */
    public void setCurrentLicenses(List<StoredLicense> currentLicenses) {
        // Stores the given list reference as it is; no copy is made here.
        this.currentLicenses = currentLicenses;
    }

    public void setGenderCode(String genderCode) {
        this.genderCode = genderCode;
    }

    public void setHeightCm(double heightCm) {
        this.heightCm = heightCm;
    }

    public void setLoginResult(LoginResult loginResult) {
        this.loginResult = loginResult;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @param prefs the prefs to set
     */
    public void setPrefs(Map<String, ?> prefs) {
        this.prefs = prefs;
    }

    public void setStrictMode(boolean strictMode) {
        this.strictMode = strictMode;
    }

}
