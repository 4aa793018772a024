package com.minonia.p2p.callbacks;

/**
 * Raw content the source may answer with; the server serves none.
 */
public class RawContentResult {
}
