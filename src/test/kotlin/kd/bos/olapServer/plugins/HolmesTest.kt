/*
 * Drives Holmes through the host workspace, with a two-dimension cube of Year then City. Each test
 * calls setTraceCells through the workspace's execute. It then checks the result through
 * tryGetHolmes and the trace string, or by how long a writer's write takes.
 */
package kd.bos.olapServer.plugins

import kd.bos.olapServer.plugins.Holmes.Companion.tryGetHolmes
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.time.Duration
import kotlin.concurrent.thread

class HolmesTest {
    /**
     * Field initializers run in order, so Holmes is loaded before the cube is opened on the next
     * line.
     */
    private val olap = OlapWorkspacePluginContext().apply { load(::Holmes) }
    private val cube = olap.openCube("Year", "City")

    /**
     * With null cells, the map has no "cells" entry at all rather than an entry holding null.
     */
    private fun setTraceCells(cells: String?, cube: CubeWorkspacePluginContext? = this.cube) =
        olap.execute("setTraceCells", cube, if (cells == null) emptyMap() else mapOf("cells" to cells))

    private fun row(vararg members: String) = cube.createInputRow().apply {
        members.forEachIndexed { index, member -> setDimensionValue(getDimensionName(index), member) }
    }

    @Test
    fun `a writer created after setTraceCells blocks on a traced cell only`() {
        setTraceCells("2024\tBJ,2025\tSH")
        val writer = cube.createInputRowWriter()
        // (2024, SH) shares a member with each traced cell but equals neither. assertTimeout runs
        // the write on this thread and fails only after it returns, so a write that never returns
        // hangs the test.
        assertTimeout(Duration.ofSeconds(5)) { writer.write(row("2024", "SH")) }

        // runCatching swallows whatever the interrupt below makes the write throw, so the thread
        // ends quietly.
        val writing = thread { runCatching { writer.write(row("2025", "SH")) } }
        writing.join(1000)
        // After join(1000) gives up, TIMED_WAITING means the write is parked in a timed wait
        // rather than finished.
        assertEquals(Thread.State.TIMED_WAITING, writing.state)
        writing.interrupt()
        writing.join()
    }

    @Test
    fun `blank cells clear the trace`() {
        setTraceCells("2024\tBJ")
        // A cells text of only a space is expected to remove the trace entirely and leave no write
        // blocked.
        setTraceCells(" ")
        assertNull(cube.tryGetHolmes())
        assertTimeout(Duration.ofSeconds(5)) { cube.createInputRowWriter().write(row("2024", "BJ")) }
    }

    @Test
    fun `a failed call keeps the trace set before`() {
        setTraceCells("2024\tBJ")
        // Each call is malformed: no "cells" entry, a null cube, a cell with one member, and a
        // cell with three members for a two-dimension cube.
        assertThrows(NullPointerException::class.java) { setTraceCells(null) }
        assertThrows(NullPointerException::class.java) { setTraceCells("2025\tSH", cube = null) }
        assertThrows(IllegalArgumentException::class.java) { setTraceCells("2025\tSH,2025") }
        assertThrows(IndexOutOfBoundsException::class.java) { setTraceCells("2025\tSH\tX") }
        // The earlier trace must survive the failed calls and be given back in its original text
        // form.
        assertEquals("2024\tBJ", cube.tryGetHolmes()!!.getTraceCellsString())
    }
}
