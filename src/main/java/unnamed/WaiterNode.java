package unnamed;

/**
 * One waiting thread in a linked list of waiters.
 */
public final class WaiterNode {
    public volatile WaiterNode next;
    public volatile Thread thread;
}
