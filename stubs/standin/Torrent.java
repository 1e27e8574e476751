// Stand-in helper: reads and writes BitTorrent metainfo for the drive stand-in's offline (cloud_dl) tasks.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Torrent {
    final String name;
    final String infoHash;
    final long pieceLength;
    final byte[] pieces;
    /** Each entry: relative path ("a/b.txt", or the name for a single-file torrent) and length. */
    final List<Object[]> files = new ArrayList<>();
    final boolean multi;

    private Torrent(String name, String infoHash, long pieceLength, byte[] pieces, boolean multi) {
        this.name = name;
        this.infoHash = infoHash;
        this.pieceLength = pieceLength;
        this.pieces = pieces;
        this.multi = multi;
    }

    long totalSize() {
        long t = 0;
        for (Object[] f : files) t += (Long) f[1];
        return t;
    }

    /** Parses metainfo; throws IllegalArgumentException when it is not a torrent. */
    @SuppressWarnings("unchecked")
    static Torrent read(byte[] data) {
        Parser p = new Parser(data);
        Object root = p.value();
        if (!(root instanceof Map) || p.infoStart < 0) throw new IllegalArgumentException("not a torrent");
        Map<String, Object> info = (Map<String, Object>) ((Map<String, Object>) root).get("info");
        if (info == null) throw new IllegalArgumentException("no info");
        String hash = StandIns.digest("SHA-1", Arrays.copyOfRange(data, p.infoStart, p.infoEnd));
        String name = str(info.get("name"));
        List<Object> list = (List<Object>) info.get("files");
        Torrent t = new Torrent(name, hash, (Long) info.get("piece length"), (byte[]) info.get("pieces"), list != null);
        if (list == null) {
            t.files.add(new Object[]{name, info.get("length")});
        } else {
            for (Object o : list) {
                Map<String, Object> f = (Map<String, Object>) o;
                StringBuilder path = new StringBuilder();
                for (Object part : (List<Object>) f.get("path")) {
                    if (path.length() > 0) path.append('/');
                    path.append(str(part));
                }
                t.files.add(new Object[]{path.toString(), f.get("length")});
            }
        }
        return t;
    }

    private static String str(Object o) {
        return new String((byte[]) o, StandardCharsets.UTF_8);
    }

    /** True when the files, in torrent order, hash to every piece. */
    boolean verify(List<File> content) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            long inPiece = 0;
            int piece = 0;
            byte[] buf = new byte[16384];
            for (File f : content) {
                try (InputStream in = new FileInputStream(f)) {
                    for (int n; (n = in.read(buf, 0, (int) Math.min(buf.length, pieceLength - inPiece))) > 0; ) {
                        sha.update(buf, 0, n);
                        inPiece += n;
                        if (inPiece == pieceLength) {
                            if (!pieceOk(piece++, sha.digest())) return false;
                            inPiece = 0;
                        }
                    }
                }
            }
            if (inPiece > 0 && !pieceOk(piece++, sha.digest())) return false;
            return piece * 20 == pieces.length;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean pieceOk(int index, byte[] digest) {
        return (index + 1) * 20 <= pieces.length
                && Arrays.equals(digest, Arrays.copyOfRange(pieces, index * 20, index * 20 + 20));
    }

    /** Builds a multi-file torrent named name from the given files (laid out as their names). */
    static byte[] make(String name, List<File> content, int pieceLength) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        List<Object> files = new ArrayList<>();
        for (File f : content) {
            byte[] b = java.nio.file.Files.readAllBytes(f.toPath());
            all.write(b);
            Map<String, Object> entry = new TreeMap<>();
            entry.put("length", (long) b.length);
            entry.put("path", List.of(f.getName()));
            files.add(entry);
        }
        byte[] data = all.toByteArray();
        ByteArrayOutputStream pieces = new ByteArrayOutputStream();
        for (int off = 0; off < data.length; off += pieceLength) {
            pieces.write(StandIns.digestBytes(Arrays.copyOfRange(data, off, Math.min(data.length, off + pieceLength))));
        }
        Map<String, Object> info = new TreeMap<>();
        // The output is always a multi-file torrent, even for a single file, so it never uses the
        // single-file "length" layout that the format allows and that read also accepts.
        info.put("files", files);
        info.put("name", name);
        info.put("piece length", (long) pieceLength);
        info.put("pieces", pieces.toByteArray());
        Map<String, Object> root = new TreeMap<>();
        // The tracker is a fixed address under the reserved .invalid domain, which never resolves,
        // so torrents made here carry no working tracker.
        root.put("announce", "udp://tracker.example.invalid:6969/announce");
        root.put("created by", "stand-in");
        root.put("info", info);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encode(out, root);
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static void encode(ByteArrayOutputStream out, Object o) {
        if (o instanceof Long) {
            out.writeBytes(("i" + o + "e").getBytes(StandardCharsets.US_ASCII));
        } else if (o instanceof String || o instanceof byte[]) {
            byte[] b = o instanceof String ? ((String) o).getBytes(StandardCharsets.UTF_8) : (byte[]) o;
            out.writeBytes((b.length + ":").getBytes(StandardCharsets.US_ASCII));
            out.writeBytes(b);
        } else if (o instanceof List) {
            out.write('l');
            for (Object v : (List<Object>) o) encode(out, v);
            out.write('e');
        } else {
            out.write('d');
            for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
                encode(out, e.getKey());
                encode(out, e.getValue());
            }
            out.write('e');
        }
    }

    private static final class Parser {
        final byte[] d;
        int i;
        int depth;
        int infoStart = -1, infoEnd = -1;

        Parser(byte[] d) {
            this.d = d;
        }

        Object value() {
            if (i >= d.length) throw new IllegalArgumentException("truncated");
            byte c = d[i];
            if (c == 'i') {
                int e = indexOf('e');
                // The digits are read with Long.parseLong, so forms that bencode forbids, such as
                // i03e or i-0e, are accepted here as 3 and 0 instead of being rejected.
                long v = Long.parseLong(new String(d, i + 1, e - i - 1, StandardCharsets.US_ASCII));
                i = e + 1;
                return v;
            }
            if (c == 'l') {
                i++;
                List<Object> l = new ArrayList<>();
                while (d[i] != 'e') l.add(value());
                i++;
                return l;
            }
            if (c == 'd') {
                i++;
                depth++;
                Map<String, Object> m = new TreeMap<>();
                // Keys are taken in whatever order they appear; bencode requires them to be
                // sorted, and this parser does not check that.
                while (d[i] != 'e') {
                    String k = new String((byte[]) value(), StandardCharsets.UTF_8);
                    int start = i;
                    m.put(k, value());
                    if (depth == 1 && k.equals("info")) {
                        infoStart = start;
                        infoEnd = i;
                    }
                }
                depth--;
                i++;
                return m;
            }
            if (c >= '0' && c <= '9') {
                int colon = indexOf(':');
                int len = Integer.parseInt(new String(d, i, colon - i, StandardCharsets.US_ASCII));
                byte[] b = Arrays.copyOfRange(d, colon + 1, colon + 1 + len);
                i = colon + 1 + len;
                return b;
            }
            throw new IllegalArgumentException("bad bencode at " + i);
        }

        int indexOf(char c) {
            for (int j = i; j < d.length; j++) if (d[j] == c) return j;
            throw new IllegalArgumentException("truncated");
        }
    }
}
