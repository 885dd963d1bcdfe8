/*
 * Provides a debugging aid for the OLAP workspace that stalls writes to chosen cells. The
 * setTraceCells function parses a list of cells into dimension keys and stores them on a per-cube
 * plugin. Each time an input row writer is created, that plugin attaches an observer holding the
 * current key set. The observer sleeps whenever one of those keys is added or updated. A blank
 * list empties the set, so writers created afterwards get no observer.
 */
package kd.bos.olapServer.plugins

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.dataEntities.verify
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.function.FunctionInfo
import kd.bos.olapServer2.function.PluginFunctionExecutor
import kd.bos.olapServer2.storages.ICubeDataObserver
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePlugin
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.OlapWorkspaceBasicPlugin
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext

/**
 * 用于测试时调试各种情形，在特定条件下睡眠一段实际。也可用于故障模拟。主要用于复现，调试：
 *
 * 1，指定单元格在写入时可控地延迟一定时间，再做其他测试
 */
class Holmes(context: OlapWorkspacePluginContext) :
    OlapWorkspaceBasicPlugin<Holmes.CubeHolmesPlugin>(context, true) {

    /**
     * The key is the CubeHolmesPlugin class object, the same key the companion helpers look up, so
     * every path reaches the same per-cube instance.
     */
    override val cubePluginKey: Any get() = pluginKey

    override fun createCubePlugin(context: CubeWorkspacePluginContext): CubeHolmesPlugin {
        return CubeHolmesPlugin(context)
    }

    init {
        // Registered in the constructor, so the function is available as soon as the workspace
        // plugin exists.
        context.registerFunctionExecutor(SetTraceCellsFunctionExecutor())
    }

    companion object {
        private val pluginKey = CubeHolmesPlugin::class.java

        private fun CubeWorkspacePluginContext.getOrCreateHolmes(): CubeHolmesPlugin {
            return plugins.getOrCreate(pluginKey) {
                CubeHolmesPlugin(it)
            }
        }

        /**
         * Returns null both when no plugin is registered and when its trace string is empty, so
         * callers treat an idle plugin like a missing one.
         */
        fun CubeWorkspacePluginContext.tryGetHolmes(): CubeHolmesPlugin? {

            val plugin = plugins.tryGet(pluginKey)
            if (plugin is CubeHolmesPlugin) {
                return plugin.takeIf { it.getTraceCellsString().length > 0 }
            }
            else {
                return null
            }

        }
    }

    class HolmesDataObserver(private val traceCells: HashSet<IDimensionKeys>) : ICubeDataObserver {
        private fun scout(cell: IDimensionKeys) {
            if (traceCells.contains(cell))
                // Blocks the writing thread for 20000 ms (20 seconds), which makes the affected
                // command stand out in performance logs.
                Thread.sleep(20000)
        }

        override fun onAdded(key: IDimensionKeys, value: IMeasureValues) {
            scout(key)
        }

        override fun onUpdated(key: IDimensionKeys, value: IMeasureValues) {
            scout(key)
        }

        /**
         * Partition and flush events are not traced.
         */
        override fun onForcePartition() {
        }

        override fun onFlush() {
        }

    }

    class CubeHolmesPlugin(ctx: CubeWorkspacePluginContext) : CubeWorkspacePlugin(ctx) {

        override val key: Any
            get() = pluginKey

        init {
            // The observer is built when the writer is created, from the set current at that
            // moment. A writer that already exists keeps its old set, because a later set call
            // replaces the set instead of changing it.
            ctx.inputRowWriterCreating.plusAssign { _, e ->
                createDataObserver()?.let {
                    e.registerObserver(it)
                }
            }
        }

        private var _traceCellsString: String = ""

        private var _traceCells: HashSet<IDimensionKeys> = hashSetOf()

        fun getTraceCellsString(): String {
            return _traceCellsString
        }

        fun setTraceCellsString(value: String) {

            // Keys are collected into a new set. If parsing throws, neither field has been
            // assigned yet, so the previous cells stay in effect.
            val traceCells = hashSetOf<IDimensionKeys>()
            _traceCellsString = if (value.isNotBlank()) {

                // 单元格之间以逗号分隔，单元格内各维度成员以制表符分隔
                value.splitToSequence(',')
                    .forEach { cell ->

                        val inputRow = context.createInputRow()
                        // Members map to dimensions by position. For example, "A\tB" sets
                        // dimension 0 to A and dimension 1 to B.
                        var dimIndex = 0
                        for (member in cell.splitToSequence('\t')) {
                            val dimension = inputRow.getDimensionName(dimIndex)
                            inputRow.setDimensionValue(dimension, member)
                            dimIndex++
                        }
                        verify(inputRow.keys)
                        traceCells.add(inputRow.keys)
                    }

                // The original text is kept, which gives tryGetHolmes its non-empty check.
                value
            }
            else {
                ""
            }

            this._traceCells = traceCells
        }

        private fun createDataObserver(): HolmesDataObserver? {
            return if (_traceCells.isEmpty())
                null
            else
                HolmesDataObserver(_traceCells)
        }


    }

    class SetTraceCellsFunctionExecutor : PluginFunctionExecutor() {
        override fun execute(
            olapContext: OlapWorkspacePluginContext,
            cubeContext: CubeWorkspacePluginContext?,
            command: FunctionCommandInfo
        ): ImmutablePropertyBag {

            val parameters = command.parameters
            val cells = parameters["cells"] as String

            // A cube context is required because the trace cells belong to a single cube.
            if (cubeContext == null)
                throw NullPointerException()

            var plugin = cubeContext.tryGetHolmes()

            // Clearing only resets a plugin that already exists; it never creates one.
            if (cells.isBlank()) {
                if (plugin != null)
                    plugin.setTraceCellsString("")

            }
            else {
                // A plugin is created only when there are cells to trace.
                if (plugin == null) {
                    plugin = cubeContext.getOrCreateHolmes()
                }
                plugin.setTraceCellsString(cells)
            }

            // An empty bag is returned; the function is called for its side effect.
            return PropertyBag()
        }

        override val name: String
            get() = "setTraceCells"
        override val functionInfo: FunctionInfo
            get() = FunctionInfo(name, description, false, true).addParameter(
                FunctionInfo.ParameterItem(
                    "cells",
                    "要跟踪的维度组合，使用web查询界面的结果复制其维度组合(不要包含度量值),使用英文的逗号分隔多个单元格。",
                    "string", true, false
                )
            )
        override val description: String
            get() = "跟踪一批单元格的变化，如果单元格变动对应的命令执行时间需要20秒，通过性能日志找到他。"
    }

}
