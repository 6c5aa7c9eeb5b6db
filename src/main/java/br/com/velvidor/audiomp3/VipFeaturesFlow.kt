/*
 * A cold flow mapping each upstream AccessState to its vipFeaturesAvailable flag through a
 * VipFeaturesMapCollector.
 */
package br.com.velvidor.audiomp3

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class VipFeaturesFlow(
    private val upstream: Flow<AccessState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(VipFeaturesMapCollector(collector))
    }
}
