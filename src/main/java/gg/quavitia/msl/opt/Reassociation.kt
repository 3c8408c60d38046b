package gg.quavitia.msl.opt

import gg.quavitia.msl.ir.ConstantScalar
import gg.quavitia.msl.ir.Constants
import gg.quavitia.msl.ir.Instruction
import gg.quavitia.msl.ir.IrBuilder
import gg.quavitia.msl.ir.IrConstant
import gg.quavitia.msl.ir.IrFloat
import gg.quavitia.msl.ir.IrFunction
import gg.quavitia.msl.ir.IrInt
import gg.quavitia.msl.ir.IrScalar
import gg.quavitia.msl.ir.IrType
import gg.quavitia.msl.ir.Opcode
import gg.quavitia.msl.ir.Value
import gg.quavitia.msl.passes.Uses

/**
 * Reassociation inside pure `Add`/`Mul`/bitwise trees.
 *
 * A tree is grouped per `(operator, type)`: `fadd`/`fsub` siblings share `FAdd`, `iadd`/`isub`
 * share `IAdd`, and each of `fmul`/`imul`/`and`/`or`/`xor` is its own group; 64-bit float add/multiply
 * nodes are never grouped. A node joins a tree only when it matches its parent's group and has a single
 * use. Within a tree the leaves are combined by the rules below and the reduced expression is rebuilt
 * as a left-associated chain.
 *
 * Like terms of an add group are summed into one coefficient (`x + x -> x * 2`, `x*3 + x*2 -> x*5`),
 * constant siblings are folded into one (`1 + x + 2 + 3 -> x + 6`), repeated `and`/`or` leaves are
 * dropped and paired `xor` leaves cancel.
 *
 * Every reduced leaf set is rebuilt via [rebuild]; the rewritten root replaces the original root's uses.
 */
public object Reassociation {
    /**
     * Reassociate every tree rooted at a pure `Add`/`Mul`/bitwise node whose single user (if any) is not
     * part of the same tree. Each new expression is built immediately before the root it replaces (so its
     * operands dominate it).
     */
    public fun run(function: IrFunction): Boolean {
        val uses = Uses(function)
        val builder = IrBuilder(function)
        val replacements = HashMap<Instruction, Value>()
        for (block in function.blocks) {
            // Iterates a copy of the list, so expressions the builder places before a root do not
            // disturb the scan.
            for (instruction in block.instructions.toList()) {
                val opcode = kindOf(instruction) ?: continue
                val parent = uses.of(instruction).singleOrNull() as? Instruction
                // A node whose only user is an instruction of the same group and type will be
                // absorbed into that user's tree, so it is skipped here and handled when the scan
                // reaches the tree's root.
                if (parent != null && kindOf(parent) == opcode && parent.type == instruction.type) continue
                val terms = ArrayList<Term>()
                flatten(instruction, opcode, instruction.type, negative = false, uses, terms, isRoot = true)
                val reduced = reduce(opcode, instruction.type, terms, uses) ?: continue
                builder.positionBefore(instruction)
                val rebuilt = rebuild(builder, opcode, instruction.type, reduced)
                replacements[instruction] = rebuilt
            }
        }
        // false means the function was left unchanged.
        if (replacements.isEmpty()) return false
        // Replacements are applied only after the whole scan, so the use counts computed once
        // above stay accurate while trees are flattened.
        IrRewriter.replace(function, replacements)
        return true
    }

    /**
     * The operator group of [instruction], or `null` when it is not a reassociable `Add`/`Mul`/bitwise
     * node. `fadd`/`fsub` (never over a 64-bit float) and `iadd`/`isub` belong to `FAdd`/`IAdd`
     * respectively; the pure bitwise/multiply opcodes are their own group.
     */
    private fun kindOf(instruction: Instruction): Opcode? {
        return when (instruction.opcode) {
            Opcode.FAdd, Opcode.FSub ->
                if ((instruction.type.scalar as? IrFloat)?.bits == 64) null else Opcode.FAdd

            Opcode.IAdd, Opcode.ISub -> Opcode.IAdd
            Opcode.FMul -> if ((instruction.type.scalar as? IrFloat)?.bits == 64) null else Opcode.FMul
            Opcode.IMul, Opcode.And, Opcode.Or, Opcode.Xor -> instruction.opcode
            else -> null
        }
    }

    /**
     * Flatten the `(opcode, type)` tree at [value] into [terms]. A node is absorbed when it matches the
     * group and has a single use (or is the tree root); anything else becomes a leaf with [negative]
     * propagated through `sub`/`neg`.
     */
    private fun flatten(
        value: Value,
        opcode: Opcode,
        type: IrType,
        negative: Boolean,
        uses: Uses,
        terms: MutableList<Term>,
        isRoot: Boolean,
    ) {
        val node = value as? Instruction
        val absorb =
            node != null && kindOf(node) == opcode && node.type == type && (isRoot || uses.of(node).size == 1)
        if (!absorb) {
            // A single-use float `neg` leaf joins a float-add tree as a subtraction of its operand
            // (mirroring how `fsub` propagates negation).
            if (opcode == Opcode.FAdd && node?.opcode == Opcode.FNeg && node.type == type && uses.of(node).size == 1) {
                terms.add(Term(node.operands[0], !negative))
                return
            }
            terms.add(Term(value, negative))
            return
        }
        val subtracts = node.opcode == Opcode.FSub || node.opcode == Opcode.ISub
        flatten(node.operands[0], opcode, type, negative, uses, terms, isRoot = false)
        // Only the right operand of a subtraction flips sign: `a - (b - c)` flattens to `+a, -b,
        // +c`.
        flatten(node.operands[1], opcode, type, if (subtracts) !negative else negative, uses, terms, isRoot = false)
    }

    /**
     * Apply the reassociation/folding rules to the flattened [terms], returning the reduced leaves when
     * a rule actually changed something (`null` otherwise so the caller leaves the tree untouched).
     */
    private fun reduce(opcode: Opcode, type: IrType, terms: List<Term>, uses: Uses): List<Term>? {
        var changed = false
        val constants = terms.filter { it.value is IrConstant && ConstantFolding.isFoldable(it.value) }
        val rest = terms.filter { it !in constants }.toMutableList()
        // Two or more constants always count as a change because they fold into one; a single
        // constant on its own does not.
        if (constants.size > 1) changed = true
        when (opcode) {
            Opcode.FAdd, Opcode.IAdd -> {
                val grouped = combine(opcode, type, rest, uses)
                if (grouped != null) {
                    rest.clear()
                    rest.addAll(grouped)
                    changed = true
                }
            }
            Opcode.And, Opcode.Or -> {
                // `x op x = x`: drop a repeated leaf.
                val distinct = rest.distinctBy { it.value }
                if (distinct.size != rest.size) changed = true
                rest.clear()
                rest.addAll(distinct)
            }
            Opcode.Xor -> {
                // `x xor x = 0`: cancel paired leaves.
                val seen = ArrayList<Term>()
                var cancelled = false
                for (term in rest) {
                    // Leaves match by reference and pairs cancel one at a time, so `x ^ x ^ x`
                    // leaves one `x`.
                    val match = seen.indexOfFirst { it.value === term.value }
                    if (match >= 0) {
                        seen.removeAt(match)
                        cancelled = true
                    } else {
                        seen.add(term)
                    }
                }
                if (cancelled) changed = true
                rest.clear()
                rest.addAll(seen)
            }
            else -> {}
        }
        if (!changed) return null
        // Fold all constant siblings into one (negating subtracted constants) and drop a fold that is the
        // group's identity.
        var folded: IrConstant? = null
        for (term in constants) {
            // A subtracted constant is negated by folding before it joins the sum; if any fold
            // fails, the whole tree is left unchanged.
            val element = if (term.negative) fold(negation(opcode), type, listOf(term.value)) ?: return null else term.value as IrConstant
            folded = if (folded == null) element else fold(opcode, type, listOf(folded, element)) ?: return null
        }
        val result = rest.toMutableList()
        // e.g. `1 + x + 2 - 3` folds its constants to 0, the identity, which is dropped, leaving
        // `x`.
        if (folded != null && !isIdentity(opcode, folded)) result.add(Term(folded, negative = false))
        // An absorbing constant (`* 0`, `and … 0`) annihilates the whole operand list.
        if (folded != null && isAbsorbing(opcode, folded)) return listOf(Term(folded, negative = false))
        return result
    }

    /**
     * Combine leaves that pair a common operand: bare `t` alongside a single-use coefficient product
     * `t * c` (or `c * t`), summing the signed coefficients. Returns the regrouped leaves, or `null`
     * when no two leaves share their core.
     */
    private fun combine(opcode: Opcode, type: IrType, terms: List<Term>, uses: Uses): List<Term>? {
        // Only scalar types merge like terms; non-scalar add trees keep their leaves apart.
        val scalar = type as? IrScalar ?: return null
        val product = if (opcode == Opcode.FAdd) Opcode.FMul else Opcode.IMul
        class Info(val leaf: Term, val core: Value, val coeff: ConstantScalar?)
        val infos = terms.map { term ->
            val prod = term.value as? Instruction
            // The product must have a single use because it disappears from the rebuilt
            // expression; a shared product stays a plain leaf.
            if (prod != null && prod.opcode == product && prod.type == type && uses.of(prod).size == 1) {
                // The first constant operand is the coefficient and the other operand is the core,
                // so `3 * x` and `x * 3` group together.
                val cIdx = prod.operands.indexOfFirst { it is ConstantScalar }
                if (cIdx >= 0) {
                    val coeff = prod.operands[cIdx] as ConstantScalar
                    val core = prod.operands[1 - cIdx]
                    Info(term, core, coeff)
                } else {
                    Info(term, term.value, null)
                }
            } else {
                Info(term, term.value, null)
            }
        }
        val groups = LinkedHashMap<Value, MutableList<Info>>()
        // Insertion order is kept so the rebuilt chain follows the leaves' first appearance.
        for (info in infos) groups.getOrPut(info.core) { ArrayList() }.add(info)
        if (groups.values.all { it.size <= 1 }) return null
        val result = ArrayList<Term>()
        for ((core, members) in groups) {
            if (members.size == 1) {
                result.add(members[0].leaf)
                continue
            }
            // Sum the signed coefficients (a bare leaf contributes 1), then re-emit: a total of 0 drops
            // the group, +-1 gives the bare leaf (negated for -1), anything else becomes `leaf * total`.
            val (sign, coefficient) = if (scalar is IrFloat) {
                var total = 0.0
                // Float totals accumulate in Double and are rounded to the leaf's precision only
                // when the coefficient is built; e.g. `x*3 - x` sums 3 - 1 = 2.0 and becomes `x *
                // 2`.
                for (info in members) total += (if (info.leaf.negative) -1 else 1) * (info.coeff?.asDouble ?: 1.0)
                // The value 2 here is only a marker for "any other total", not a coefficient; the
                // real coefficient travels in the pair's second half.
                val sign = when {
                    total == 0.0 -> 0
                    total == 1.0 -> 1
                    total == -1.0 -> -1
                    else -> 2
                }
                sign to ConstantScalar.float(scalar, ConstantFolding.round(scalar, total))
            } else {
                val integer = scalar as? IrInt ?: return null
                var total = 0L
                for (info in members) total += (if (info.leaf.negative) -1 else 1) * (info.coeff?.bits ?: 1L)
                // The total is classified by its signed value at the leaf's width, not by the raw
                // Long sum, so the 0 and ±1 checks see the width-limited value.
                val canon = ConstantScalar.int(IrInt.of(integer.bits, signed = true), total).bits
                val sign = when {
                    canon == 0L -> 0
                    canon == 1L -> 1
                    canon == -1L -> -1
                    else -> 2
                }
                // The coefficient keeps the leaf's own integer type; the signed form above is used
                // only for classification.
                sign to ConstantScalar.int(integer, total)
            }
            // A negative total other than -1 keeps the leaf positive and carries the sign in the
            // coefficient, e.g. `a - x*3 - x` gives x a total of -4 and rebuilds as `a + x * -4`.
            when (sign) {
                0 -> Unit // the terms cancel entirely
                1 -> result.add(Term(core, negative = false))
                -1 -> result.add(Term(core, negative = true))
                else -> result.add(Term(core, negative = false, coefficient = coefficient))
            }
        }
        return result
    }

    /** `neg` for [opcode]: `fneg` for the float group, `ineg` for the int group. */
    private fun negation(opcode: Opcode): Opcode = if (opcode == Opcode.FAdd) Opcode.FNeg else Opcode.INeg

    /** Fold `opcode type(operands)` to a constant via [ConstantFolding], or `null` if it cannot. */
    private fun fold(opcode: Opcode, type: IrType, operands: List<Value>): IrConstant? =
        ConstantFolding.fold(Instruction(opcode, type, operands, null))

    /**
     * Whether folding [constant] into the group's value changes nothing: `x + 0`, `x - 0`, `x | 0`,
     * `x ^ 0` for add/bitwise groups, `x * 1` for a multiply group (every scalar is one), and
     * `x and ~0` for an `and` group.
     */
    private fun isIdentity(opcode: Opcode, constant: IrConstant): Boolean = when {
        opcode == Opcode.FAdd || opcode == Opcode.IAdd || opcode == Opcode.Or || opcode == Opcode.Xor ->
            Constants.isZero(constant)

        opcode == Opcode.FMul || opcode == Opcode.IMul ->
            Constants.scalars(constant).all { it == Constants.one(it.type.scalar) }

        // `x and ~0 = x`: the identity is the bitwise negation of zero. `not 0` is well-defined for
        // every width, so detect it directly rather than comparing against a native all-ones literal.
        opcode == Opcode.And ->
            Constants.scalars(constant).all { c -> fold(Opcode.Not, c.type, listOf(c)).let { it != null && Constants.isZero(it) } }

        else -> false
    }

    /** Whether [constant] annihilates the group (`x * 0`, `x and 0`, `0 * x`). */
    private fun isAbsorbing(opcode: Opcode, constant: IrConstant): Boolean =
        (opcode == Opcode.FMul || opcode == Opcode.IMul || opcode == Opcode.And) && Constants.isZero(constant)

    /**
     * Rebuild the reduced leaf set [terms] as a left-associated chain of [opcode] starting from the first
     * positive leaf: the other positive leaves are combined with [opcode], and negative leaves are
     * subtracted in a final tail as `fsub`/`isub`. A leaf carrying a coefficient is first multiplied
     * (`leaf * coeff`). When every leaf is negative, they are summed and the sum is negated.
     */
    private fun rebuild(builder: IrBuilder, opcode: Opcode, type: IrType, terms: List<Term>): Value {
        // An empty reduction yields the group's identity, e.g. `(x + y) - x - y` and `x ^ y ^ x ^
        // y` both become 0.
        if (terms.isEmpty()) return identityValue(opcode, type)
        val positive = terms.filter { !it.negative }
        val negative = terms.filter { it.negative }
        val subtract = if (opcode == Opcode.FAdd) Opcode.FSub else Opcode.ISub
        val product = if (opcode == Opcode.FAdd) Opcode.FMul else Opcode.IMul
        if (positive.isEmpty()) {
            // Every leaf is negative: sum them first, then negate. `n0 + n1 + …`, then `-acc`.
            var acc = rebuildValue(builder, product, type, negative[0])
            for (term in negative.drop(1)) acc = builder.binary(opcode, type, acc, rebuildValue(builder, product, type, term))
            return builder.unary(negation(opcode), type, acc)
        }
        var acc = rebuildValue(builder, product, type, positive[0])
        for (term in positive.drop(1)) acc = builder.binary(opcode, type, acc, rebuildValue(builder, product, type, term))
        // Subtractions come after all additions, so `a - b + c` is rebuilt as `(a + c) - b`.
        for (term in negative) acc = builder.binary(subtract, type, acc, rebuildValue(builder, product, type, term))
        return acc
    }

    /** The identity of [opcode] at [type] (one for a multiply, all-ones for `and`, zero otherwise), used for an empty reduction. */
    private fun identityValue(opcode: Opcode, type: IrType): Value = when {
        opcode == Opcode.FMul || opcode == Opcode.IMul -> Constants.splat(type, Constants.one(type.scalar))
        // An all-ones identity; emit it as `not 0` so it folds to the right width.
        opcode == Opcode.And -> fold(Opcode.Not, type, listOf(Constants.zero(type)))!!
        else -> Constants.zero(type)
    }

    /** Materialise a leaf as a value: the leaf itself, or `leaf * coeff` when it carries a coefficient. */
    private fun rebuildValue(builder: IrBuilder, product: Opcode, type: IrType, term: Term): Value {
        val coeff = term.coefficient ?: return term.value
        return builder.binary(product, type, term.value, coeff)
    }

    /** One flattened leaf: its [value], whether it is subtracted, and an optional scalar coefficient. */
    private class Term(val value: Value, val negative: Boolean, val coefficient: ConstantScalar? = null)
}
