/*
 * Fixed ring buffer of 1000 bytes: push appends behind the last byte, insert puts a block in front
 * of the head, and pop takes from the head.
 */
package de.melledor.vis.lightprotectsolution.googleplay.bluespec.bluespecble;

public class UtilQueue {
    private final int QUEUE_BUFFER_SIZE = 1000;
    private byte[] arrays = new byte[QUEUE_BUFFER_SIZE];
    // Ring buffer: the oldest byte is at head, count bytes follow it.
    private int head=0;
    private int count=0;

    public UtilQueue() {
        clear();
    }

    public void push(byte[] y) {
        if(y == null) return;
        int len = y.length;
        // The whole array is dropped unless it fits.
        if(count + len <= QUEUE_BUFFER_SIZE) {
            for (int i = 0; i < len; i++) {
                arrays[(head + count + i) % QUEUE_BUFFER_SIZE] = y[i];
            }
            count += len;
        }
    }

    public void insert(byte[] y) {
        if(y == null) return;
        int len = y.length;
        // Put before all others; dropped whole unless it fits.
        if(count + len <= QUEUE_BUFFER_SIZE) {
            // head moves back by len and wraps: from head 0, inserting 3 bytes sets head to 997
            // and fills 997 to 999, so the block pops in its own order before everything else.
            head = (head - len + QUEUE_BUFFER_SIZE) % QUEUE_BUFFER_SIZE;
            for (int i = 0; i < len; i++) {
                arrays[(head + i) % QUEUE_BUFFER_SIZE] = y[i];
            }
            count += len;
        }
    }

    public byte pop() {
        // Popping when empty returns 0.
        if (count == 0) return 0;
        byte y = arrays[head];
        head = (head + 1) % QUEUE_BUFFER_SIZE;
        count--;
        return y;
    }

    public boolean isEmpty() {
        return (count==0);
    }
    public void clear() {
        for(int i=0;i<QUEUE_BUFFER_SIZE;i++) arrays[i]=0;
        head=0;
        count=0;
    }
}
