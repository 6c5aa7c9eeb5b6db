/*
 * Forwards each AccessState's vipFeaturesAvailable flag downstream, one emission per value,
 * repeats included.
 */
package br.com.velvidor.audiomp3

import kotlinx.coroutines.flow.FlowCollector

internal class VipFeaturesMapCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<AccessState> {
    override suspend fun emit(value: AccessState) {
        downstream.emit(value.vipFeaturesAvailable)
    }
}
