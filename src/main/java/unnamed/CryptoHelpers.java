/*
 * Static helpers that each bundle a few steps: joining strings through StringBuilder, registering
 * algorithm names on a Bouncy Castle ConfigurableProvider, and building ASN.1 vectors and
 * sequences. No state is kept; each method works only on its arguments, and several change the
 * builder, vector, map or provider passed in while also returning a new object. Where a method
 * hands back a fresh builder or vector, the caller must go on with the returned object, because
 * the argument keeps only what was appended to it.
 */
package unnamed;

import java.io.IOException;
import java.util.HashMap;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.jcajce.provider.config.ConfigurableProvider;
import org.bouncycastle.pqc.crypto.lms.LMSigParameters;
import org.bouncycastle.pqc.crypto.xmss.XMSSMTParameters;

/**
 * Shared helpers for string building, provider registration and ASN.1 construction.
 */
public abstract class CryptoHelpers {

    /**
     * Plain int addition, so overflow wraps: Integer.MAX_VALUE, 1, 0, 0 gives Integer.MIN_VALUE.
     */
    public static int addInts(final int first, final int second, final int third, final int fourth) {
        return first + second + third + fourth;
    }

    /**
     * Changes the caller's builder and returns its whole content, not just the message; a null
     * message is appended as the text "null".
     */
    public static String appendExceptionMessage(final Exception ex, final StringBuilder sb) {
        sb.append(ex.getMessage());
        return sb.toString();
    }

    /**
     * Example: prefix "id", number 7 and suffix "x" give "id7x".
     */
    public static String concatWithInt(final String prefix, final int number, final String suffix) {
        return new StringBuilder(prefix).append(number).append(suffix).toString();
    }

    /**
     * The exception is appended through its toString, so the result holds the class name and then
     * the message, not only getMessage.
     */
    public static String concatWithException(final String prefix, final IOException ex) {
        return new StringBuilder(prefix).append(ex).toString();
    }

    public static String concatTwo(final String first, final String second) {
        return new StringBuilder(first).append(second).toString();
    }

    public static String concatThree(final String first, final String second, final String third) {
        return new StringBuilder(first).append(second).append(third).toString();
    }

    /**
     * Registers {@code className} under {@code alg} and returns {@code nameOid + suffix}.
     */
    public static String addAlgorithmAndConcat(final String alg, final String className,
                                        final ConfigurableProvider provider,
                                        final String nameOid, final String suffix) {
        // The returned string only joins nameOid and suffix; it does not include alg or className.
        provider.addAlgorithm(alg, className);
        return nameOid + suffix;
    }

    /**
     * The identifier is appended through its toString, which for an ASN1ObjectIdentifier is its
     * dotted form.
     */
    public static String concatWithOid(final String prefix, final ASN1ObjectIdentifier oid, final String suffix) {
        return new StringBuilder(prefix).append(oid).append(suffix).toString();
    }

    /**
     * Writes into the caller's builder, so calls accumulate: a builder holding "a" given 1 and "b"
     * returns "a1b" and keeps that content.
     */
    public static String appendIntAndString(final StringBuilder sb, final int number, final String suffix) {
        sb.append(number);
        sb.append(suffix);
        return sb.toString();
    }

    public static String appendTwoStrings(final StringBuilder sb, final String first, final String second) {
        sb.append(first);
        sb.append(second);
        return sb.toString();
    }

    /**
     * Only the tag number is appended, not the tag class or the tagged content.
     */
    public static String appendTagNumber(final ASN1TaggedObject tagged, final StringBuilder sb) {
        sb.append(tagged.getTagNo());
        return sb.toString();
    }

    /**
     * Registers {@code bcAlg} under {@code jdkAlg} and returns {@code bcAlgName + asn1Oid}.
     */
    public static String addAlgorithmAndOidString(
            final ConfigurableProvider provider, final String jdkAlg, final String bcAlg,
            final String bcAlgName, final ASN1ObjectIdentifier asn1Oid) {
        provider.addAlgorithm(jdkAlg, bcAlg);
        return new StringBuilder(bcAlgName).append(asn1Oid).toString();
    }

    public static StringBuilder newBuilderWith(final String seed) {
        return new StringBuilder().append(seed);
    }

    /**
     * Appends {@code seed} to {@code sb}, registers the result under {@code moveBaseName}
     * and returns a new builder starting with {@code callWithBase}.
     */
    public static StringBuilder appendAddAlgorithmAndNewBuilder(
            final String seed, final String moveBaseName, final String callWithBase,
            final StringBuilder sb, final ConfigurableProvider algProvider) {
        // The seed stays appended to sb after the call; the returned builder is new and does not
        // include it.
        sb.append(seed);
        algProvider.addAlgorithm(moveBaseName, sb.toString());
        return new StringBuilder().append(callWithBase);
    }

    /**
     * Registers {@code base + suffix} under {@code algKey} and returns a builder
     * starting with {@code extraPrefix}.
     */
    public static StringBuilder addAlgorithmConcatBuilder(
            final String base, final String suffix, final ConfigurableProvider provider,
            final String algKey, final String extraPrefix) {
        // The registered value is the two strings joined; the returned builder holds only
        // extraPrefix.
        provider.addAlgorithm(algKey, base + suffix);
        return new StringBuilder(extraPrefix);
    }

    /**
     * Registers two algorithms and returns an empty builder.
     */
    public static StringBuilder addTwoAlgorithms(
            final ConfigurableProvider provider, final String spx, final String spxAlg,
            final String spxf, final String spxfAlg) {
        provider.addAlgorithm(spx, spxAlg);
        provider.addAlgorithm(spxf, spxfAlg);
        return new StringBuilder();
    }

    /**
     * Adds {@code source} as a DERSequence to {@code dest} and returns a fresh vector.
     */
    public static ASN1EncodableVector addSequenceTo(final ASN1EncodableVector source,
                                             final ASN1EncodableVector dest) {
        // dest gains source as one nested sequence; source itself is not cleared, so the caller
        // goes on with the returned empty vector.
        dest.add(new DERSequence(source));
        return new ASN1EncodableVector();
    }

    /** new ASN1ObjectIdentifier(oid).intern(). */
    public static ASN1ObjectIdentifier oidOf(final String oid) {
        // intern hands back a shared instance for equal identifiers, so repeated calls with the
        // same string reuse one object.
        return new ASN1ObjectIdentifier(oid).intern();
    }

    /**
     * The integer goes into vec, but the sequence is built from newVec; only when both are the
     * same vector does the result contain the integer.
     */
    public static DERSequence addIntegerToSequence(
            final ASN1EncodableVector vec, final ASN1Integer version, final ASN1EncodableVector newVec) {
        vec.add(version);
        return new DERSequence(newVec);
    }

    /**
     * Same split as above: the octets land in vec, and the returned sequence holds them only if
     * vec and newVec are the same vector.
     */
    public static DERSequence addOctetStringToSequence(
            final ASN1EncodableVector vec, final DEROctetString octets, final ASN1EncodableVector newVec) {
        vec.add(octets);
        return new DERSequence(newVec);
    }

    /**
     * Puts new XMSSMTParameters(height, layers, oid) under {@code key}.
     */
    public static void putXmssParameters(
            final int height, final int layers, final ASN1ObjectIdentifier oid,
            final HashMap map, final Integer key) {
        // The map is raw, and a second call with an equal key replaces the earlier parameters.
        map.put(key, new XMSSMTParameters(height, layers, oid));
    }

    public static void appendAndAddAlgorithm(
            final StringBuilder sb, final String suffix,
            final ConfigurableProvider provider, final String algName) {
        // sb keeps the suffix after the call, and the registered value is the builder's whole
        // content, not just the suffix.
        sb.append(suffix);
        provider.addAlgorithm(algName, sb.toString());
    }

    /**
     * The octets of the octet-string element at {@code index}.
     */
    public static byte[] getOctetStringAt(final ASN1Sequence seq, final int index) {
        // getObjectAt throws for an index outside the sequence, and getInstance throws if that
        // element is not an octet string.
        return ASN1OctetString.getInstance(seq.getObjectAt(index)).getOctets();
    }
}
