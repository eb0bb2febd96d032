package unnamed;

/**
 * BaseValue fixed to CertificateType.HOLDER_REFERENCE when built from three strings.
 */
public final class NamedReference extends BaseValue {
    public NamedReference(String first, String second, String third) {
        super(CertificateType.HOLDER_REFERENCE, first, second, third);
    }

    public NamedReference(CertificateType certificateType, byte[] bArr) {
        super(certificateType, bArr);
    }
}
