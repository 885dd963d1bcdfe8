// Stand-in for the OLAP server that hosts the plug-in: named values.
package kd.bos.olapServer2.common

interface ImmutablePropertyBag {
    operator fun get(name: String): Any?
}

class PropertyBag(private val values: Map<String, Any?> = emptyMap()) : ImmutablePropertyBag {
    override fun get(name: String): Any? = values[name]
}
