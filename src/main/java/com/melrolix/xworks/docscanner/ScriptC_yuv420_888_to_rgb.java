/*
 * Binds the RenderScript script "yuv420_888_to_rgb" to Java. Five unsigned 32-bit globals (width,
 * height, chroma pixel and row strides, target rotation) and three allocation globals for the Y, U
 * and V planes are written through synchronized setters. Each setter pushes the value to the
 * script before caching it for its getter. forEach_convert_rgba launches kernel slot 1 with no
 * input allocation. The plane allocations therefore reach the script through their setters, not as
 * a launch argument, and must be set beforehand. The output allocation alone fixes the launch
 * shape.
 */
package com.melrolix.xworks.docscanner;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class ScriptC_yuv420_888_to_rgb extends ScriptC
{
    private static final String __rs_resource_name = "yuv420_888_to_rgb";
    /**
     * Loads the script from its 32- or 64-bit bitcode and builds element handles in this context.
     * __U8_4 is needed by the output check in forEach_convert_rgba.
     */
    public ScriptC_yuv420_888_to_rgb(android.renderscript.RenderScript rs)
    {
        super(rs, __rs_resource_name, yuv420_888_to_rgbBitCode.getBitCode32(), yuv420_888_to_rgbBitCode.getBitCode64());
        __U32 = android.renderscript.Element.U32(rs);
        __U8_4 = android.renderscript.Element.U8_4(rs);
        __ALLOCATION = android.renderscript.Element.ALLOCATION(rs);
    }

    private android.renderscript.Element __U32;
    private android.renderscript.Element __ALLOCATION;
    private android.renderscript.Element __U8_4;

    /**
     * Slot indices must match the script's global order: width 0, height 1, uvPixelStride 2,
     * uvRowStride 3, targetRotation 4, ypsIn 5, uIn 6, vIn 7. Only these values matter, not the
     * order of the Java declarations.
     */
    private final static int mExportVarIdx_imageHeight = 1;
    private long mExportVar_imageHeight;
    public long get_imageHeight()
    {
        return mExportVar_imageHeight;
    }
    /**
     * Reuses the shared 4-byte packer: reset rewinds it, addU32 encodes v as an unsigned 32-bit
     * value, and setVar sends it to slot 1 before the cache is updated.
     */
    public synchronized void set_imageHeight(long v)
    {
        if (__rs_fp_U32 != null) {
            __rs_fp_U32.reset();
        } else {
            __rs_fp_U32 = new android.renderscript.FieldPacker(4);
        }
        __rs_fp_U32.addU32(v);
        setVar(mExportVarIdx_imageHeight, __rs_fp_U32);
        mExportVar_imageHeight = v;
    }
    public android.renderscript.Script.FieldID getFieldID_imageHeight()
    {
        return createFieldID(mExportVarIdx_imageHeight, null);
    }

    private final static int mExportVarIdx_imageWidth = 0;
    private long mExportVar_imageWidth;
    public long get_imageWidth()
    {
        return mExportVar_imageWidth;
    }
    public synchronized void set_imageWidth(long v)
    {
        if (__rs_fp_U32 != null) {
            __rs_fp_U32.reset();
        } else {
            __rs_fp_U32 = new android.renderscript.FieldPacker(4);
        }
        __rs_fp_U32.addU32(v);
        setVar(mExportVarIdx_imageWidth, __rs_fp_U32);
        mExportVar_imageWidth = v;
    }
    public android.renderscript.Script.FieldID getFieldID_imageWidth()
    {
        return createFieldID(mExportVarIdx_imageWidth, null);
    }

    private final static int mExportVarIdx_targetRotation = 4;
    private long mExportVar_targetRotation;
    public long get_targetRotation()
    {
        return mExportVar_targetRotation;
    }
    public synchronized void set_targetRotation(long v)
    {
        if (__rs_fp_U32 != null) {
            __rs_fp_U32.reset();
        } else {
            __rs_fp_U32 = new android.renderscript.FieldPacker(4);
        }
        __rs_fp_U32.addU32(v);
        setVar(mExportVarIdx_targetRotation, __rs_fp_U32);
        mExportVar_targetRotation = v;
    }
    public android.renderscript.Script.FieldID getFieldID_targetRotation()
    {
        return createFieldID(mExportVarIdx_targetRotation, null);
    }

    private final static int mExportVarIdx_ypsIn = 5;
    private Allocation mExportVar_ypsIn;
    public Allocation get_ypsIn()
    {
        return mExportVar_ypsIn;
    }
    /**
     * Binds the allocation to slot 5 directly, without a packer. The getter returns the cached
     * reference, which is null until this is called.
     */
    public synchronized void set_ypsIn(Allocation v)
    {
        setVar(mExportVarIdx_ypsIn, v);
        mExportVar_ypsIn = v;
    }
    public android.renderscript.Script.FieldID getFieldID_ypsIn()
    {
        return createFieldID(mExportVarIdx_ypsIn, null);
    }

    private final static int mExportVarIdx_uIn = 6;
    private Allocation mExportVar_uIn;
    public Allocation get_uIn()
    {
        return mExportVar_uIn;
    }
    public synchronized void set_uIn(Allocation v)
    {
        setVar(mExportVarIdx_uIn, v);
        mExportVar_uIn = v;
    }
    public android.renderscript.Script.FieldID getFieldID_uIn()
    {
        return createFieldID(mExportVarIdx_uIn, null);
    }

    private final static int mExportVarIdx_vIn = 7;
    private Allocation mExportVar_vIn;
    public Allocation get_vIn()
    {
        return mExportVar_vIn;
    }
    public synchronized void set_vIn(Allocation v)
    {
        setVar(mExportVarIdx_vIn, v);
        mExportVar_vIn = v;
    }
    public android.renderscript.Script.FieldID getFieldID_vIn()
    {
        return createFieldID(mExportVarIdx_vIn, null);
    }

    private final static int mExportVarIdx_uvPixelStride = 2;
    private long mExportVar_uvPixelStride;
    public long get_uvPixelStride()
    {
        return mExportVar_uvPixelStride;
    }
    /**
     * Same packing path as set_imageHeight, written to slot 2.
     */
    public synchronized void set_uvPixelStride(long v)
    {
        if (__rs_fp_U32 != null) {
            __rs_fp_U32.reset();
        } else {
            __rs_fp_U32 = new android.renderscript.FieldPacker(4);
        }
        __rs_fp_U32.addU32(v);
        setVar(mExportVarIdx_uvPixelStride, __rs_fp_U32);
        mExportVar_uvPixelStride = v;
    }
    public android.renderscript.Script.FieldID getFieldID_uvPixelStride()
    {
        return createFieldID(mExportVarIdx_uvPixelStride, null);
    }

    private final static int mExportVarIdx_uvRowStride = 3;
    private long mExportVar_uvRowStride;
    public long get_uvRowStride()
    {
        return mExportVar_uvRowStride;
    }
    public synchronized void set_uvRowStride(long v)
    {
        if (__rs_fp_U32 != null) {
            __rs_fp_U32.reset();
        } else {
            __rs_fp_U32 = new android.renderscript.FieldPacker(4);
        }
        __rs_fp_U32.addU32(v);
        setVar(mExportVarIdx_uvRowStride, __rs_fp_U32);
        mExportVar_uvRowStride = v;
    }
    public android.renderscript.Script.FieldID getFieldID_uvRowStride()
    {
        return createFieldID(mExportVarIdx_uvRowStride, null);
    }

    /**
     * Lazily created on the first unsigned 32-bit set and shared by all five such setters. Because
     * every setter is synchronized on this instance, one setter cannot reset the packer while
     * another is filling it.
     */
    private android.renderscript.FieldPacker __rs_fp_U32;
    private android.renderscript.FieldPacker __rs_fp_ALLOCATION;
    /**
     * Kernel slot 1 is the only launchable entry exposed here. getKernelID_convert_rgba wraps it
     * for use in script groups.
     */
    private final static int mExportForEachIdx_convert_rgba = 1;
    public android.renderscript.Script.KernelID getKernelID_convert_rgba()
    {
        return createKernelID(mExportForEachIdx_convert_rgba, 58, null, null);
    }

    /**
     * Launches over the whole output allocation by passing null launch options.
     */
    public void forEach_convert_rgba(android.renderscript.Allocation aout)
    {
        forEach_convert_rgba(aout, null);
    }
    /**
     * sc may restrict the launch to a subset of the output cells; null covers all of them.
     */
    public void forEach_convert_rgba(android.renderscript.Allocation aout, android.renderscript.Script.LaunchOptions sc)
    {
        // Only the output element type is checked. With no input allocation there is no shape to
        // compare, so a U8_4 output of any size passes.
        if (!aout.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // Null input and null user data: the output allocation alone defines the cells the kernel
        // runs over.
        forEach(mExportForEachIdx_convert_rgba, (android.renderscript.Allocation) null, aout, (FieldPacker) null, sc);
    }
}
