/*
 * Holds a compact fingerprint of profile inputs. Each constructor stores a subset of names, counts
 * and flags, reduces each supplied byte array to ten sampled bytes, and records the illuminant as
 * its ordinal. equals compares by content the same eleven fields that hashCode mixes.
 */
package com.fendador.colortrue.profile;

import java.util.Arrays;
import java.util.Objects;

class ProfileRecord {

    String profileName;
    /**
     * Ten bytes picked from the caller's array, not the whole array; null when no array was given.
     */
    byte[] sampleA;
    String label;
    String source;
    byte[] sampleB;
    byte[] sampleC;
    int sampleCount;
    int flags;
    int rowCount;
    int version;
    /**
     * Ordinal of the Illuminant passed in, so it depends on the order of that enum's constants.
     */
    int formatIndex;

    /**
     * Every constructor calls illuminant.ordinal(), so a null illuminant throws
     * NullPointerException. Fields a constructor does not set keep their defaults (null or 0), and
     * those defaults still take part in equals and hashCode.
     */
    ProfileRecord(byte[] dataA, int lengthA, String label, Illuminant illuminant, byte[] secondaryData, int secondaryLength, byte[] tertiaryData, int tertiaryLength, int sampleCount, int rowCount, int
            flags) {
        if (dataA != null) {
            // Samples indices length/10, /9, /8, /7, /6, /5, /4, /3, /2 and length-1. For length
            // 100 that gives 10, 11, 12, 14, 16, 20, 25, 33, 50 and 99. A one-byte array yields
            // its only byte ten times, and an empty array throws at index 0.
            this.sampleA = new byte[]{dataA[dataA.length / 10], dataA[dataA.length / 9], dataA[dataA.length / 8], dataA[dataA.length / 7], dataA[dataA.length / 6], dataA[dataA.length / 5], dataA[dataA.length / 4], dataA[dataA.length / 3], dataA[dataA.length / 2], dataA[dataA.length - 1]};
        }

        this.label = label;
        this.sampleCount = sampleCount;
        this.rowCount = rowCount;
        this.flags = flags;
        this.formatIndex = illuminant.ordinal();
    }

    /**
     * Same as the int form, but it also keeps source and version.
     */
    ProfileRecord(byte[] dataA, long lengthA, String label, String source, int version, Illuminant illuminant, byte[] secondaryData, long secondaryLength, byte[] tertiaryData, long tertiaryLength, int sampleCount, int rowCount, int flags) {
        if (dataA != null) {
            this.sampleA = new byte[]{dataA[dataA.length / 10], dataA[dataA.length / 9], dataA[dataA.length / 8], dataA[dataA.length / 7], dataA[dataA.length / 6], dataA[dataA.length / 5], dataA[dataA.length / 4], dataA[dataA.length / 3], dataA[dataA.length / 2], dataA[dataA.length - 1]};
        }

        this.label = label;
        this.sampleCount = sampleCount;
        this.rowCount = rowCount;
        this.flags = flags;
        this.source = source;
        this.version = version;
        this.formatIndex = illuminant.ordinal();
    }

    /**
     * Keeps the profile name instead of sampled bytes, so sampleA stays null.
     */
    ProfileRecord(String profileName, long nameLength, String label, Illuminant illuminant, byte[] secondaryData, long secondaryLength, byte[] tertiaryData, long tertiaryLength, int sampleCount, int rowCount, int flags) {
        this.profileName = profileName;
        this.label = label;
        this.sampleCount = sampleCount;
        this.rowCount = rowCount;
        this.flags = flags;
        this.formatIndex = illuminant.ordinal();
    }

    ProfileRecord(String profileName, long nameLength, String label, String source, int version, Illuminant illuminant, byte[] secondaryData, long secondaryLength, byte[] tertiaryData, long tertiaryLength, int sampleCount, int rowCount, int flags) {
        this.profileName = profileName;
        this.label = label;
        this.sampleCount = sampleCount;
        this.rowCount = rowCount;
        this.flags = flags;
        this.source = source;
        this.version = version;
        this.formatIndex = illuminant.ordinal();
    }

    /**
     * Samples dataA and dataB independently with the same ten-index rule; source and profileName
     * stay null.
     */
    ProfileRecord(byte[] dataA, int lengthA, String label, byte[] dataB, int lengthB, int version, Illuminant illuminant, byte[] secondaryData, int secondaryLength, byte[] tertiaryData, int tertiaryLength, int sampleCount, int rowCount, int
        flags) {
        if (dataA != null) {
            this.sampleA = new byte[]{dataA[dataA.length / 10], dataA[dataA.length / 9], dataA[dataA.length / 8], dataA[dataA.length / 7], dataA[dataA.length / 6], dataA[dataA.length / 5], dataA[dataA.length / 4], dataA[dataA.length / 3], dataA[dataA.length / 2], dataA[dataA.length - 1]};
        }

        this.label = label;
        this.sampleCount = sampleCount;
        this.rowCount = rowCount;
        this.flags = flags;
        if (dataB != null) {
            this.sampleB = new byte[]{dataB[dataB.length / 10], dataB[dataB.length / 9], dataB[dataB.length / 8], dataB[dataB.length / 7], dataB[dataB.length / 6], dataB[dataB.length / 5], dataB[dataB.length / 4], dataB[dataB.length / 3], dataB[dataB.length / 2], dataB[dataB.length - 1]};
        }

        this.version = version;
        this.formatIndex = illuminant.ordinal();
    }

    /**
     * The only constructor that can fill the name and all three samples together; each array may
     * be null on its own.
     */
    ProfileRecord(String profileName, byte[] dataA, String source, byte[] dataB, int version, byte[] dataC, Illuminant illuminant, int sampleCount, int rowCount, int flags) {
        this.profileName = profileName;
        if (dataA != null) {
            this.sampleA = new byte[]{dataA[dataA.length / 10], dataA[dataA.length / 9], dataA[dataA.length / 8], dataA[dataA.length / 7], dataA[dataA.length / 6], dataA[dataA.length / 5], dataA[dataA.length / 4], dataA[dataA.length / 3], dataA[dataA.length / 2], dataA[dataA.length - 1]};
        }

        this.source = source;
        this.version = version;
        if (dataB != null) {
            this.sampleB = new byte[]{dataB[dataB.length / 10], dataB[dataB.length / 9], dataB[dataB.length / 8], dataB[dataB.length / 7], dataB[dataB.length / 6], dataB[dataB.length / 5], dataB[dataB.length / 4], dataB[dataB.length / 3], dataB[dataB.length / 2], dataB[dataB.length - 1]};
        }

        if (dataC != null) {
            this.sampleC = new byte[]{dataC[dataC.length / 10], dataC[dataC.length / 9], dataC[dataC.length / 8], dataC[dataC.length / 7], dataC[dataC.length / 6], dataC[dataC.length / 5], dataC[dataC.length / 4], dataC[dataC.length / 3], dataC[dataC.length / 2], dataC[dataC.length - 1]};
        }

        this.flags = flags;
        this.sampleCount = sampleCount;
        this.rowCount = rowCount;
        this.formatIndex = illuminant.ordinal();
    }

    /**
     * All eleven fields must match. For any other argument it falls back to Object.equals, which
     * returns false because such an argument cannot be this object.
     */
    public boolean equals(Object other) {
        if (other instanceof ProfileRecord) {
            ProfileRecord record = (ProfileRecord)other;
            return Arrays.equals(record.sampleC, this.sampleC) && record.sampleCount == this.sampleCount && record.flags == this.flags && Objects.equals(record.label, this.label) && Arrays.equals(record.sampleB, this.sampleB) && Objects.equals(record.source, this.source) && record.rowCount == this.rowCount && record.version == this.version && Arrays.equals(record.sampleA, this.sampleA) && Objects.equals(record.profileName, this.profileName) && record.formatIndex == this.formatIndex;
        } else {
            return super.equals(other);
        }
    }

    /**
     * Starts at 17, and for each non-null name or sample folds in hash = part + k * hash with a
     * distinct multiplier k (23, 29, 31, 37, 41); null fields are skipped entirely. Sampled bytes
     * are signed, so each ten-byte sum lies between -1280 and 1270. Overflow wraps silently.
     */
    public int hashCode() {
        int hash = 17;
        if (this.profileName != null) {
            // 323 is 19 × 17, so this is the step 19 * hash + part applied to the seed.
            hash = 323 + this.profileName.hashCode();
        }

        if (this.sampleA != null) {
            hash = this.sampleA[0] + this.sampleA[1] + this.sampleA[2] + this.sampleA[3] + this.sampleA[4] + this.sampleA[5] + this.sampleA[6] + this.sampleA[7] + this.sampleA[8] +
                    this.sampleA[9] + 23 * hash;
        }

        if (this.label != null) {
            hash = this.label.hashCode() + 29 * hash;
        }

        if (this.source != null) {
            hash = this.source.hashCode() + 31 * hash;
        }

        if (this.sampleB != null) {
            hash = this.sampleB[0] + this.sampleB[1] + this.sampleB[2] + this.sampleB[3] + this.sampleB[4] + this.sampleB[5] + this.sampleB[6] + this.sampleB[7] + this.sampleB[8] +
                    this.sampleB[9] + 37 * hash;
        }

        return 71 * (67 * (61 * (59 * (53 * (47 * (43 * (this.sampleC != null ? this.sampleC[0] + this.sampleC[1] + this.sampleC[2] + this.sampleC[3] + this.sampleC[4] + this.sampleC[5] + this
                .sampleC[6] + this.sampleC[7] + this.sampleC[8] + this.sampleC[9] + 41 * hash : hash) + this.sampleCount) + this.rowCount) + this.flags) + this.version) + this.formatIndex));
    }
}
