package unnamed;

import java.math.BigInteger;

public final class EncodedKeyEntry extends TaggedRecord {
    public boolean withLength;
    public final byte[] encoded;
    public EncodedKeyEntry(CertificateType certType, byte[] encoded, boolean withLength) {
        super(certType);
        this.encoded = encoded;
        this.withLength = withLength;
    }

    @Override
    public final String getLabel() {
        // The optional prefix is the unsigned bit length: bytes {00, FF} give "[8]  ", and null
        // gives "[0]  ".
        StringBuilder sb = CryptoHelpers.newBuilderWith(this.withLength ? CryptoHelpers.concatWithInt("[", encoded != null ? new BigInteger(1, encoded).bitLength() : 0, "]  ") : "");
        //Add hex data
        sb.append(AppUpdater.toHex(encoded));
        return sb.toString();
    }

    @Override
    public final byte[] getEncoded() {
        // Returns the array itself, not a copy.
        return encoded;
    }
}
