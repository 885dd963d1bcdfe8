// Stand-in for the OLAP server that hosts the plug-in: a function command as the host received it.
package kd.bos.olapServer2.dataSources

import kd.bos.olapServer2.common.ImmutablePropertyBag

class FunctionCommandInfo(val parameters: ImmutablePropertyBag)
