package unnamed;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

/**
 * RSA public key built from the CVC fields OID, modulus and exponent. The getters read the fields
 * as unsigned big-endian and throw IllegalStateException when a field is absent.
 */
public final class CvcRsaPublicKey extends AbstractPublicKey implements RSAPublicKey {

    public static final CertificateType[] TAGS = new CertificateType[]{CertificateType.OID, CertificateType.MODULUS, CertificateType.EXPONENT};

    public final CertificateType[] getTags() {
        return TAGS;
    }

    public final String getAlgorithm() {
        return "RSA";
    }

    public final String getFormat() {
        return "CVC";
    }

    public final BigInteger getModulus() {
        try {
            return new BigInteger(1, ((EncodedKeyEntry) getRequiredField(CertificateType.MODULUS)).encoded);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    public final BigInteger getPublicExponent() {
        try {
            return new BigInteger(1, ((EncodedKeyEntry) getRequiredField(CertificateType.EXPONENT)).encoded);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }
}
