/*
 * Tests the flow-based passes CodeSinking and ConditionalConstantPropagation, and the
 * loop-membership query of LoopInvariantCodeMotion, on small hand-built control-flow graphs. The
 * tests use shared fields: a TestIr function main with parameters x and flag, its entry block, and
 * an output global out that stores use to give values an observable user. The Loop and blocks
 * helpers lay out blocks, then put the insertion point back where the test continues emitting.
 * Each test builds the graph and runs one pass once. It then checks where instructions ended up,
 * or how terminators and operands were rewritten.
 */
package gg.quavitia.msl.opt

import gg.quavitia.msl.F32
import gg.quavitia.msl.I32
import gg.quavitia.msl.TestIr
import gg.quavitia.msl.f32
import gg.quavitia.msl.i32
import gg.quavitia.msl.ir.Block
import gg.quavitia.msl.ir.ConstantScalar
import gg.quavitia.msl.ir.ConstructKind
import gg.quavitia.msl.ir.GlobalVariable
import gg.quavitia.msl.ir.IrBool
import gg.quavitia.msl.ir.IrPointer
import gg.quavitia.msl.ir.IrVoid
import gg.quavitia.msl.ir.Opcode
import gg.quavitia.msl.ir.Parameter
import gg.quavitia.msl.ir.StorageClass
import gg.quavitia.msl.passes.ControlFlowGraph
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class FlowPassesTest {
    private val x = Parameter("x", F32)
    private val flag = Parameter("flag", IrBool)
    /**
     * An Output global; storing into it gives computed values a use.
     */
    private val out = GlobalVariable("out", StorageClass.Output, F32)
    private val ir = TestIr("main", x, flag)
    private val entry = ir.block("entry")

    /** A loop entered from [from]: header (to branch to body or exit), body, latch back to header, exit. */
    private inner class Loop(from: Block) {
        val header = ir.block("header")
        val body = ir.block("body")
        val latch = ir.block("latch")
        val exit = ir.block("exit")

        // Marks header as a loop construct with exit as its merge and latch as its continue
        // target. Emits the branch from from into header and the back edge from latch, then leaves
        // the insertion point at header so the caller writes the header's conditional branch.
        init {
            header.construct = ConstructKind.Loop
            header.merge = exit
            header.continueTarget = latch
            ir.at(from)
            ir.branch(header)
            ir.at(latch)
            ir.branch(header)
            ir.at(header)
        }
    }

    /**
     * Creates the named blocks in order, then moves the insertion point back to entry so the
     * caller keeps emitting there.
     */
    private fun blocks(vararg names: String): List<Block> = names.map { ir.block(it) }.also { ir.at(entry) }

    @Test
    fun sinkCode() {
        val (left, right, merge) = blocks("left", "right", "merge")
        // Used only in left, so it should move there.
        val sunk = ir.op(Opcode.FMul, F32, x, x)
        // Read by the phi on both incoming edges, so it must stay in entry.
        val shared = ir.op(Opcode.FAdd, F32, x, f32(1))
        ir.condBranch(flag, left, right)
        ir.at(left)
        val user = ir.op(Opcode.FAdd, F32, sunk, f32(1))
        ir.op(Opcode.Store, IrVoid, out, user)
        ir.branch(merge)
        ir.at(right)
        ir.branch(merge)
        ir.at(merge)
        ir.ret(ir.op(Opcode.Phi, F32, shared, shared, targets = listOf(left, right)))

        // run returns true when it moved something.
        assertTrue(CodeSinking.run(ir.function))

        assertSame(left, sunk.block)
        // The multiply is placed directly before its only user.
        assertEquals(left.instructions.indexOf(user) - 1, left.instructions.indexOf(sunk))
        // entry keeps only shared ahead of its terminator.
        assertEquals(listOf(shared), entry.instructions.dropLast(1))
    }

    @Test
    fun noSinkingIntoALoop() {
        // Defined before the loop and used only in the loop body.
        val outside = ir.op(Opcode.FMul, F32, x, x)
        val loop = Loop(entry)
        ir.condBranch(flag, loop.body, loop.exit)
        ir.at(loop.body)
        ir.op(Opcode.Store, IrVoid, out, ir.op(Opcode.FAdd, F32, outside, f32(1)))
        ir.branch(loop.latch)
        ir.at(loop.exit)
        ir.ret()

        // The pass reports no change, and the multiply stays in entry even though the body is its
        // only user.
        assertFalse(CodeSinking.run(ir.function))
        assertSame(entry, outside.block)
    }

    @Test
    fun sinkingRules() {
        val (left, right, merge) = blocks("left", "right", "merge")
        val input = GlobalVariable("in", StorageClass.Input, F32)
        val variable = ir.op(Opcode.Variable, IrPointer(F32, StorageClass.Function))
        // A load from an Input global.
        val readOnly = ir.op(Opcode.Load, F32, input)
        // A load through a function-local variable.
        val private = ir.op(Opcode.Load, F32, variable)
        val intoPhi = ir.op(Opcode.FNeg, F32, x)
        ir.condBranch(flag, left, right)
        ir.at(left)
        val terminator = ir.branch(merge)
        ir.at(right)
        // Both loads are used only in right.
        ir.op(Opcode.Store, IrVoid, out, ir.op(Opcode.FAdd, F32, readOnly, private))
        ir.branch(merge)
        ir.at(merge)
        ir.op(Opcode.Phi, F32, intoPhi, x, targets = listOf(left, right))
        ir.ret()

        CodeSinking.run(ir.function)

        // The load from input storage sinks into right.
        assertSame(right, readOnly.block)
        // The load through the local variable stays in entry, and so does the Variable itself.
        assertSame(entry, private.block)
        assertSame(entry, variable.block)
        // A use in a phi counts in the predecessor it flows in from.
        assertEquals(listOf(intoPhi, terminator), left.instructions)
    }

    @Test
    fun conditionalConstantPropagation() {
        val (taken, merge) = blocks("taken", "merge")
        // Entry heads a selection construct whose merge is merge, so folding its branch must also
        // drop the construct.
        entry.construct = ConstructKind.Selection
        entry.merge = merge
        // A conditional branch on the constant true.
        ir.condBranch(ConstantScalar(IrBool, 1), taken, merge)
        ir.at(taken)
        ir.branch(merge)
        ir.at(merge)
        // The phi's edge from entry goes dead once entry branches straight to taken.
        val phi = ir.op(Opcode.Phi, F32, f32(1.5), x, targets = listOf(taken, entry))
        val store = ir.op(Opcode.Store, IrVoid, out, ir.op(Opcode.FMul, F32, phi, f32(2)))
        // The selector 3 + 4 folds to 7.
        val selector = ir.op(Opcode.IAdd, I32, i32(3), i32(4))
        // These blocks are created outside TestIr, so they are appended to the function's blocks
        // by hand below.
        val (default, three, seven) = listOf("default", "three", "seven").map { Block(it) }
        // The first target is the default; the literals 3 and 7 pair, in order, with the remaining
        // targets three and seven.
        val switch = ir.op(Opcode.Switch, IrVoid, selector, targets = listOf(default, three, seven), literals = intArrayOf(3, 7))
        ir.function.blocks += listOf(default, three, seven)
        for (block in listOf(default, three, seven)) {
            ir.at(block)
            ir.ret()
        }

        assertTrue(ConditionalConstantPropagation.run(ir.function))

        // Entry now ends in an unconditional Branch to taken and no longer heads a construct.
        assertEquals(Opcode.Branch to listOf(taken), entry.terminator!!.opcode to entry.successors)
        assertNull(entry.construct)
        // Only the live edge remains: 1.5 from taken.
        assertEquals(listOf(f32(1.5), taken), phi.operands + phi.targets)
        // The phi's single value 1.5 propagates into the multiply; 1.5 * 2 = 3 replaces the stored
        // operand.
        assertEquals(f32(3), store.operands[1])
        // Selector 7 matches the second literal, so the switch becomes a branch to seven.
        assertEquals(Opcode.Branch to listOf(seven), switch.opcode to switch.targets)
    }

    @Test
    fun propagationRules() {
        // default and one are switch targets, and the loop below is entered from default.
        val (left, right, merge, default, one) = blocks("left", "right", "merge", "default", "one")
        ir.condBranch(flag, left, right)
        ir.at(left)
        ir.branch(merge)
        ir.at(right)
        ir.branch(merge)
        ir.at(merge)
        // Both edges are live with two constants: the phi and its user stay.
        val phi = ir.op(Opcode.Phi, F32, f32(1), f32(2), targets = listOf(left, right))
        val sum = ir.op(Opcode.FAdd, F32, phi, f32(1))
        // A select on a constant takes its false side, whatever the true side holds.
        val select = ir.op(Opcode.Select, F32, ConstantScalar(IrBool, 0), x, f32(2))
        val store = ir.op(Opcode.Store, IrVoid, out, ir.op(Opcode.FNeg, F32, select))
        // Selector 9 matches no literal (the only one is 1), so control goes to default.
        val noCase = ir.op(Opcode.Switch, IrVoid, i32(9), targets = listOf(default, one), literals = intArrayOf(1))
        ir.at(one)
        ir.ret()
        // A loop header keeps its conditional branch, even on a constant.
        val loop = Loop(default)
        ir.condBranch(ConstantScalar(IrBool, 1), loop.body, loop.exit)
        ir.at(loop.body)
        ir.branch(loop.latch)
        ir.at(loop.exit)
        ir.ret(sum)

        ConditionalConstantPropagation.run(ir.function)

        // The phi still feeds the add, which was neither folded nor moved.
        assertSame(phi, sum.operands[0])
        assertTrue(sum in merge.instructions)
        // The select resolves to 2, and FNeg folds that to -2.
        assertEquals(f32(-2), store.operands[1])
        assertEquals(Opcode.Branch to listOf(default), noCase.opcode to noCase.targets)
        // The loop header keeps both its CondBranch and its Loop construct.
        assertEquals(Opcode.CondBranch, loop.header.terminator!!.opcode)
        assertEquals(ConstructKind.Loop, loop.header.construct)
    }

    @Test
    fun loopBlocks() {
        val loop = Loop(entry)
        ir.condBranch(flag, loop.body, loop.exit)
        ir.at(loop.body)
        ir.branch(loop.latch)
        ir.at(loop.exit)
        ir.ret()
        val cfg = ControlFlowGraph(ir.function)

        // Header, body and latch form the loop. exit is reached from the header but is not part of
        // it.
        assertEquals(setOf(loop.header, loop.body, loop.latch), LoopInvariantCodeMotion.loopBlocks(loop.header, cfg))
        // Blocks that do not head a loop give null.
        assertNull(LoopInvariantCodeMotion.loopBlocks(loop.exit, cfg))
        assertNull(LoopInvariantCodeMotion.loopBlocks(entry, cfg))
    }
}
