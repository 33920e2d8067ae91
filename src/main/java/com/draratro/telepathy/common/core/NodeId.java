/*
 * Holds a 16-byte id in a Java array, filled with zeros, as a type-only id by setType, or from
 * packed fields by setFields. format and parse convert it to and from 36-character hyphenated hex
 * text. getBytes returns the live array, which the wrapper classes pass straight to native calls,
 * so any write through it changes this id.
 */
package com.draratro.telepathy.common.core;

public class NodeId implements NativeBacked {
    private static final byte[] HEX_DIGITS = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 65, 66, 67, 68, 69, 70};
    private byte[] bytes = new byte[16];

    public static NodeId createZero() {
        byte[] zeroBytes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        NodeId ret = new NodeId();
        ret.copyFrom(zeroBytes, zeroBytes.length);
        return ret;
    }

    public static NodeId createMax() {
        NodeId ret = new NodeId();
        // Result: byte 0 is 2, byte 1 holds 255 as the signed byte -1, and bytes 2 to 15 are zero.
        ret.setType(255);
        return ret;
    }

    public int setType(int type) {
        this.bytes[0] = 2;
        this.bytes[1] = (byte) type;
        for (int i = 2; i < 15; i++) {
            this.bytes[i] = 0;
        }
        return 0;
    }

    public int setFields(int type, int node, int subId, int startTimer, long sequence) {
        // Packs big-endian. Byte 0 is 5, then type and node take the low 8 bits each, subId goes
        // in bytes 3-4, startTimer in 5-6, zeros in 7-11, and the low 32 bits of sequence in
        // 12-15. For example, subId 0x1234 gives bytes 3 and 4 of 0x12 and 0x34.
        this.bytes[0] = 5;
        this.bytes[1] = (byte) type;
        this.bytes[2] = (byte) node;
        this.bytes[3] = (byte) (subId >> 8);
        this.bytes[4] = (byte) (subId & 255);
        this.bytes[5] = (byte) (startTimer >> 8);
        this.bytes[6] = (byte) (startTimer & 255);
        this.bytes[7] = 0;
        this.bytes[8] = 0;
        this.bytes[9] = 0;
        this.bytes[10] = 0;
        this.bytes[11] = 0;
        this.bytes[12] = (byte) (sequence >> 24);
        this.bytes[13] = (byte) (sequence >> 16);
        this.bytes[14] = (byte) (sequence >> 8);
        this.bytes[15] = (byte) sequence;
        return 0;
    }

    public byte[] getBytes() {
        return this.bytes;
    }

    public void copyFrom(byte[] src, long cnt) {
        // The check only runs with assertions enabled; otherwise 16 bytes are copied whatever cnt
        // says, and a src shorter than 16 throws.
        assert cnt == 16;
        System.arraycopy(src, 0, this.bytes, 0, 16);
    }

    // Writes the id as 36 hex characters with '-' separators at positions 8, 13, 18 and 23.
    public int format(byte[] buff, int bufSize) {
        int ret = 0;
        if (buff == null || bufSize < 36) {
            return 2;
        }
        int i = 0;
        for (int n = 0; n < 16; n++) {
            writeHexByte(this.bytes[n], buff, i);
            i += 2;
            // Each byte adds two characters, so i reaches 8, 13, 18 and 23 after the 4th, 6th, 8th
            // and 10th byte, gains one for each separator and ends at 36.
            if (i == 8 || i == 13 || i == 18 || i == 23) {
                buff[i] = 45;
                i++;
            }
        }
        return ret;
    }

    public int parse(byte[] src, int size) {
        int ret = 2;
        // Only a size of exactly 36 is parsed; anything else returns 2 without touching the id.
        if (src != null && size != 0 && size == 36) {
            int i = 0;
            int j = 0;
            while (true) {
                // Separators are skipped wherever they appear, and every other byte starts a pair.
                // Success needs i to reach 36 with at most 16 pairs and no lone trailing
                // character. Bytes decoded before a break stay written even though 2 is returned.
                if (i >= 36) {
                    ret = 0;
                    break;
                } else if (src[i] == 45) {
                    i++;
                } else if (src[i] < 48 || src[i] > 102) {
                    break;
                } else if (j >= 16 || i + 1 >= 36) {
                    break;
                } else {
                    this.bytes[j] = fromHexPair(src[i], src[i + 1]);
                    i += 2;
                    j++;
                }
            }
        }
        return ret;
    }

    private byte hexNibble(byte hex) {
        if (hex >= 48 && hex <= 57) {
            return (byte) (hex - 48);
        }
        if (hex >= 65 && hex <= 70) {
            return (byte) ((hex - 65) + 10);
        }
        if (hex >= 97 && hex <= 102) {
            return (byte) ((hex - 97) + 10);
        }
        assert false;
        return (byte) 0;
    }

    private byte fromHexPair(byte hex1, byte hex2) {
        return (byte) ((hexNibble(hex1) << 4) | hexNibble(hex2));
    }

    private void writeHexByte(byte bin, byte[] buff, int pos) {
        // Masking with 15 after the shift drops sign extension, so a negative byte such as -1
        // still indexes 15 for both nibbles.
        buff[pos] = HEX_DIGITS[(bin >> 4) & 15];
        buff[pos + 1] = HEX_DIGITS[bin & 15];
    }
}
