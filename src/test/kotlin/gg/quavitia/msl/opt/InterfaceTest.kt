/*
 * Tests the passes and analyses that act on a shader's interface: ExplicitLevelSampling,
 * AtomicImages, InterfaceHints, Uniformity and Purity. Every test emits straight into the entry
 * block of one TestIr function main, alongside an image global at resource 0 and a four-lane
 * uniform at resource 1. The helpers build interface globals with an InterfaceInfo and
 * texture-sample intrinsics. hints runs InterfaceHints for a fragment entry point and returns the
 * core of each message. The expectations compare rewritten operands and flags, retyped globals and
 * values, hint texts, and the answers of the analyses for single values.
 */
package gg.quavitia.msl.opt

import gg.quavitia.msl.F32
import gg.quavitia.msl.TestIr
import gg.quavitia.msl.f32
import gg.quavitia.msl.i32
import gg.quavitia.msl.ir.EntryPoint
import gg.quavitia.msl.ir.GlobalVariable
import gg.quavitia.msl.ir.InterfaceInfo
import gg.quavitia.msl.ir.Intrinsic
import gg.quavitia.msl.ir.IrArray
import gg.quavitia.msl.ir.IrImage
import gg.quavitia.msl.ir.IrModule
import gg.quavitia.msl.ir.IrPointer
import gg.quavitia.msl.ir.IrVector
import gg.quavitia.msl.ir.IrVoid
import gg.quavitia.msl.ir.Opcode
import gg.quavitia.msl.ir.Stage
import gg.quavitia.msl.ir.StorageClass
import gg.quavitia.msl.ir.TextureOperands
import gg.quavitia.msl.ir.Undef
import gg.quavitia.msl.ir.Value
import gg.quavitia.msl.passes.AtomicImages
import gg.quavitia.msl.passes.Uniformity
import gg.quavitia.msl.source.Diagnostics
import gg.quavitia.msl.source.Severity
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class InterfaceTest {
    private val vec4 = IrVector(F32, 4)
    private val ir = TestIr("main").apply { block("entry") }
    private val image = GlobalVariable("tex", StorageClass.Uniform, IrImage(F32), resource = 0)
    private val uniform = GlobalVariable("u", StorageClass.Uniform, vec4, resource = 1)

    /**
     * Builds a four-lane global of the given storage, with an interface name that defaults to the
     * variable name and an optional builtin name.
     */
    private fun global(name: String, storage: StorageClass, interfaceName: String? = name, builtin: String? = null) =
        GlobalVariable(name, storage, vec4, interfaceInfo = InterfaceInfo(interfaceName, builtin))

    /**
     * Emits a TextureSample intrinsic whose first two operands are the image global, followed by
     * the coordinates. flags goes in literal 0 as a TextureOperands mask.
     */
    private fun sample(flags: Int, vararg coordinates: Value) =
        ir.op(Opcode.Intrinsic, vec4, image, image, *coordinates, literals = intArrayOf(flags), intrinsic = Intrinsic.TextureSample)

    @Test
    fun explicitLevelSampling() {
        val input = global("uv", StorageClass.Input)
        // A coordinate loaded from the uniform.
        val plain = sample(0, ir.op(Opcode.Load, vec4, uniform))
        val layered = sample(TextureOperands.ArrayIndex, f32(1), i32(2))
        // A coordinate loaded from an Input global.
        val varying = sample(0, ir.op(Opcode.Load, vec4, input))
        val biased = sample(TextureOperands.Bias, f32(1), f32(2))
        // Keeps the original literals array, to show that the pass installs a new array instead of
        // writing into this one.
        val flags = plain.literals

        assertTrue(ExplicitLevelSampling.run(ir.function))

        // The plain sample keeps its coordinate and gains an explicit level of 0.0 as a new last
        // operand.
        assertEquals(listOf(plain.operands[2], f32(0)), plain.operands.drop(2))
        // With ArrayIndex set, the level 0.0 follows the array index operand.
        assertEquals(listOf(f32(1), i32(2), f32(0)), layered.operands.drop(2))
        // The Lod flag is added to the existing mask. The sample with an input-derived coordinate
        // keeps 0, and the biased one keeps Bias.
        assertEquals(listOf(TextureOperands.Lod, TextureOperands.ArrayIndex + TextureOperands.Lod, 0, TextureOperands.Bias),
            listOf(plain, layered, varying, biased).map { it.literals[0] })
        // Neither of those two samples gained an operand, and the captured original array still
        // holds 0.
        assertEquals(listOf(3, 4, 0), listOf(varying.operands.size, biased.operands.size, flags[0]))
    }

    @Test
    fun atomicImages() {
        val array = GlobalVariable("images", StorageClass.Uniform, IrArray(IrImage(F32), 4, 8))
        val other = GlobalVariable("other", StorageClass.Uniform, IrImage(F32))
        val load = ir.op(Opcode.Load, IrImage(F32), image)
        val chain = ir.op(Opcode.AccessChain, IrPointer(IrImage(F32), StorageClass.Uniform), array, i32(1))
        val element = ir.op(Opcode.Load, IrImage(F32), chain)
        val plain = ir.op(Opcode.Load, IrImage(F32), other)
        // The atomic intrinsics use the loaded image and the loaded array element; other is only
        // loaded.
        for (target in listOf(load, element)) ir.op(Opcode.Intrinsic, F32, target, intrinsic = Intrinsic.TextureAtomic)
        val module = IrModule().apply { functions += ir.function }

        AtomicImages.run(module)

        val atomic = IrImage(F32, atomic = true)
        // The image used atomically, its load and the element load all take the atomic image type;
        // other keeps the plain one.
        assertEquals(listOf(atomic, atomic, atomic, IrImage(F32)), listOf(image.valueType, load.type, element.type, other.valueType))
        // For the array, the element type becomes atomic while the rest of the array type stays
        // the same.
        assertEquals(IrArray(atomic, 4, 8), array.valueType)
        // The access chain's pointer type is retyped to match.
        assertEquals(IrPointer(atomic, StorageClass.Uniform), chain.type)
        // A load of an image that is never used atomically keeps the plain type.
        assertEquals(IrImage(F32), plain.type)
    }

    /**
     * Ends the function with a return, runs InterfaceHints for a fragment entry point, and checks
     * that every message is a performance hint. Keeps only the text after the entry-point prefix,
     * up to the first semicolon.
     */
    private fun hints(vararg interfaceVariables: GlobalVariable): List<String> {
        ir.ret()
        val diagnostics = Diagnostics()
        InterfaceHints.report(EntryPoint("main", Stage.Fragment, ir.function, interfaceVariables.toList()), diagnostics)
        assertTrue(diagnostics.messages.all { it.severity == Severity.PerformanceHint })
        return diagnostics.messages.map { it.message.substringAfter("fragment function 'main': ").substringBefore(";") }
    }

    @Test
    fun interfaceHints() {
        val unread = global("unread", StorageClass.Input)
        val (unwritten, constant) = listOf("unwritten", "constant").map { global(it, StorageClass.Output) }
        val lanesIn = global("lanes", StorageClass.Input, interfaceName = "")
        // Loaded, but the loaded value has no user.
        ir.op(Opcode.Load, vec4, unread)
        val vector = ir.op(Opcode.Load, vec4, lanesIn)
        // Reads lane 2 of lanes.
        ir.op(Opcode.CompositeExtract, F32, vector, literals = intArrayOf(2))
        // Literal 0 reads lane 0 of the first operand. 6 is lane 6 - 4 = 2 of the second operand,
        // which is also lanes.
        ir.op(Opcode.VectorShuffle, vec4, vector, vector, literals = intArrayOf(0, 6))
        // The first operand has two lanes, so literal 3 is lane 3 - 2 = 1 of lanes. Lanes 0, 1 and
        // 2 read in all give .xyz.
        ir.op(Opcode.VectorShuffle, vec4, Undef(IrVector(F32, 2)), vector, literals = intArrayOf(3))
        // The only write stores the constant 0.5.
        ir.op(Opcode.Store, IrVoid, constant, f32(0.5))
        var value: Value = ir.op(Opcode.Load, vec4, uniform)
        // Four multiplies whose inputs trace back only to the uniform load.
        repeat(4) { value = ir.op(Opcode.FMul, vec4, value, value) }
        // A bound resource that no instruction references.
        val unused = GlobalVariable("unusedBuffer", StorageClass.Uniform, vec4, resource = 2)

        assertEquals(
            listOf(
                "4 operations depend only on constant buffer data",
                "input 'unread' is never read",
                "only components .xyz of input 'lanes' (4 components) are read",
                "output 'unwritten' is never written",
                "output 'constant' is always 0.5",
                "resource 'unusedBuffer' is bound but never used",
            ),
            hints(unread, lanesIn, unwritten, constant, uniform, unused),
        )
    }

    @Test
    fun interfaceHintsStaySilentWhenUnsure() {
        // A builtin input is not reported, even though it is never read.
        val builtin = global("position", StorageClass.Input, builtin = "position")
        val summed = global("summed", StorageClass.Input)
        val chained = global("chained", StorageClass.Input)
        val piecewise = global("piecewise", StorageClass.Output)
        // The whole vector flows into an add, so there is no lane-use hint.
        ir.op(Opcode.FAdd, vec4, ir.op(Opcode.Load, vec4, summed), f32(1))
        // Reading element 1 through an access chain counts as reading .y only.
        ir.op(Opcode.FNeg, F32, ir.op(Opcode.Load, F32, ir.op(Opcode.AccessChain, IrPointer(F32, StorageClass.Input), chained, i32(1))))
        // A write through an access chain counts as writing the output.
        ir.op(Opcode.Store, IrVoid, ir.op(Opcode.AccessChain, IrPointer(F32, StorageClass.Output), piecewise, i32(0)), f32(1))
        var value: Value = ir.op(Opcode.Load, vec4, uniform)
        // Three multiplies over uniform data raise no hint, while the four in interfaceHints do.
        repeat(3) { value = ir.op(Opcode.FMul, vec4, value, value) }

        // Only the chained input yields a message.
        assertEquals(listOf("only components .y of input 'chained' (4 components) are read"), hints(builtin, summed, chained, piecewise, uniform))
    }

    @Test
    fun uniformityAndPurity() {
        val input = global("in", StorageClass.Input)
        val variable = ir.op(Opcode.Variable, IrPointer(vec4, StorageClass.Function))
        // Loaded from PushConstant storage, then negated.
        val pushed = ir.op(Opcode.FNeg, vec4, ir.op(Opcode.Load, vec4, GlobalVariable("push", StorageClass.PushConstant, vec4)))
        // A CompositeExtract over an input load.
        val lane = ir.op(Opcode.CompositeExtract, F32, ir.op(Opcode.Load, vec4, input))
        // An access chain into the uniform, indexed by the input-derived lane.
        val chain = ir.op(Opcode.AccessChain, IrPointer(F32, StorageClass.Uniform), uniform, lane)
        // A phi whose two operands are both pushed.
        val phi = ir.op(Opcode.Phi, vec4, pushed, pushed)
        val uniformity = Uniformity(ir.function)

        // Only the push-constant value is uniform; the input lane, the chain it indexes and the
        // phi are not.
        assertEquals(listOf(true, false, false, false), listOf(pushed, lane, chain, phi).map { uniformity.isUniform(it) })
        // rootStorage walks the chain back to the uniform global and gives its storage class. A
        // function Variable gives null.
        assertEquals(listOf(StorageClass.Uniform, null), listOf(Purity.rootStorage(chain), Purity.rootStorage(variable)))
        // An input counts as read-only; an output does not.
        assertEquals(listOf(true, false), listOf(input, global("o", StorageClass.Output)).map { Purity.isReadOnly(it) })
        // The extract costs 0 and the negate costs 1.
        assertEquals(listOf(0, 1), listOf(lane, pushed).map { Purity.cost(it) })
    }
}
