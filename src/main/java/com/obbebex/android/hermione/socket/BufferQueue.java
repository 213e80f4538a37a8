package com.obbebex.android.hermione.socket;

// Only declared as a field type in ScanDataSendTask; it holds nothing.
public class BufferQueue {
}
