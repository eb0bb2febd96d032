package unnamed;

public final class CaReferenceEntry extends BaseValue {
    /**
     * The text form is always tagged CA_REFERENCE, while the byte form takes any type.
     */
    public CaReferenceEntry(String countryCode, String holderMnemonic, String sequenceNumber) {
        super(CertificateType.CA_REFERENCE, countryCode, holderMnemonic, sequenceNumber);
    }

    public CaReferenceEntry(CertificateType certType, byte[] data) {
        super(certType, data);
    }
}
