package com.evtatia.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(SignalWatchPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
