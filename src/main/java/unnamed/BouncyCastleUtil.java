/*
 * Static helpers that shorten registration code for a Bouncy Castle ConfigurableProvider and ASN.1
 * parsing. Several methods finish a name in a caller's StringBuilder, register it with
 * addAlgorithm, then return a fresh builder for the next name. Others pull typed elements out of
 * an ASN1Sequence or join strings, class names and exception text. No state is kept between calls.
 */
package unnamed;

import java.io.IOException;
import java.security.Key;
import java.security.spec.KeySpec;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.jcajce.provider.asymmetric.EC;
import org.bouncycastle.jcajce.provider.config.ConfigurableProvider;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.pqc.jcajce.provider.sphincsplus.SPHINCSPlusKeyFactorySpi;
import org.bouncycastle.util.Arrays;

public abstract class BouncyCastleUtil {
    /**
     * Lets the provider turn encoded key info under this OID into keys through a new SPHINCS+ key
     * factory.
     */
    public static void registerSphincsPlusKeyInfo(BouncyCastleProvider provider, ASN1ObjectIdentifier oid) {
        provider.addKeyInfoConverter(oid, new SPHINCSPlusKeyFactorySpi());
    }

    /**
     * Casts the element at index to an octet string and returns a cloned byte array, so callers
     * can change it without touching the sequence's data. An element that is not an octet string
     * makes getInstance throw.
     */
    public static byte[] getOctetStringCopy(ASN1Sequence seq, int index) {
        ASN1OctetString instance = ASN1OctetString.getInstance(seq.getObjectAt(index));
        return Arrays.clone(instance.getOctets());
    }

    /**
     * Uses the builder's text plus the OID as the key and className as the value, then returns a
     * new builder seeded with prefix. The passed builder is left holding the finished key.
     */
    public static StringBuilder addOidAlgorithmAndRestart(StringBuilder builder, String className, ConfigurableProvider provider, String prefix, ASN1ObjectIdentifier oid) {
        builder.append(oid);
        provider.addAlgorithm(builder.toString(), className);
        return new StringBuilder(prefix);
    }

    /**
     * intValueExact throws ArithmeticException when the ASN.1 integer does not fit an int, rather
     * than truncating it.
     */
    public static int getIntegerAt(ASN1Sequence seq, int index) {
        ASN1Integer instance = ASN1Integer.getInstance(seq.getObjectAt(index));
        return instance.intValueExact();
    }

    /**
     * Long arithmetic wraps on overflow. Example: value 3, multiplier 10, addend 2 and offset 1
     * give 33.
     */
    public static long multiplyAdd(long value, long multiplier, long addend, long offset) {
        return (value * multiplier) + addend + offset;
    }

    public static String concatInt(int n, String str) {
        return new StringBuilder(str).append(n).toString();
    }

    /**
     * Negative numbers come out as two's-complement hex, so -1 appends ffffffff.
     */
    public static String appendHex(int n, StringBuilder builder) {
        builder.append(Integer.toHexString(n));
        return builder.toString();
    }

    public static String appendIoMessage(IOException ex, StringBuilder builder) {
        builder.append(ex.getMessage());
        return builder.toString();
    }

    public static String appendExceptionString(Exception ex, StringBuilder builder) {
        builder.append(ex.toString());
        return builder.toString();
    }

    /**
     * Uses getName, so there is no 'class ' prefix; for example, str 'bad: ' with a String gives
     * 'bad: java.lang.String'.
     */
    public static String prefixWithClassName(Object obj, String str) {
        String name = obj.getClass().getName();
        return str.concat(name);
    }

    public static void addOidAlgorithm(StringBuilder builder, ASN1ObjectIdentifier oid, ConfigurableProvider provider, String className) {
        builder.append(oid);
        String str = builder.toString();
        provider.addAlgorithm(str, className);
    }

    /**
     * Appending a Class uses its toString, which adds 'class ' (or 'interface '): ('x',
     * String.class, '!') gives 'xclass java.lang.String!'.
     */
    public static String concatClassName(String prefix, Class clazz, String suffix) {
        return new StringBuilder(prefix).append(clazz).append(suffix).toString();
    }

    /**
     * The order here is reversed from addOidAlgorithm: className is passed as the key and the
     * built text (builder + prefix + middle) as the value.
     */
    public static void addAlgorithmFromBuilder(String prefix, String middle, String className, StringBuilder builder, ConfigurableProvider provider) {
        builder.append(prefix);
        builder.append(middle);
        String str = builder.toString();
        provider.addAlgorithm(className, str);
    }

    public static String concatStrings(String s1, String s2) {
        return s1 + s2;
    }

    /**
     * Registers the value className+camelAlgorithm under upperAlgorithm, using the three-argument
     * form that also ties in the OID.
     */
    public static void addOidAlgorithmConcat(ConfigurableProvider provider, String className, String camelAlgorithm, String upperAlgorithm, ASN1ObjectIdentifier oid) {
        String value = className + camelAlgorithm;
        provider.addAlgorithm(upperAlgorithm, oid, value);
    }

    public static String concatOid(String prefix, ASN1ObjectIdentifier oid) {
        return new StringBuilder(prefix).append(oid).toString();
    }

    public static String concatParamsClassName(String prefix, CipherParameters params) {
        String name = params.getClass().getName();
        return prefix.concat(name);
    }

    public static String appendKeyClass(Key key, StringBuilder builder, String suffix) {
        builder.append(key.getClass());
        builder.append(suffix);
        return builder.toString();
    }

    public static String appendKeySpecClass(KeySpec keySpec, StringBuilder builder, String suffix) {
        builder.append(keySpec.getClass());
        builder.append(suffix);
        return builder.toString();
    }

    public static String appendSequenceSize(ASN1Sequence seq, StringBuilder builder) {
        builder.append(seq.size());
        return builder.toString();
    }

    public static StringBuilder concatToNewBuilder(String prefix, String suffix) {
        return new StringBuilder().append(prefix).append(suffix);
    }

    /**
     * Does the same registration as addAlgorithmFromBuilder, but returns an empty builder for the
     * next name.
     */
    public static StringBuilder addAlgorithmAndResetBuilder(String prefix, String middle, String className, StringBuilder builder, ConfigurableProvider provider) {
        builder.append(prefix);
        builder.append(middle);
        provider.addAlgorithm(className, builder.toString());
        return new StringBuilder();
    }

    /**
     * The builder text plus prefix becomes the value registered for className with the OID, and a
     * new empty builder is returned.
     */
    public static StringBuilder addOidAlgorithmAndNewBuilder(StringBuilder builder, String prefix, ConfigurableProvider provider, String className, ASN1ObjectIdentifier oid) {
        builder.append(prefix);
        provider.addAlgorithm(className, oid, builder.toString());
        return new StringBuilder();
    }

    public static StringBuilder addOidAlgorithmWithNewBuilder(StringBuilder builder, ASN1ObjectIdentifier oid, ConfigurableProvider provider, String className, String prefix) {
        builder.append(oid);
        provider.addAlgorithm(builder.toString(), className);
        return new StringBuilder().append(prefix);
    }

    public static StringBuilder addAlgorithmAndStartBuilder(ConfigurableProvider provider, String name, String value, String initial) {
        provider.addAlgorithm(name, value);
        return new StringBuilder(initial);
    }

    public static StringBuilder addOidAlgorithmAndStartBuilder(ConfigurableProvider provider, String name, String value, String initial, ASN1ObjectIdentifier oid) {
        provider.addAlgorithm(name, oid, value);
        return new StringBuilder().append(initial);
    }

    /**
     * The octet string goes into vector, yet the returned sequence is built from extras. Vector's
     * contents appear in it only when the caller passes the same vector for both.
     */
    public static DERSequence addToSequence(ASN1EncodableVector vector, ASN1OctetString octetString, ASN1EncodableVector extras) {
        vector.add(octetString);
        return new DERSequence(extras);
    }

    /**
     * Computes field squared, then adds a and b; each step returns a new element.
     */
    public static ECFieldElement squareAndAdd(ECFieldElement field, ECFieldElement a, ECFieldElement b) {
        ECFieldElement fieldElement = field.square();
        return fieldElement.add(a).add(b);
    }
}
