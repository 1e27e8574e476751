/*
 * Describes batch-rename rules, applies them to names, and turns them into a text string and back.
 * rename() splits off a file's extension and runs the base name through remove, cut, replace,
 * prefix, suffix and insert steps in that order. It then puts the extension back. encode() writes
 * the object with Java serialization and URL-encodes the bytes; decode() reverses this and falls
 * back to a filter whose steps all do nothing. Getters report null strings as "".
 */
package com.pelririo.main.baiduyundownload.rename.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Holds one set of batch-rename settings. The protected constructor means instances come only from
 * decode() or a subclass. The field defaults turn every step in rename() off.
 */
public class RenameFilter implements Serializable {
    private String prefix = "", suffix = "";
    private int insertIndex = 0;
    private String insertText = "";
    private String replaceTarget = "";
    private String replacement = "";
    private String removeText = "";
    /**
     * cutLength characters starting at cutStart are removed; a cutLength of 0 turns the cut step
     * off.
     */
    private int cutStart = 0;
    private int cutLength = 0;

    protected RenameFilter() {
    }

    public String rename(String originName, boolean isDir) {
        if (originName == null) return "";
        // Directories keep any dot as part of the name. For files, the text after the last dot is
        // held apart, so no step touches it: "photo.jpg" gives name "photo" and ext "jpg".
        int dotIndex = originName.lastIndexOf(".");
        String name = originName;
        String ext = "";
        if (dotIndex != -1 && !isDir) {
            ext = "";
            name = originName.substring(0, dotIndex);
            if (dotIndex + 1 < originName.length())
                ext = originName.substring(dotIndex + 1, originName.length());
        }

        if (removeText != null && !removeText.equals("")) {
            // Every occurrence is removed, not just the first: removing "ab" from "abcab" gives
            // "c".
            name = name.replace(removeText, "");
        }

        if (cutLength != 0) {
            // Example: name "abcdef" with cutStart 1 and cutLength 2 gives "a" + "def" = "adef";
            // bounds past the end are clamped by safeSubstring.
            name = safeSubstring(name, 0, cutStart) + safeSubstring(name, cutStart + cutLength, name.length());
        }

        if (replaceTarget != null && !replaceTarget.equals("")) {
            name = name.replace(replaceTarget, replacement == null ? "" : replacement);
        }

        if (prefix != null && !prefix.equals("")) {
            name = prefix + name;
        }

        if (suffix != null && !suffix.equals("")) {
            name = name + suffix;
        }

        if (insertText != null && !insertText.equals("")) {
            // Insert runs last, so insertIndex counts from the start of the name after prefix and
            // suffix were added. "adef" with prefix "x" is "xadef", and index 2 with text "-" then
            // gives "xa-def". An index past the end appends the text, and a negative one puts it
            // first.
            name = safeSubstring(name, 0, insertIndex) + insertText + safeSubstring(name, insertIndex, name.length());
        }

        if (ext.equals("")) return name;
        return name +"."+ ext;
    }

    /**
     * Clamps both bounds into 0..length and returns "" when start is not before end: ("abc", 2,
     * 10) gives "c" and ("abc", 3, 1) gives "".
     */
    private String safeSubstring(String text, int start, int end) {
        if (start < 0) start = 0;
        if (start > text.length()) start = text.length();
        if (end < 0) end = 0;
        if (end > text.length()) end = text.length();
        if (start >= end) return "";
        return text.substring(start, end);
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public void setInsertIndex(int insertIndex) {
        this.insertIndex = insertIndex;
    }

    public void setInsertText(String insertText) {
        this.insertText = insertText;
    }

    public void setReplaceTarget(String replaceTarget) {
        this.replaceTarget = replaceTarget;
    }

    public void setReplacement(String replacement) {
        this.replacement = replacement;
    }

    public void setRemoveText(String removeText) {
        this.removeText = removeText;
    }

    public void setCutStart(int cutStart) {
        this.cutStart = cutStart;
    }

    public void setCutLength(int cutLength) {
        this.cutLength = cutLength;
    }

    public String getPrefix() {
        return nullToEmpty(prefix);
    }

    public String getSuffix() {
        return nullToEmpty(suffix);
    }

    public String getInsertText() {
        return nullToEmpty(insertText);
    }

    public String getReplaceTarget() {
        return nullToEmpty(replaceTarget);
    }

    public String getReplacement() {
        return nullToEmpty(replacement);
    }

    public String getRemoveText() {
        return nullToEmpty(removeText);
    }

    public int getInsertIndex() {
        return insertIndex;
    }

    public int getCutStart() {
        return cutStart;
    }

    public int getCutLength() {
        return cutLength;
    }

    // Reads a filter written by encode(): URL-decoded, then Java-deserialized from ISO-8859-1 bytes.
    public static RenameFilter decode(String attachment) {
        // Null or empty input yields a fresh filter with every step off.
        if (attachment == null || attachment.equals("")) return new RenameFilter();
        try {
            String decode = URLDecoder.decode(attachment, "UTF-8");
            // ISO-8859-1 maps each char back to exactly one byte, undoing the byte-to-char step in
            // encode().
            ByteArrayInputStream bi = new ByteArrayInputStream(decode.getBytes("ISO-8859-1"));
            ObjectInputStream oi = new ObjectInputStream(bi) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Any class descriptor other than RenameFilter's is refused, and the override
                    // below refuses dynamic proxies. The InvalidClassException lands in the catch,
                    // which gives a default filter.
                    if (!RenameFilter.class.getName().equals(desc.getName()))
                        throw new InvalidClassException(desc.getName(), "unexpected class in rename filter");
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    throw new InvalidClassException("proxy", "unexpected class in rename filter");
                }
            };
            RenameFilter object = (RenameFilter) oi.readObject();
            oi.close();
            bi.close();
            return object;
        } catch (Exception e) {

        }
        // Reached when URL decoding or reading fails, so callers get a default filter instead of
        // an exception.
        return new RenameFilter();
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public String encode() {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ObjectOutputStream oo = new ObjectOutputStream(bo);
            oo.writeObject(this);
            // ISO-8859-1 turns each serialized byte into one char, so the binary stream fits in a
            // String; URL encoding then leaves it as plain ASCII text.
            String attach = bo.toString("ISO-8859-1");
            attach = URLEncoder.encode(attach, "UTF-8");
            oo.close();
            bo.close();
            return attach;
        } catch (Exception e) {
            // On failure the result is "", which decode() maps back to a default filter.
            return "";
        }
    }
}
