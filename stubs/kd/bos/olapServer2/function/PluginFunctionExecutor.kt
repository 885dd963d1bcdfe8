// Stand-in for the OLAP server that hosts the plug-in: functions that plug-ins register.
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext

class FunctionInfo(val name: String, val description: String, val isReadOnly: Boolean, val needsCube: Boolean) {
    val parameters = mutableListOf<ParameterItem>()

    fun addParameter(item: ParameterItem): FunctionInfo {
        parameters.add(item)
        return this
    }

    class ParameterItem(val name: String, val description: String, val type: String, val isRequired: Boolean, val isArray: Boolean)
}

abstract class PluginFunctionExecutor {
    abstract val name: String
    abstract val description: String
    abstract val functionInfo: FunctionInfo

    abstract fun execute(
        olapContext: OlapWorkspacePluginContext,
        cubeContext: CubeWorkspacePluginContext?,
        command: FunctionCommandInfo
    ): ImmutablePropertyBag
}
