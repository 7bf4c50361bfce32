/*
 * Keeps released objects in a fixed-capacity array used as a stack, so the most recently released
 * object is handed back first. The capacity is either given, and must be positive, or 256. The
 * mode field only records which constructor ran, and both modes acquire the same way.
 */
package app.aim

open class ObjectPool {

    var size: Int
    val mode: Int
    val elements: Array<Any?>

    constructor(maxSize: Int) {
        this.mode = 0
        this.size = 0
        if (maxSize <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        }
        this.elements = arrayOfNulls<Any>(maxSize)
    }

    constructor() {
        mode = 1
        this.size = 0
        elements = arrayOfNulls<Any>(256)
    }

    open fun acquire(): Any? {
        when (mode) {
            0 -> {
                if (size > 0) {
                    // Popping clears the slot so the pool keeps no reference to an object it has
                    // handed out, and an empty pool returns null.
                    val returnObject = elements[--size]
                    elements[size] = null
                    return returnObject
                }
                return null
            }
            else -> {
                if (size > 0) {
                    val i = --size
                    val res = elements[i]
                    elements[i] = null
                    return res
                }
                return null
            }
        }
    }

    open fun release(row: SolverRow) {
        // A full pool drops the row silently. With capacity 2, releasing a, b and c keeps a and b,
        // and the next acquire returns b.
        if (size < elements.size) {
            elements[size++] = row
        }
    }

    open fun releaseChecked(instance: Any): Boolean {
        // Scans the filled slots by identity and throws if the instance is already pooled;
        // otherwise it returns whether there was room to add it.
        val tmpSize = size
        var i = 0
        var res = elements
        var checked = false
        while (true) {
            res = elements
            if (i >= tmpSize) {
                break
            }
            if (res[i] === instance) {
                checked = true
                break
            }
            i++
        }
        if (checked) {
            throw IllegalStateException("Already in the pool!")
        } else {
            if (size < res.size) {
                elements[size++] = instance
                return true
            } else {
                return false
            }
        }
    }
}
