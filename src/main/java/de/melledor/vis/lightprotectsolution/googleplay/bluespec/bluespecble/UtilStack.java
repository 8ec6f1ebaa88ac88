/*
 * Keeps bytes in last-in, first-out order in a fixed 1000-byte buffer, where top is the number of
 * bytes held.
 */
package de.melledor.vis.lightprotectsolution.googleplay.bluespec.bluespecble;

public class UtilStack {
    private final int STACK_BUFFER_SIZE = 1000;
    private byte[] arrays = new byte[STACK_BUFFER_SIZE];
    private int top=0;

    public UtilStack() {
        clear();
    }
    public void push(byte y) {
        // When full, top drops to 999, so the newest byte overwrites the last slot.
        if (top >= STACK_BUFFER_SIZE) top = STACK_BUFFER_SIZE - 1;
        arrays[top] = y;
        top++;
    }

    public void push(byte[] y) {
        if(y == null) return;
        if (top >= STACK_BUFFER_SIZE) top = STACK_BUFFER_SIZE - 1;
        int len = y.length;
        // An array that would reach 1000 bytes is dropped whole, not partly copied.
        if(top + len < STACK_BUFFER_SIZE) {
            for (int i = 0; i < len; i++) {
                arrays[top + i] = y[i];
            }
            top += len;
        }
    }

    public byte pop() {
        top--;
        // Popping when empty keeps top at 0 and returns the byte in slot 0.
        if (top < 0) top = 0;
        return arrays[top];
    }

    public boolean isEmpty() {
        return (top==0);
    }
    public void clear() {
        for(int i=0;i<STACK_BUFFER_SIZE;i++) arrays[i]=0;
        top=0;
    }
}
