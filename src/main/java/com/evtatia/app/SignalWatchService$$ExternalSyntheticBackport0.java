package com.evtatia.app;

// Shim desugar backports
public final class SignalWatchService$$ExternalSyntheticBackport0 {}
