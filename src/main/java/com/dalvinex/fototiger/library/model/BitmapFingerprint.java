package com.dalvinex.fototiger.library.model;

import android.text.TextUtils;

/**
 * A fingerprint of a bitmap image.
 */
public class BitmapFingerprint implements Comparable<BitmapFingerprint> {
    /**
     * Ordering and the string form both read this array as signed bytes.
     */
    private byte[] mRawData;

    public BitmapFingerprint(byte[] rawData) {
        mRawData = rawData;
    }

    @Override
    public String toString() {
        // Each byte becomes two hex characters, and the parts are joined with no separator.
        String[] bytesStrings = new String[mRawData.length];
        for (int i=0; i<mRawData.length; i++) {
            bytesStrings[i] = String.format("%02x", mRawData[i] & 0xff);
        }
        return TextUtils.join("", bytesStrings);
    }

    /**
     * Creates a bitmap fingerprint object from string of hexadecimal characters.
     * @param fingerprint a string of hexadecimal characters
     * @return a fingerprint object
     */
    public static BitmapFingerprint fromString(String fingerprint) {
        // Reads two hex characters per byte. If the length is odd, the last character is ignored,
        // e.g. "abc" gives one byte.
        byte[] rawData = new byte[fingerprint.length() / 2];
        for (int i=0,r=0; i<fingerprint.length()-1; i+=2, r++) {
            String byteString = Character.toString(fingerprint.charAt(i)) + Character.toString(fingerprint.charAt(i + 1));
            rawData[r] = (byte) Integer.parseInt(byteString, 16);
        }
        return new BitmapFingerprint(rawData);
    }

    @Override
    public int compareTo(BitmapFingerprint another) {
        // A shorter fingerprint always sorts first. Fingerprints of equal length compare byte by
        // byte as signed values.
        if (mRawData.length == another.mRawData.length) {
            for (int i = 0; i<mRawData.length; i++) {
                if (mRawData[i] == another.mRawData[i]) {
                    continue;
                }
                return mRawData[i] < another.mRawData[i] ? -1 : 1;
            }
            return 0;
        }
        return mRawData.length < another.mRawData.length ? -1 : 1;
    }
}
