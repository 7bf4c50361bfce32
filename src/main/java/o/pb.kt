package o

import app.aim.LockFreeLinkedListNode
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

abstract class pb : LockFreeLinkedListNode(), eb, o7, Qa {
    lateinit var job: tb

    final override fun a(): Boolean = true

    final override fun b(): ie? = null

    // Removes this node from the job's state, or unlinks it from the job's node list.
    final override fun c() {
        val tb1 = this.job
        while (true) {
            val state = tb1.r()
            if (state !is pb) {
                if (state is Qa && state.b() != null) {
                    while (true) {
                        val next: Any = this.h()
                        if (next is sg) {
                            val ref = next.a
                            return
                        }
                        if (next === this) {
                            return
                        }
                        val node = next as LockFreeLinkedListNode
                        val b = LockFreeLinkedListNode.c as AtomicReferenceFieldUpdater<Any, Any?>
                        var removed = b.get(node) as sg?
                        if (removed == null) {
                            removed = sg(node)
                            b.set(node, removed)
                        }
                        val a = LockFreeLinkedListNode.a as AtomicReferenceFieldUpdater<Any, Any?>
                        do {
                            if (a.compareAndSet(this, next, removed)) {
                                node.f()
                                return
                            }
                        } while (a.get(this) === next)
                    }
                }
                return
            }
            if (state !== this) {
                return
            }
            val n = fb.n
            val stateUpdater = tb.a as AtomicReferenceFieldUpdater<Any, Any?>
            do {
                if (stateUpdater.compareAndSet(tb1, state, n)) {
                    return
                }
            } while (stateUpdater.get(tb1) === state)
        }
    }

    final override fun toString(): String {
        val simpleName = this.javaClass.simpleName
        val s = q6.s(this)
        val s2 = q6.s(this.job)
        return "$simpleName@$s[job@$s2]"
    }
}
