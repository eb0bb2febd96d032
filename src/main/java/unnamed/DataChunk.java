package unnamed;

/**
 * Element type of AssetFileLoader.chunks; nothing in the app fills it.
 */
public final class DataChunk {
}
