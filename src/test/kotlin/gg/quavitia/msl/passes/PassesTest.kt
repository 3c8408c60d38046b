/*
 * Tests Inliner, IntrinsicExpansion, PhiSimplification and ControlFlowGraph on functions built
 * with TestIr. The Inliner tests assemble an IrModule whose first function is the fragment entry
 * point main; the helpers are called through Call instructions that carry a callee. The Diamond
 * class supplies a four-block branch-and-merge shape, which the phi and dominator tests extend.
 * After each run, the tests follow operands from a kept store or user to the rewritten
 * instructions, because inlining and simplification replace the values those operands held.
 */
package gg.quavitia.msl.passes

import gg.quavitia.msl.F32
import gg.quavitia.msl.TestIr
import gg.quavitia.msl.f32
import gg.quavitia.msl.ir.EntryPoint
import gg.quavitia.msl.ir.GlobalVariable
import gg.quavitia.msl.ir.Instruction
import gg.quavitia.msl.ir.Intrinsic
import gg.quavitia.msl.ir.IrBool
import gg.quavitia.msl.ir.IrFunction
import gg.quavitia.msl.ir.IrModule
import gg.quavitia.msl.ir.IrPointer
import gg.quavitia.msl.ir.IrVoid
import gg.quavitia.msl.ir.Opcode
import gg.quavitia.msl.ir.Parameter
import gg.quavitia.msl.ir.Stage
import gg.quavitia.msl.ir.StorageClass
import gg.quavitia.msl.ir.Undef
import gg.quavitia.msl.ir.Value
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class PassesTest {
    private val x = Parameter("x", F32)
    private val flag = Parameter("flag", IrBool)
    private val out = GlobalVariable("out", StorageClass.Output, F32)

    /**
     * The entry function goes first, then the helpers. Only the entry is registered as an entry
     * point, with out as its interface.
     */
    private fun module(entry: IrFunction, vararg helpers: IrFunction) = IrModule().apply {
        functions += entry
        functions += helpers
        entryPoints += EntryPoint("main", Stage.Fragment, entry, listOf(out))
    }

    /**
     * Emits a Call of type F32 with the arguments as operands, then sets the callee.
     */
    private fun call(ir: TestIr, callee: IrFunction, vararg arguments: Value) =
        ir.op(Opcode.Call, F32, *arguments).also { it.callee = callee }

    /** `square(p) = p * p`, one return. */
    private fun square(): IrFunction {
        val p = Parameter("p", F32)
        return TestIr("square", p).apply {
            block("entry")
            ret(op(Opcode.FMul, F32, p, p))
        }.function
    }

    @Test
    fun inlineCallsIntoEntryPoints() {
        val square = square()
        val c = Parameter("c", IrBool)
        val a = Parameter("a", F32)
        val b = Parameter("b", F32)
        // pick(c, a, b) returns a from one block or b from another, so inlining it must merge two
        // returns.
        val pick = TestIr("pick", c, a, b).run {
            val entry = block("entry")
            val onTrue = block("t")
            val onFalse = block("f")
            at(entry)
            condBranch(c, onTrue, onFalse)
            at(onTrue)
            ret(a)
            at(onFalse)
            ret(b)
            function
        }
        val main = TestIr("main", x, flag)
        main.block("entry")
        val squared = call(main, square, x)
        // The result of square(x) is passed as pick's second argument, and 1.0 as its third.
        val store = main.op(Opcode.Store, IrVoid, out, call(main, pick, flag, squared, f32(1)))
        main.ret()
        val module = module(main.function, square, pick)

        Inliner.run(module)

        // Only main remains in the module after inlining.
        assertEquals<List<IrFunction>>(listOf(main.function), module.functions)
        assertFalse(Opcode.Call in main.opcodes())
        // pick's two returns became a phi in main, which the store reads.
        val phi = store.operands[1] as Instruction
        assertEquals(Opcode.Phi, phi.opcode)
        val product = phi.operands[0] as Instruction
        // square's body is inlined with p replaced by x.
        assertEquals(Opcode.FMul to listOf<Value>(x, x), product.opcode to product.operands)
        // pick's b is the constant 1.0.
        assertEquals(f32(1), phi.operands[1])
        // Each incoming block branches to the phi's block.
        for (incoming in phi.targets) assertEquals(listOf(phi.block), incoming.successors)
    }

    @Test
    fun inlinerFollowsNestedCallsAndHoistsVariables() {
        val square = square()
        val q = Parameter("q", F32)
        // outer holds its own Variable and calls square, so inlining main's call must also inline
        // the nested call.
        val outer = TestIr("outer", q).apply {
            block("entry")
            op(Opcode.Variable, IrPointer(F32, StorageClass.Function))
            ret(op(Opcode.FAdd, F32, call(this, square, q), f32(1)))
        }.function
        val main = TestIr("main", x)
        main.block("entry")
        val store = main.op(Opcode.Store, IrVoid, out, call(main, outer, x))
        main.ret()

        Inliner.run(module(main.function, outer, square))

        assertFalse(Opcode.Call in main.opcodes())
        // outer's Variable is placed first in main's entry block.
        assertEquals(Opcode.Variable, main.function.entry.instructions[0].opcode)
        val sum = store.operands[1] as Instruction
        assertEquals(Opcode.FAdd, sum.opcode)
        // The add's first operand is square's inlined product x * x.
        assertEquals(listOf<Value>(x, x), (sum.operands[0] as Instruction).operands)
    }

    @Test
    fun expandIntrinsicsTheTargetLacks() {
        val (a, b, c) = listOf("a", "b", "c").map { Parameter(it, F32) }
        val ir = TestIr("main", a, b, c)
        ir.block("entry")
        // Two identical Fma intrinsics; the predicate below picks out native only.
        val fma = ir.op(Opcode.Intrinsic, F32, a, b, c, intrinsic = Intrinsic.Fma)
        val native = ir.op(Opcode.Intrinsic, F32, a, b, c, intrinsic = Intrinsic.Fma)
        val sample = ir.op(Opcode.Intrinsic, F32, a, intrinsic = Intrinsic.TextureSample)
        val user = ir.op(Opcode.FNeg, F32, fma)
        ir.ret()

        // The predicate is true only for native, which stays an intrinsic. fma is expanded, and
        // sample stays even though the predicate is false for it.
        IntrinsicExpansion { _, instruction -> instruction === native }.run(ir.function)

        // user now reads the expansion's add in place of fma.
        val sum = user.operands[0] as Instruction
        assertEquals(Opcode.FAdd, sum.opcode)
        val product = sum.operands[0] as Instruction
        // fma(a, b, c) becomes a * b + c, as a separate FMul and FAdd.
        assertEquals(Opcode.FMul to listOf<Value>(a, b), product.opcode to product.operands)
        assertSame(c, sum.operands[1])
        // The FMul and FAdd take fma's place ahead of native; the dropped last instruction is ret.
        assertEquals(listOf(product, sum, native, sample, user), ir.function.instructions().dropLast(1))
    }

    /** entry branches on flag to left or right, both reach merge. */
    private class Diamond {
        val ir = TestIr("main")
        val entry = ir.block("entry")
        val left = ir.block("left")
        val right = ir.block("right")
        val merge = ir.block("merge")

        /**
         * Wires left and right to merge, then returns the insertion point to entry, where each
         * test emits the conditional branch.
         */
        init {
            ir.at(left)
            ir.branch(merge)
            ir.at(right)
            ir.branch(merge)
            ir.at(entry)
        }
    }

    @Test
    fun simplifyPhis() {
        val d = Diamond()
        // Defined in entry, which dominates merge.
        val v = d.ir.op(Opcode.FMul, F32, x, x)
        d.ir.condBranch(flag, d.left, d.right)
        d.ir.at(d.merge)
        // Both edges bring v, so the phi reduces to v.
        val same = d.ir.op(Opcode.Phi, F32, v, v, targets = listOf(d.left, d.right))
        val undefined = d.ir.op(Opcode.Phi, F32, Undef(F32), targets = listOf(d.left, d.right))
        // The phi now reads itself on the first edge and Undef on the second, so it reduces to
        // Undef.
        undefined.operands.add(0, undefined)
        // Reads same and Undef; once same becomes v, this phi reduces to v as well.
        val chained = d.ir.op(Opcode.Phi, F32, same, Undef(F32), targets = listOf(d.left, d.right))
        val user = d.ir.op(Opcode.FAdd, F32, chained, undefined)
        d.ir.ret(user)

        PhiSimplification.run(d.ir.function)

        assertSame(v, user.operands[0])
        assertIs<Undef>(user.operands[1])
        // All three phis are gone from merge, leaving user and ret.
        assertEquals(listOf(user), d.merge.instructions.dropLast(1))
    }

    @Test
    fun phiKeepsDistinctOrNonDominatingValues() {
        val d = Diamond()
        d.ir.condBranch(flag, d.left, d.right)
        // Placed at the top of left, ahead of its branch; left does not dominate merge.
        val inLeft = Instruction(Opcode.FMul, F32, listOf(x, x)).also { it.block = d.left }
        d.left.instructions.add(0, inLeft)
        d.ir.at(d.merge)
        // Two different values, x and 1.0.
        val distinct = d.ir.op(Opcode.Phi, F32, x, f32(1), targets = listOf(d.left, d.right))
        // inLeft paired with Undef cannot replace the phi, because inLeft does not dominate merge.
        val notDominating = d.ir.op(Opcode.Phi, F32, inLeft, Undef(F32), targets = listOf(d.left, d.right))
        // A phi of the same block arrives on a back edge.
        val previous = d.ir.op(Opcode.Phi, F32, Undef(F32), distinct, targets = listOf(d.left, d.right))
        d.ir.ret(d.ir.op(Opcode.FAdd, F32, distinct, notDominating))

        PhiSimplification.run(d.ir.function)

        // All three phis survive, in their original order.
        assertEquals(listOf(distinct, notDominating, previous), d.merge.phis)
    }

    @Test
    fun dominatorsAndOrderOnADiamondAndALoop() {
        val d = Diamond()
        d.ir.condBranch(flag, d.left, d.right)
        d.ir.at(d.merge)
        // A loop follows the diamond: merge goes to header, header to latch or exit, and latch
        // back to header.
        val header = d.ir.block("header")
        val latch = d.ir.block("latch")
        val exit = d.ir.block("exit")
        d.ir.at(d.merge)
        d.ir.branch(header)
        d.ir.at(header)
        d.ir.condBranch(flag, latch, exit)
        d.ir.at(latch)
        d.ir.branch(header)
        d.ir.at(exit)
        d.ir.ret()

        val cfg = ControlFlowGraph(d.ir.function)

        val order = cfg.reversePostorder
        assertEquals(setOf(d.entry, d.left, d.right, d.merge, header, latch, exit), order.toSet())
        // Reverse postorder lists merge after both arms.
        assertTrue(order.indexOf(d.merge) > maxOf(order.indexOf(d.left), order.indexOf(d.right)))
        assertSame(d.entry, order[0])
        assertNull(cfg.immediateDominator(d.entry))
        // Neither arm alone dominates merge, so its immediate dominator is entry.
        assertSame(d.entry, cfg.immediateDominator(d.merge))
        // exit is reached only through header.
        assertSame(header, cfg.immediateDominator(exit))
        // Dominance is reflexive.
        assertTrue(cfg.dominates(d.merge, d.merge))
        assertTrue(cfg.dominates(d.entry, exit))
        assertFalse(cfg.dominates(d.left, d.merge))
        // latch, the source of the back edge, does not dominate the loop header.
        assertFalse(cfg.dominates(latch, header))
    }
}
