// Stand-ins for the ConstraintLayout solver (androidx.constraintlayout.core: ChainHead,
// ConstraintWidget(Container), ConstraintAnchor, LinearSystem, SolverVariable, ArrayRow) that
// applyChainConstraints and ObjectPool name; the served classes keep these members package-private.
package app.aim

class SolverVariable

class SolverRow {
    var constantValue = 0.0f
    val variables = HashMap<SolverVariable?, Float>()
}

class ConstraintAnchor {
    var target: ConstraintAnchor? = null
    lateinit var owner: ConstraintWidget
    var solverVariable: SolverVariable? = null

    /**
     * Always 0 in this stub, whereas the solver's ConstraintAnchor gives its set margin, or its
     * gone margin when the target widget is gone.
     */
    fun margin(): Int = 0
}

open class ConstraintWidget {
    val anchors: Array<ConstraintAnchor> = Array(4) { ConstraintAnchor() }
    val nextChainWidgets = arrayOfNulls<ConstraintWidget>(2)
    val nextMatchWidgets = arrayOfNulls<ConstraintWidget>(2)
    val dimensionBehaviors = IntArray(2)
    val resolvedMatchDefaults = IntArray(2)
    val weights = FloatArray(2)
    var visibility = 0
    var matchDefaultWidth = 0
    var matchMinWidth = 0
    var matchMaxWidth = 0
    var matchDefaultHeight = 0
    var matchMinHeight = 0
    var matchMaxHeight = 0
    var horizontalChainStyle = 0
    var verticalChainStyle = 0
    var horizontalBias = 0.5f
    var verticalBias = 0.5f

    fun markInChain(orientation: Int) {
    }
}

class ConstraintWidgetContainer : ConstraintWidget() {
    var horizontalChainCount = 0
    var verticalChainCount = 0
    var horizontalChains: Array<ChainHead> = emptyArray()
    var verticalChains: Array<ChainHead> = emptyArray()
}

class ChainHead(val first: ConstraintWidget, val orientation: Int, val rtl: Boolean) {
    lateinit var last: ConstraintWidget
    lateinit var head: ConstraintWidget
    var firstVisible: ConstraintWidget? = null
    var lastVisible: ConstraintWidget? = null
    var firstMatch: ConstraintWidget? = null
    var lastMatch: ConstraintWidget? = null
    var weightedWidgets: ArrayList<ConstraintWidget>? = null
    var widgetCount = 0
    var matchCount = 0
    var totalWeight = 0.0f
    var defined = false
    var hasUndefinedWeights = false
    var hasDefinedWeights = false
    var hasComplexWeights = false
}

class LinearSystem {
    fun createRow(): SolverRow = SolverRow()

    /**
     * This and the add methods below record nothing in this stub, whereas LinearSystem enters each
     * row or relation into the system it solves.
     */
    fun addConstraint(row: SolverRow) {
    }

    fun addGreaterThan(a: SolverVariable?, b: SolverVariable?, margin: Int, strength: Int) {
    }

    fun addLowerThan(a: SolverVariable?, b: SolverVariable?, margin: Int, strength: Int) {
    }

    fun addEquality(a: SolverVariable?, b: SolverVariable?, margin: Int, strength: Int) {
    }

    fun addCentering(
        a: SolverVariable?, b: SolverVariable?, m1: Int, bias: Float,
        c: SolverVariable?, d: SolverVariable?, m2: Int, strength: Int
    ) {
    }
}
