package unnamed;

public final class EcCurveParameters
    extends ContainerField
{
    /**
     * Field order is fixed. getFields returns this shared array, so callers must not modify it.
     */
    public static final CertificateType[] parameterFields ={CertificateType.OID,
        CertificateType.MODULUS, CertificateType.EXPONENT,
        CertificateType.COEFFICIENT_A, CertificateType.COEFFICIENT_B, CertificateType.BASE_POINT_G,
        CertificateType.BASE_POINT_R_ORDER, CertificateType.PUBLIC_POINT_Y, CertificateType.COFACTOR_F};

    public EcCurveParameters(final CertificateType type)
    {
        super(type);
    }

    @Override
    public final CertificateType[] getFields()
    {
        return parameterFields;
    }
}
