package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Written as tag, length, then value bytes. Subclasses supply the value bytes and the label.
 */
public abstract class TaggedRecord extends EncodedNode {
    public TaggedRecord(CertificateType type) {
        super(type);
    }

    public abstract byte[] getEncoded();

    @Override
    public final String describe(String prefix) {
        String containerName = super.describe(prefix);
        String label = getLabel();
        return (new StringBuffer()).append(containerName).append(label).toString();
    }

    // Writes tag, length and encoded value; returns the number of bytes written
    @Override
    public final int write(DataOutputStream o) throws IOException {
        // DataOutputStream.size counts every byte written so far. For example, a 1-byte tag, a
        // 1-byte length and 5 value bytes return 7.
        int startSize = o.size();

        byte[] encoding = EncodedNode.encodeTag(Integer.valueOf(type.code));
        o.write(encoding);

        // getEncoded is called once so the written length always matches the value bytes.
        byte[] encoded = this.getEncoded();
        byte[] length = EncodedNode.encodeLength(encoded.length);
        o.write(length);
        o.write(encoded);

        return o.size() - startSize;
    }

    public abstract String getLabel();
}
