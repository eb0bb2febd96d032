package unnamed;

import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.jce.ECPointUtil;

/**
 * EC public key stored as CVC fields, kept in TAGS order.
 */
public final class CvcEcPublicKey extends AbstractPublicKey implements ECPublicKey {
    public static final CertificateType[] TAGS = {
            CertificateType.OID,
            CertificateType.MODULUS,
            CertificateType.COEFFICIENT_A,
            CertificateType.COEFFICIENT_B,
            CertificateType.BASE_POINT_G,
            CertificateType.BASE_POINT_R_ORDER,
            CertificateType.PUBLIC_POINT_Y,
            CertificateType.COFACTOR_F
    };

    /**
     * The OID and public point are required and throw NoSuchFieldException when absent. The domain
     * parameters and cofactor are optional.
     */
    public CvcEcPublicKey(EcCurveParameters params) throws NoSuchFieldException, FieldException {
        addField(params.getRequiredField(CertificateType.OID));
        addField(params.getOptionalField(CertificateType.MODULUS));
        addField(params.getOptionalField(CertificateType.COEFFICIENT_A));
        addField(params.getOptionalField(CertificateType.COEFFICIENT_B));
        addField(params.getOptionalField(CertificateType.BASE_POINT_G));
        addField(params.getOptionalField(CertificateType.BASE_POINT_R_ORDER));
        addField(params.getRequiredField(CertificateType.PUBLIC_POINT_Y));
        addField(params.getOptionalField(CertificateType.COFACTOR_F));
    }

    public CvcEcPublicKey() {}

    public final CertificateType[] getTags() {
        return TAGS;
    }

    public final String getAlgorithm() {
        return "ECDSA";
    }

    public final String getFormat() {
        return "CVC";
    }

    /**
     * Returns null when no modulus is present. When a modulus is present, A, B, G, the order and
     * the cofactor are all expected as well. Byte fields are read as unsigned big-endian.
     */
    public final ECParameterSpec getParams() {
        ECParameterSpec spec = null;
        EncodedKeyEntry moduus = (EncodedKeyEntry) getOptionalField(CertificateType.MODULUS);
        EncodedKeyEntry coeffA = (EncodedKeyEntry) getOptionalField(CertificateType.COEFFICIENT_A);
        EncodedKeyEntry coeffB = (EncodedKeyEntry) getOptionalField(CertificateType.COEFFICIENT_B);
        EncodedKeyEntry base = (EncodedKeyEntry) getOptionalField(CertificateType.BASE_POINT_G);
        EncodedKeyEntry order = (EncodedKeyEntry) getOptionalField(CertificateType.BASE_POINT_R_ORDER);
        IntegerValue cofactor = (IntegerValue) getOptionalField(CertificateType.COFACTOR_F);
        if (moduus != null) {
            EllipticCurve curve = new EllipticCurve(
                    new ECFieldFp(new BigInteger(1, moduus.encoded)),
                    new BigInteger(1, coeffA.encoded),
                    new BigInteger(1, coeffB.encoded)
            );
            spec = new ECParameterSpec(
                    curve,
                    ECPointUtil.decodePoint(curve, base.encoded),
                    new BigInteger(1, order.encoded),
                    cofactor.value
            );
        }
        return spec;
    }

    public final ECPoint getW() {
        try {
            return decodePoint(((EncodedKeyEntry) getRequiredField(CertificateType.PUBLIC_POINT_Y)).encoded);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds the field list in encoding order: OID, then the domain parameters, the public point
     * and the cofactor. The domain parameters are included only when they exist, and then only if
     * there is no body, the body has no holder template, or the template's role reports isAllowed.
     */
    public final List getTagObjects() {
        try {
            List objects = new ArrayList();
            objects.add(getRequiredField(CertificateType.OID));
            ECParameterSpec params = getParams();
            boolean isTerminalCert = false;
            if (params != null) {
                CvcElement body = this.body;
                isTerminalCert = true;
                if (body == null || body.tag != CertificateType.CERTIFICATE_BODY) {
                    if (body != null) {
                        isTerminalCert = false;
                    }
                } else {
                    try {
                        CvcElement templ = ((CertificateBody) body).getOptionalField(CertificateType.HOLDER_AUTH_TEMPLATE);
                        if (templ != null) {
                            isTerminalCert = ((RoleAccess) ((AuthorizationTemplate) templ).getRequiredField(CertificateType.ROLE_AND_ACCESS_RIGHTS)).role.isAllowed();
                        }
                    } catch (NoSuchFieldException e) {
                        // A template without a role field is treated like a role that is not
                        // allowed.
                        isTerminalCert = false;
                    }
                }
            }
            if (isTerminalCert) {
                if (params.getCurve().getField() instanceof ECFieldFp) {
                    objects.add(getRequiredField(CertificateType.MODULUS));
                }
                objects.add(getRequiredField(CertificateType.COEFFICIENT_A));
                objects.add(getRequiredField(CertificateType.COEFFICIENT_B));
                objects.add(getRequiredField(CertificateType.BASE_POINT_G));
                objects.add(getRequiredField(CertificateType.BASE_POINT_R_ORDER));
            }
            objects.add(getRequiredField(CertificateType.PUBLIC_POINT_Y));
            if (isTerminalCert) {
                objects.add(getRequiredField(CertificateType.COFACTOR_F));
            }
            return objects;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Accepts only the uncompressed form 0x04||X||Y with halves of equal length. For example, 65
     * bytes give a 32-byte X and a 32-byte Y.
     */
    public static ECPoint decodePoint(byte[] W) {
        if (W[0] != 4) {
            throw new IllegalArgumentException("First byte must be 0x4");
        }
        byte[] x = new byte[(W.length - 1) / 2];
        byte[] y = new byte[(W.length - 1) / 2];
        System.arraycopy(W, 1, x, 0, x.length);
        System.arraycopy(W, x.length + 1, y, 0, y.length);
        return new ECPoint(new BigInteger(1, x), new BigInteger(1, y));
    }

    /**
     * Coordinates are left-padded with zeros to the field width, which is rounded up to bytes (521
     * bits gives 66). Without a curve, the longer coordinate sets the width.
     */
    public static byte[] encodePoint(ECPoint point, EllipticCurve curve) {
        byte[] xBytes = CvcElement.unsignedBytes(point.getAffineX().toByteArray());
        byte[] yBytes = CvcElement.unsignedBytes(point.getAffineY().toByteArray());
        int cryptoLength;
        int cryptoLength2;
        int cryptoLength3;
        int cryptoLength5;
        int cryptoLength6;
        if (curve != null) {
            cryptoLength = (curve.getField().getFieldSize() + 7) >> 3;
        } else {
            if (xBytes.length > yBytes.length) {
                cryptoLength = xBytes.length;
            } else {
                cryptoLength = yBytes.length;
            }
        }
        if (xBytes.length < cryptoLength) {
            cryptoLength2 = cryptoLength - xBytes.length;
        } else {
            cryptoLength2 = 0;
        }
        if (yBytes.length < cryptoLength) {
            cryptoLength3 = cryptoLength - yBytes.length;
        } else {
            cryptoLength3 = 0;
        }
        // The output length is 2*width+1. With width 32 and a 31-byte X, X is copied at offset 2
        // and Y at offset 33.
        cryptoLength5 = (cryptoLength << 1) + 1;
        cryptoLength6 = cryptoLength + 1;
        int cryptoLength7 = cryptoLength6 + cryptoLength3;
        int cryptoLength8 = cryptoLength2 + 1;
        byte[] cryptoLength9 = new byte[cryptoLength5];
        Arrays.fill(cryptoLength9, (byte) 0);
        cryptoLength9[0] = 4;
        System.arraycopy(xBytes, 0, cryptoLength9, cryptoLength8, cryptoLength - cryptoLength2);
        System.arraycopy(yBytes, 0, cryptoLength9,cryptoLength7, cryptoLength - cryptoLength3);
        return cryptoLength9;
    }
}
