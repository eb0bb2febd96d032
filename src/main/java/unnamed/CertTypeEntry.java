package unnamed;

public final class CertTypeEntry extends ContainerField {
    /**
     * Shared arrays: every getTypes() caller gets these same instances.
     */
    public static final CertificateType[] CERT_TYPES = new CertificateType[] { CertificateType.CV_CERTIFICATE, CertificateType.CA_REFERENCE, CertificateType.SIGNATURE };
    public static final CertificateType[] OID_TYPES = new CertificateType[] { CertificateType.OID, CertificateType.ARBITRARY_DATA };

    public CertTypeEntry(CertificateType type, int n) {
        super(type);
        kind = n;
    }

    public final int kind;

    @Override
    public final CertificateType[] getTypes() {
        // Any kind other than 0 behaves as the OID type set.
        switch (kind) {
            case 0: return CERT_TYPES;
            default: return OID_TYPES;
        }
    }

    @Override
    public String toString() {
        switch (kind) {
            case 0: return describe("");
            default: return super.toString();
        }
    }
}
