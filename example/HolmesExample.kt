// Does the host's part for Holmes, on the stand-in host in stubs/.
// Arguments: the "cells" text for setTraceCells, then cells to write, each with its members separated by a tab.
package kd.bos.olapServer.plugins

import kd.bos.olapServer.plugins.Holmes.Companion.tryGetHolmes
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext
import kotlin.system.measureTimeMillis

fun main(args: Array<String>) {
    val olap = OlapWorkspacePluginContext()
    // Holmes must be loaded before openCube, because openCube only creates cube plug-ins for
    // plug-ins already loaded.
    olap.load(::Holmes)
    val cube = olap.openCube("Year", "City")
    // args[0] is required. execute looks the function name up with getValue, so a name no plug-in
    // registered throws NoSuchElementException.
    olap.execute("setTraceCells", cube, mapOf("cells" to args[0]))
    println("trace: " + (cube.tryGetHolmes()?.getTraceCellsString() ?: "none"))

    // Creating the writer raises the cube's inputRowWriterCreating event, so it is created after
    // setTraceCells. Only handlers subscribed by then can register observers on it.
    val writer = cube.createInputRowWriter()
    for (cell in args.drop(1)) {
        val row = cube.createInputRow()
        // Members map to dimensions by position, so "2024\tBJ" sets Year to 2024 and City to BJ. A
        // third member throws IndexOutOfBoundsException. A missing member stays null, and the
        // write then throws IllegalArgumentException.
        cell.split('\t').forEachIndexed { index, member ->
            row.setDimensionValue(row.getDimensionName(index), member)
        }
        // The time covers only the write, so a write held up by an observer shows as a long time.
        println("$cell: " + measureTimeMillis { writer.write(row) } + " ms")
    }
}
