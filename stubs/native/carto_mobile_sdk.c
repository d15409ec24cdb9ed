/* Stand-in for the map SDK's native library libcarto_mobile_sdk.so, which exists only for Android
   devices. NeshanApplication loads it with System.loadLibrary("carto_mobile_sdk"); the Java stand-in
   of the SDK in stubs/com/rallevia does its work in Java, so this library holds no code. */
int carto_mobile_sdk_stub_loaded = 1;
