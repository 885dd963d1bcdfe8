// Stand-in for the OLAP server that hosts the plug-in: a cube's workspace, its plug-ins and its input row writers.
package kd.bos.olapServer2.storages.plugins

import kd.bos.olapServer2.dataEntities.DimensionKeys
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.dataEntities.verify
import kd.bos.olapServer2.storages.ICubeDataObserver

class CubeWorkspacePluginContext(private val dimensions: List<String>) {
    val plugins = CubeWorkspacePlugins(this)
    val inputRowWriterCreating = Event<InputRowWriter>()
    private val cells = hashSetOf<IDimensionKeys>()

    fun createInputRow() = InputRow(dimensions)

    fun createInputRowWriter(): InputRowWriter {
        val writer = InputRowWriter(cells)
        inputRowWriterCreating.raise(this, writer)
        return writer
    }
}

abstract class CubeWorkspacePlugin(val context: CubeWorkspacePluginContext) {
    abstract val key: Any
}

class CubeWorkspacePlugins(private val context: CubeWorkspacePluginContext) {
    private val plugins = hashMapOf<Any, CubeWorkspacePlugin>()

    fun tryGet(key: Any): CubeWorkspacePlugin? = plugins[key]

    @Suppress("UNCHECKED_CAST")
    fun <T : CubeWorkspacePlugin> getOrCreate(key: Any, create: (CubeWorkspacePluginContext) -> T): T {
        return plugins.getOrPut(key) { create(context) } as T
    }
}

class Event<T> {
    private val handlers = mutableListOf<(Any, T) -> Unit>()

    operator fun plusAssign(handler: (Any, T) -> Unit) {
        handlers.add(handler)
    }

    fun raise(sender: Any, e: T) {
        handlers.forEach { it(sender, e) }
    }
}

/** A cell to write: its dimension members, and its measure values, of which the stand-in's cubes have none. */
class InputRow(private val dimensions: List<String>) : IMeasureValues {
    private val members = arrayOfNulls<String>(dimensions.size)

    val keys: IDimensionKeys get() = DimensionKeys(members.toList())

    fun getDimensionName(index: Int) = dimensions[index]

    fun setDimensionValue(name: String, member: String) {
        members[dimensions.indexOf(name)] = member
    }
}

class InputRowWriter(private val cells: MutableSet<IDimensionKeys>) {
    private val observers = mutableListOf<ICubeDataObserver>()

    fun registerObserver(observer: ICubeDataObserver) {
        observers.add(observer)
    }

    fun write(row: InputRow) {
        val keys = row.keys
        verify(keys)
        if (cells.add(keys))
            observers.forEach { it.onAdded(keys, row) }
        else
            observers.forEach { it.onUpdated(keys, row) }
    }
}
