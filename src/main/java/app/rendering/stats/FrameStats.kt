/*
 * Holds rendering statistics for a batch of frames. The frame count, janky count and janky share
 * are fixed once built. The five per-frame average durations, in ms, can still be changed. The
 * no-arg constructor gives an all-zero record, and toString turns the record into a readable
 * report.
 */
package app.rendering.stats

data class FrameStats(
    val frameCount: Int,
    val jankyFrames: Int,
    val jankPercent: Float,
    var renderDuration: Float,
    var layoutDuration: Float,
    var drawDuration: Float,
    var gpuDuration: Float,
    var animationDuration: Float
) {

    /** No frames yet: all counts and averages 0. */
    constructor() : this(0, 0, 0f, 0f, 0f, 0f, 0f, 0f)

    /** The frames' whole render time in ms; 0 with no frames. */
    fun totalTime(): Float = if (frameCount == 0) 0f else renderDuration * frameCount

    /**
     * Returns the stored count as is; jankPercent is kept separately and never recomputed from the
     * two counts.
     */
    fun jankCount(): Int = jankyFrames

    /**
     * Builds seven lines, each ending in a line break, with floats at two decimals in the default
     * locale, so 16.666f prints as 16.67.
     */
    override fun toString(): String {
        return StringBuilder()
            .append("frames rendered: ").append(frameCount).appendLine()
            .append("janky frames: ").append(jankyFrames).append(" (").append("%.2f".format(jankPercent)).appendLine("% of all frames)")
            .append("average render duration: ").append("%.2f".format(renderDuration)).appendLine(" ms")
            .append("average layout measure duration: ").append("%.2f".format(layoutDuration)).appendLine(" ms")
            .append("average draw duration: ").append("%.2f".format(drawDuration)).appendLine(" ms")
            .append("average GPU commands duration: ").append("%.2f".format(gpuDuration)).appendLine(" ms")
            .append("average animation duration: ").append("%.2f".format(animationDuration)).appendLine(" ms")
            .toString()
    }



}
