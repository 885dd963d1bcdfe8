// Stand-in for the OLAP server that hosts the plug-in: a workspace that loads plug-ins, opens cubes and runs functions.
package kd.bos.olapServer2.storages.plugins

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.function.PluginFunctionExecutor

class OlapWorkspacePluginContext {
    private val plugins = mutableListOf<OlapWorkspaceBasicPlugin<*>>()
    private val functionExecutors = hashMapOf<String, PluginFunctionExecutor>()

    fun registerFunctionExecutor(executor: PluginFunctionExecutor) {
        functionExecutors[executor.name] = executor
    }

    fun load(create: (OlapWorkspacePluginContext) -> OlapWorkspaceBasicPlugin<*>) {
        plugins.add(create(this))
    }

    fun openCube(vararg dimensions: String): CubeWorkspacePluginContext {
        val cube = CubeWorkspacePluginContext(dimensions.toList())
        for (plugin in plugins)
            if (plugin.createsCubePluginOnOpen)
                cube.plugins.getOrCreate(plugin.cubePluginKey, plugin::createCubePlugin)
        return cube
    }

    fun execute(name: String, cube: CubeWorkspacePluginContext?, parameters: Map<String, Any?>): ImmutablePropertyBag {
        return functionExecutors.getValue(name).execute(this, cube, FunctionCommandInfo(PropertyBag(parameters)))
    }
}

abstract class OlapWorkspaceBasicPlugin<T : CubeWorkspacePlugin>(
    val context: OlapWorkspacePluginContext,
    val createsCubePluginOnOpen: Boolean
) {
    abstract val cubePluginKey: Any

    abstract fun createCubePlugin(context: CubeWorkspacePluginContext): T
}
