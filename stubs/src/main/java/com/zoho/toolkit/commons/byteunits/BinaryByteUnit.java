// Stand-in for the outside toolkit's binary byte units (com.zoho.toolkit.commons.byteunits.BinaryByteUnit).
package com.zoho.toolkit.commons.byteunits;

public enum BinaryByteUnit {
    BYTES(1L),
    KIBIBYTES(1L << 10),
    MEBIBYTES(1L << 20),
    GIBIBYTES(1L << 30);

    private final long factor;

    BinaryByteUnit(long factor) {
        this.factor = factor;
    }

    public long toBytes(long amount) {
        return Math.multiplyExact(amount, factor);
    }
}
