// Stand-in for the OLAP server that hosts the plug-in: a cell's keys and values.
package kd.bos.olapServer2.dataEntities

interface IDimensionKeys {
    val members: List<String?>
}

data class DimensionKeys(override val members: List<String?>) : IDimensionKeys

interface IMeasureValues

fun verify(keys: IDimensionKeys) {
    val index = keys.members.indexOf(null)
    if (index >= 0)
        throw IllegalArgumentException("dimension $index has no member")
}
