package com.sylano.unityandroidbluetoothLElib;

public final class R {
  private R() {}
}
