/*
 * Holds scored corner-marker seeds and a comparator that sorts them so the highest score comes
 * first.
 */
package app.aim

/** A corner-marker seed at pixel (x, y) with its marker score. */
class Candidate(val x: Int, val y: Int, val score: Int)

/** Orders seeds best score first. The kind argument selects nothing; 0 is the only one. */
class CandidateComparator(kind: Int) : Comparator<Candidate> {
    /**
     * Comparing b to a reverses the natural order. Equal scores compare as 0, so a stable sort
     * keeps those seeds in their prior order.
     */
    override fun compare(a: Candidate, b: Candidate): Int = b.score.compareTo(a.score)
}
