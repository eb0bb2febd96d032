/*
 * Appends each accepted code point to the shared builder. It drops code points at or above
 * U+1F000, surrogates, OTHER_SYMBOL characters, U+FE0F, U+200D and U+20E3, so keycap 1 reduces to
 * 1.
 */
package unnamed;

import java.util.function.IntConsumer;

public final class EmojiFilter implements IntConsumer {
    public final StringBuilder builder;
    public EmojiFilter(StringBuilder builder) {
        this.builder = builder;
    }

    @Override
    public final void accept(int cp) {
        int type = Character.getType(cp);
        if (cp < 0x1F000 && type != Character.SURROGATE && type != Character.OTHER_SYMBOL
                && cp != 0xFE0F && cp != 0x200D && cp != 0x20E3) builder.appendCodePoint(cp);
    }
}
