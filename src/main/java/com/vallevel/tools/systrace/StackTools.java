package com.vallevel.tools.systrace;

/**
 * Call stacks for trace lines.
 */
public class StackTools
{
    /**
     * The caller of the method that asks, and the frames above it, one per line.
     */
    public static String getCallStack()
    {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        StringBuilder sb = new StringBuilder();
        // 0 is getStackTrace, 1 this method, 2 the method that asks.
        for (int i = 3; i < stack.length; i++)
        {
            sb.append("\n\tat ").append(stack[i]);
        }
        return sb.toString();
    }
}
