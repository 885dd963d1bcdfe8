// Stand-in for the OLAP server that hosts the plug-in: told of each cell that a writer stores.
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues

interface ICubeDataObserver {
    fun onAdded(key: IDimensionKeys, value: IMeasureValues)
    fun onUpdated(key: IDimensionKeys, value: IMeasureValues)
    fun onForcePartition()
    fun onFlush()
}
