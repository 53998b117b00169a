// Stand-in for the class the RenderScript compiler generates from the scanner's yuv420_888_to_rgb.rs:
// it holds the script's compiled bitcode for 32- and 64-bit devices. The script source is not in
// the tree and RenderScript bitcode is not rebuilt here, so both arrays are empty;
// ScriptC_yuv420_888_to_rgb compiles against it, and creating the script fails the way a device
// without the bitcode would.
package com.melrolix.xworks.docscanner;

public class yuv420_888_to_rgbBitCode {

    public static byte[] getBitCode32() {
        return new byte[0];
    }

    public static byte[] getBitCode64() {
        return new byte[0];
    }
}
