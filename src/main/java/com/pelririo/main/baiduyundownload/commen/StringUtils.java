/*
 * Text helpers for file names, parsing and formatting. Most of them catch errors and return "" or
 * the input rather than throwing, so callers test for "" instead of catching. addFileNameFilter
 * wires sanitizeFileName to an EditText, so characters not allowed in file names are stripped as
 * the user types. buildUniqueFile uses removeExtension and getExtension to pick a free name.
 */
package com.pelririo.main.baiduyundownload.commen;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.io.File;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    /**
     * Returns the 32-character lowercase hex MD5 of the string's default-charset bytes, or "" if
     * the digest fails. A byte whose high nibble is 0 gets a leading zero, so 0x0a becomes "0a".
     */
    public static String md5(String string) {
        String calculateResult = "";
        try {
            byte[] digest = MessageDigest
                    .getInstance("MD5")
                    .digest(string.getBytes());
            StringBuilder sBuilder = new StringBuilder(40);
            for (byte hexByte : digest) {
                if ((hexByte & 0xff) >> 4 == 0) {
                    sBuilder.append("0").append(Integer.toHexString(hexByte & 0xff));
                } else {
                    sBuilder.append(Integer.toHexString(hexByte & 0xff));
                }
            }
            calculateResult = sBuilder.toString();
        } catch (Exception ignore) {
        }
        return calculateResult;
    }

    /**
     * Removes / : * ? < > | double quote, newline and tab, so "a/b:c" becomes "abc". The input is
     * returned unchanged only if the replace throws.
     */
    private static String sanitizeFileName(String text) {
        try {
            Pattern pattern = Pattern.compile("[/\\:*?<>|\"\n\t]");
            Matcher matcher = pattern.matcher(text);
            return matcher.replaceAll("");
        } catch (Exception ignore) {
        }
        return text;
    }

    public static void addFileNameFilter(final EditText et) {
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = et.getText().toString();
                String sanitized = sanitizeFileName(text);
                if (!text.equals(sanitized)) {
                    int beforeLimitedSelectionStart = (text.length() - et.getSelectionStart());
                    int beforeLimitedSelectionEnd = (text.length() - et.getSelectionEnd());
                    int newSelectionStart = sanitized.length() - beforeLimitedSelectionStart;
                    int newSelectionEnd = sanitized.length() - beforeLimitedSelectionEnd;
                    // setText calls this listener again, but the text is now clean, so the
                    // equality check stops the recursion.
                    et.setText(sanitized);
                    et.setSelection(newSelectionStart, newSelectionEnd);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Returns capture group 1 of the first match. It returns "" when nothing matches, when group 1
     * did not take part, or when the pattern is invalid or has no group 1.
     */
    public static String regexGroup(String input, String regex) {
        String result = "";
        try {
            Matcher matcher = Pattern.compile(regex).matcher(input);
            if (matcher.find()) {
                result = matcher.group(1);
                if (result == null) {
                    result = "";
                }
            }
        } catch (Exception e) {
            result = "";
        }
        return result;
    }

    /**
     * Cuts at the last dot, so "a.tar.gz" gives "a.tar". A name with no dot is returned whole, and
     * null gives "".
     */
    public static String removeExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        int index = fileName.lastIndexOf(".");
        if (index != -1) {
            return fileName.substring(0, index);
        } else {
            return fileName;
        }
    }

    /**
     * Keeps the dot: "a.tar.gz" gives ".gz". A null or empty name, or one with no dot, gives "".
     */
    public static String getExtension(String fileName) {
        if (fileName == null || fileName.equals("")) {
            return "";
        }
        int index = fileName.lastIndexOf(".");
        if (index == -1) {
            return "";
        } else {
            return fileName.substring(index, fileName.length());
        }
    }

    /**
     * Tries fileName first, then appends (1), (2)… until a name does not exist. The file is not
     * created, so the name is free only at the moment of the check. With wholeName the counter
     * follows the whole name ("a.txt(1)"), otherwise it goes before the extension ("a(1).txt").
     */
    public static File buildUniqueFile(String directory, String fileName, boolean wholeName) {
        File file = new File(directory + "/" + fileName);
        int conflict = 1;
        String name = (wholeName ? fileName : removeExtension(fileName));
        String extension = wholeName ? "" : getExtension(fileName);
        // The counter rises from 1 on each clash: with a.txt and a(1).txt present, a(2).txt is
        // returned.
        while (file.exists()) {
            file = new File(directory + "/" + name + "(" + conflict + ")" + extension);
            conflict++;
        }
        return file;
    }

    /**
     * One trailing slash is dropped first. "/a/b/" gives "/a", "/a" gives "/", and "a", "" or "/"
     * give null.
     */
    public static String getParentPath(String path) {
        if (path == null || path.equals("") || path.equals("/")) {
            return null;
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        int index = path.lastIndexOf("/");
        if (index == -1) {
            return null;
        } else return index == 0 ? "/" : path.substring(0, index);
    }

    /**
     * Returns the text between the first open and the next close after it. With no close it
     * returns everything after open, so ("x[ab", "[", "]") gives "ab". A null str or a missing
     * open gives "".
     */
    public static String substringBetween(String str, String open, String close) {
        if (str == null) {
            return "";
        }
        int start = str.indexOf(open);
        if (start == -1) {
            return "";
        }
        int end = str.indexOf(close, start + open.length());
        if (end == -1) {
            return str.substring(start + open.length(), str.length());
        }
        String result = "";
        try {
            result = str.substring(start + open.length(), end);
        } catch (Exception ignore) {
        }
        return result;
    }

    /**
     * Returns everything after the first s, or "" when s is absent. str must not be null.
     */
    public static String substringAfter(String str, String s) {
        String result = "";
        int i = str.indexOf(s);
        if (i == -1) {
            return result;
        }
        try {
            result = str.substring(i + s.length(), str.length());
        } catch (Exception ignore) {
        }
        return result;
    }

    /**
     * Counts non-overlapping matches. An invalid regex throws here instead of being caught.
     */
    public static int countMatches(String input, String regex) {
        int count = 0;
        Matcher matcher = Pattern.compile(regex).matcher(input);
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    public static String padLong(long num, int size) {
        return padLeft(num + "", size);
    }

    /**
     * Pads with leading zeros up to size, so padLeft("42", 5) gives "00042". A string already at
     * least size long is returned unchanged.
     */
    public static String padLeft(String str, int size) {
        StringBuilder padded = new StringBuilder();
        for (int i = 0; i < size - str.length(); i++) {
            padded.append("0");
        }
        padded.append(str);
        return padded.toString();
    }

    /**
     * Returns everything after the last s: ("a/b/c", "/") gives "c". When s is absent the whole
     * str is returned, and a null str gives "".
     */
    public static String substringAfterLast(String str, String s) {
        String result = "";
        if (str == null) {
            return result;
        }
        if (str.contains(s)) {
            int i = str.lastIndexOf(s);
            i += s.length();
            if (i > str.length()) {
                return str;
            }
            result = str.substring(i, str.length());
        } else {
            return str;
        }
        return result;
    }

    private static final String[] codeAlphabet = {"2","3","4","5","6","7","8","9","A","B","C","D","E","F","G","H","J","K","L","M","N","P","Q","R","S","T","U","V","W","X","Y","Z"};
}
