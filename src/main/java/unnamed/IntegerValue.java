package unnamed;

import java.math.BigInteger;

public final class IntegerValue extends TaggedRecord {
    public final int value;

    public IntegerValue(CertificateType type, int value) {
        super(type);
        this.value = value;
    }

    @Override
    public final String getLabel() {
        return this.value + "";
    }

    @Override
    public final byte[] getEncoded() {
        return DataField.encodeInt(value);
    }

    public IntegerValue(CertificateType certificateType, byte[] bArr) {
        super(certificateType);
        // Up to 4 bytes, read big-endian as unsigned. An empty array gives 0. Four bytes with the
        // top bit set wrap negative: FF FF FF FF gives -1.
        if (bArr.length <= 4) {
            this.value = new BigInteger(1, bArr).intValue();
            return;
        }
        throw new IllegalArgumentException("Byte array too long, max is 4, was " + bArr.length);
    }
}
