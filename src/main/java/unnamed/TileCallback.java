package unnamed;

import java.util.function.Consumer;

import it.evmedex.turnigrgpg.MainActivity;

/**
 * Result of StatusBarManager.requestAddTileService, handed to the page as the "tile" quick event.
 */
public final class TileCallback implements Consumer<Integer> {
    @Override
    public final void accept(Integer result) {
        MainActivity.dispatchQuickEvent("tile", "{\"result\":" + result + "}");
    }
}
