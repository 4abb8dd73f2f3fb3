/*
 * Reorders the top-level atoms of an MP4/QuickTime file over two FileChannels. fastStart scans the
 * atom headers for the first moov and first mdat, loads the moov into memory and lets patch
 * rewrite its stco/co64 tables recursively. It then writes everything before mdat, the patched
 * moov, the bytes from mdat up to the old moov, and whatever followed the moov. readFully and copy
 * use positional reads and transfers, so the channels' own positions are never relied on.
 */
package com.valrera.cameratookit.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Rewrites an mp4/mov file so its moov atom comes before the media data (mdat), which lets a
 * player start before the whole file is read. The moov is placed just before the first mdat and
 * the chunk offsets (stco/co64) pointing at data it moves past are shifted by the moov size.
 */
public class QtFastStart {
    /**
     * Atom types packed as big-endian ints, so they compare directly with ByteBuffer.getInt on an
     * atom's type field.
     */
    private static final int MOOV = fourCC("moov"), MDAT = fourCC("mdat"), CMOV = fourCC("cmov"),
            TRAK = fourCC("trak"), MDIA = fourCC("mdia"), MINF = fourCC("minf"), STBL = fourCC("stbl"),
            STCO = fourCC("stco"), CO64 = fourCC("co64");

    /**
     * Writes the fast-start form of in to out. When the moov already precedes the mdat, out is a
     * plain copy and false is returned.
     */
    public static boolean fastStart(File in, File out) throws IOException, MalformedFileException, UnsupportedFileException {
        try (FileInputStream fis = new FileInputStream(in); FileOutputStream fos = new FileOutputStream(out)) {
            FileChannel src = fis.getChannel();
            FileChannel dst = fos.getChannel();
            long length = src.size();
            // moovHeader records whether the moov used an 8- or 16-byte header, so patch starts at
            // its first child.
            long pos = 0, moovStart = -1, moovSize = 0, mdatStart = -1;
            int moovHeader = 8;
            ByteBuffer header = ByteBuffer.allocate(16);
            // Top-level atoms: 32-bit size and type, size 1 means a 64-bit size follows, size 0
            // means up to the end of the file.
            while (pos < length) {
                int headerSize = 8;
                long size = readHeader(src, header, pos, 8).getInt(0) & 0xffffffffL;
                int type = header.getInt(4);
                if (size == 1) {
                    size = readHeader(src, header, pos, 16).getLong(8);
                    headerSize = 16;
                } else if (size == 0) {
                    size = length - pos;
                }
                // Rejects sizes smaller than their own header, which would stop pos from
                // advancing, and sizes that run past the end of the file.
                if (size < headerSize || pos + size > length) {
                    throw new MalformedFileException("bad atom size at offset " + pos);
                }
                // Only the first moov and the first mdat count; later atoms of those types are
                // passed over as ordinary data.
                if (type == MOOV && moovStart < 0) {
                    moovStart = pos;
                    moovSize = size;
                    moovHeader = headerSize;
                } else if (type == MDAT && mdatStart < 0) {
                    mdatStart = pos;
                }
                pos += size;
            }
            if (moovStart < 0) {
                throw new MalformedFileException("no moov atom");
            }
            // With no mdat, or a moov already ahead of it, the output is a byte-for-byte copy.
            if (mdatStart < 0 || moovStart < mdatStart) {
                copy(src, 0, length, dst);
                return false;
            }
            if (moovSize > Integer.MAX_VALUE) {
                throw new UnsupportedFileException("moov atom too large");
            }
            ByteBuffer moov = ByteBuffer.allocate((int) moovSize);
            readFully(src, moov, moovStart);
            // Example: ftyp at 0 (32 bytes), mdat at 32 (1000 bytes), moov at 1032 (200 bytes).
            // The output is ftyp, then moov at 32, then mdat at 232, so a chunk offset of 40
            // (below the limit 1032) becomes 240.
            patch(moov, moovHeader, (int) moovSize, moovStart, moovSize);
            // readFully left the position at the end; rewinding lets the write loop send the whole
            // moov.
            moov.rewind();
            copy(src, 0, mdatStart, dst);
            while (moov.hasRemaining()) {
                dst.write(moov);
            }
            copy(src, mdatStart, moovStart - mdatStart, dst);
            copy(src, moovStart + moovSize, length - moovStart - moovSize, dst);
            return true;
        }
    }

    /**
     * Walks the atoms in [from, to) of the moov and adds shift to every chunk offset below
     * limit, descending into the containers that lead to the sample tables.
     */
    private static void patch(ByteBuffer moov, int from, int to, long limit, long shift) throws MalformedFileException, UnsupportedFileException {
        // A 64-bit size is only taken when its 16-byte header fits inside the range; otherwise a
        // size of 1 fails the size check below.
        int pos = from;
        while (pos + 8 <= to) {
            long size = moov.getInt(pos) & 0xffffffffL;
            int type = moov.getInt(pos + 4);
            int header = 8;
            if (size == 1 && pos + 16 <= to) {
                size = moov.getLong(pos + 8);
                header = 16;
            } else if (size == 0) {
                size = to - pos;
            }
            if (size < header || pos + size > to) {
                throw new MalformedFileException("bad atom size in moov");
            }
            int end = (int) (pos + size);
            if (type == CMOV) {
                throw new UnsupportedFileException("compressed moov atom");
            } else if (type == TRAK || type == MDIA || type == MINF || type == STBL) {
                patch(moov, pos + header, end, limit, shift);
            } else if (type == STCO || type == CO64) {
                int width = type == STCO ? 4 : 8;
                // stco and co64 are full boxes: 4 bytes of version and flags, then the entry
                // count, then the entries.
                int count = moov.getInt(pos + header + 4);
                int p = pos + header + 8;
                // The product is computed as a long, so a huge count cannot overflow past the
                // check.
                if (count < 0 || p + (long) count * width > end) {
                    throw new MalformedFileException("bad chunk offset table");
                }
                for (int i = 0; i < count; i++, p += width) {
                    long offset = width == 4 ? moov.getInt(p) & 0xffffffffL : moov.getLong(p);
                    if (offset < limit) {
                        offset += shift;
                    }
                    if (width == 8) {
                        moov.putLong(p, offset);
                    } else if (offset > 0xffffffffL) {
                        throw new UnsupportedFileException("chunk offset exceeds 32 bits");
                    } else {
                        moov.putInt(p, (int) offset);
                    }
                }
            }
            pos = end;
        }
    }

    private static ByteBuffer readHeader(FileChannel src, ByteBuffer header, long pos, int n) throws IOException, MalformedFileException {
        header.clear();
        header.limit(n);
        readFully(src, header, pos);
        return header;
    }

    /**
     * A positional read may return fewer bytes than asked; -1 before the buffer is full means the
     * file ended early.
     */
    private static void readFully(FileChannel src, ByteBuffer buf, long pos) throws IOException, MalformedFileException {
        while (buf.hasRemaining()) {
            int n = src.read(buf, pos);
            if (n < 0) {
                throw new MalformedFileException("unexpected end of file");
            }
            pos += n;
        }
    }

    /**
     * transferTo may move fewer bytes than requested, hence the loop; a zero return is treated as
     * an error so the loop cannot spin forever.
     */
    private static void copy(FileChannel src, long pos, long count, FileChannel dst) throws IOException {
        while (count > 0) {
            long n = src.transferTo(pos, count, dst);
            if (n <= 0) {
                throw new IOException("copy stopped at offset " + pos);
            }
            pos += n;
            count -= n;
        }
    }

    /**
     * Packs the four characters high byte first, matching what ByteBuffer.getInt reads from those
     * four bytes in the file.
     */
    private static int fourCC(String s) {
        return (s.charAt(0) << 24) | (s.charAt(1) << 16) | (s.charAt(2) << 8) | s.charAt(3);
    }

    public static class MalformedFileException extends Exception {
        public MalformedFileException(String message) {
            super(message);
        }
    }

    public static class UnsupportedFileException extends Exception {
        public UnsupportedFileException(String message) {
            super(message);
        }
    }
}
