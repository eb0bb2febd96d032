package unnamed;

import java.util.ArrayList;

/**
 * A CERTIFICATE_EXTENSIONS sequence whose only allowed child is DISCRETIONARY_DATA_TEMPLATE.
 */
public final class DiscretionaryDataSequence extends TlvSequence {
    public final ArrayList entries;

    public final TagType fieldType;

    public DiscretionaryDataSequence() {
        super(TagType.CERTIFICATE_EXTENSIONS);
        this.entries = new ArrayList();
        this.fieldType = TagType.DISCRETIONARY_DATA_TEMPLATE;
    }

    @Override
    public final TagType[] getAllowedFields() {
        return new TagType[]{TagType.DISCRETIONARY_DATA_TEMPLATE};
    }

    @Override
    public final void addSubfield(TlvObject field) throws TlvException {
        // A null field is ignored, not rejected.
        if (field == null) {
            return;
        }
        if (fieldType != field.type) {
            throw new TlvException("Field " + field.type + " not allowed in " + DiscretionaryDataSequence.class.getName());
        }
        // The back-link is set before the child is stored.
        field.parent = this;
        entries.add(field);
    }

    @Override
    public final ArrayList getSubfields() {
        // Returns a copy, so editing it leaves entries unchanged.
        return new ArrayList(entries);
    }


}
