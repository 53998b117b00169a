/*
 * Binds the RenderScript script "rotate" to Java. Three unsigned 32-bit globals (image width,
 * image height, target rotation) and one allocation global, frame, are written through
 * synchronized setters. Each setter pushes the value into the script first and then caches it for
 * the matching getter. forEach_rotate checks that both allocations hold four unsigned bytes per
 * cell and have identical shapes, then launches kernel slot 1. Globals set before a launch are the
 * values the script sees at that launch.
 */
package com.melrolix.xworks.docscanner;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;
import android.renderscript.Type;

public class ScriptC_rotate extends ScriptC {
    private static final String __rs_resource_name = "rotate";
    private  Element __ALLOCATION;
    private  Element __U32;
    private  Element __U8_4;
    private static final int mExportForEachIdx_rotate = 1;
    /**
     * Slot indices must match the order of globals in the script: width 0, height 1, target
     * rotation 2, frame 3. A wrong index writes a different global.
     */
    private static final int mExportVarIdx_frame = 3;
    /**
     * Returns the cached Java reference, not a value read back from the script. It is null until
     * set_frame is called.
     */
    public Allocation get_frame() {
        return mExportVar_frame;
    }

    public synchronized void set_frame(Allocation v) {
        setVar(mExportVarIdx_frame, v);
        mExportVar_frame = v;
    }

    public FieldID getFieldID_frame() {
        return createFieldID(mExportVarIdx_frame, null);
    }

    private Allocation mExportVar_frame;

    private static final int mExportVarIdx_imageHeight = 1;
    public long get_imageHeight() {
        return mExportVar_imageHeight;
    }

    /**
     * Packs v as four bytes into the shared packer and writes it to slot 1. The cache is updated
     * only after setVar returns, so the getter reports the last value sent.
     */
    public synchronized void set_imageHeight(long v) {
        if (__rs_fp_U32 != null) {
            __rs_fp_U32.reset();
        } else {
            __rs_fp_U32 = new FieldPacker(4);
        }
        __rs_fp_U32.addU32(v);
        setVar(mExportVarIdx_imageHeight, __rs_fp_U32);
        mExportVar_imageHeight = v;
    }

    public FieldID getFieldID_imageHeight() {
        return createFieldID(mExportVarIdx_imageHeight, null);
    }

    private long mExportVar_imageHeight;

    private static final int mExportVarIdx_imageWidth = 0;
    public long get_imageWidth() {
        return mExportVar_imageWidth;
    }

    public synchronized void set_imageWidth(long v) {
        if (__rs_fp_U32 != null) {
            __rs_fp_U32.reset();
        } else {
            __rs_fp_U32 = new FieldPacker(4);
        }
        __rs_fp_U32.addU32(v);
        setVar(mExportVarIdx_imageWidth, __rs_fp_U32);
        mExportVar_imageWidth = v;
    }

    public FieldID getFieldID_imageWidth() {
        return createFieldID(mExportVarIdx_imageWidth, null);
    }

    private long mExportVar_imageWidth;

    private static final int mExportVarIdx_targetRotation = 2;
    public long get_targetRotation() {
        return mExportVar_targetRotation;
    }

    public synchronized void set_targetRotation(long v) {
        if (__rs_fp_U32 != null) {
            __rs_fp_U32.reset();
        } else {
            __rs_fp_U32 = new FieldPacker(4);
        }
        __rs_fp_U32.addU32(v);
        setVar(mExportVarIdx_targetRotation, __rs_fp_U32);
        mExportVar_targetRotation = v;
    }

    public FieldID getFieldID_targetRotation() {
        return createFieldID(mExportVarIdx_targetRotation, null);
    }

    private long mExportVar_targetRotation;

    /**
     * Created lazily on the first unsigned 32-bit set and reused by all three such setters. Reset
     * rewinds it before each use, and the setters synchronize on this object so two threads cannot
     * fill it at once.
     */
    private FieldPacker __rs_fp_U32;
    private FieldPacker __rs_fp_ALLOCATION;
    public Script.KernelID getKernelID_rotate() {
        return createKernelID(mExportForEachIdx_rotate, 59, null, null);
    }


    public void forEach_rotate(Allocation ain, Allocation aout) {
        forEach_rotate(ain, aout, null);
    }

    /**
     * @param ain input allocation passed to the kernel
     * @param aout output allocation passed to the kernel
     * @param opt an optional LaunchOption specifying a subset of the output to
     *           work on.
     */
    public void forEach_rotate(Allocation ain, Allocation aout, Script.LaunchOptions opt) {
        if (!ain.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        if (!aout.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        Type ain_type = ain.getType();
        Type aout_type = aout.getType();
        // All six shape properties must match, so a 640x480 input with a 480x640 output throws
        // here.
        if ((ain_type.getCount() != aout_type.getCount())
            || (ain_type.getX() != aout_type.getX())
            || (ain_type.getY() != aout_type.getY())
            || (ain_type.getZ() != aout_type.getZ())
            || (ain_type.hasFaces() != aout_type.hasFaces())
            || (ain_type.hasMipmaps() != aout_type.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }
        forEach(mExportForEachIdx_rotate, ain, aout, null, opt);
    }

    public ScriptC_rotate(RenderScript rs) {
        super(rs, __rs_resource_name, rotateBitCode.getBitCode32(), rotateBitCode.getBitCode64());
        __U32 = Element.U32(rs);
        __ALLOCATION = Element.ALLOCATION(rs);
        __U8_4 = Element.U8_4(rs);
    }
}
